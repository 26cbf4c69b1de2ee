/*
 * Hosts the checkout tabs and reacts once the device is allowed. onCreate inflates the layout,
 * fills the ViewPager with a PagerAdapter and ties the TabLayout to it. It then registers a
 * receiver for CheckoutUtil.CHECKOUT_DEVICE_ALLOWED, so the subclass's onAllow() runs whenever
 * that broadcast arrives. The receiver stays registered from onCreate until onDestroy, which
 * removes it before the superclass tears down.
 */
package rw.mobit.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import rw.mobit.checkout.adapter.PagerAdapter;
import rw.mobit.checkout.util.CheckoutUtil;

/**
 * The checkout screen: the tabs of PagerAdapter, and onAllow() once CheckoutFragment broadcasts
 * that the device is allowed.
 */
public abstract class CheckoutActivity extends AppCompatActivity {

    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver deviceAllowedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAllow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_checkout_viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.activity_checkout_tab)).setupWithViewPager(viewPager);
        registerReceiver(deviceAllowedReceiver, new IntentFilter(CheckoutUtil.CHECKOUT_DEVICE_ALLOWED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(deviceAllowedReceiver);
        super.onDestroy();
    }

    /**
     * Runs once for each CHECKOUT_DEVICE_ALLOWED broadcast received between onCreate and
     * onDestroy.
     */
    protected abstract void onAllow();
}
