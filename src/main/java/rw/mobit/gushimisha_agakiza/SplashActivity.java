package rw.mobit.gushimisha_agakiza;

import android.content.Intent;

import rw.mobit.checkout.AutoCheckoutActivity;

/**
 * The launcher: AutoCheckoutActivity checks the purchase, then this opens the app or the checkout.
 */
public class SplashActivity extends AutoCheckoutActivity {
    @Override
    protected void openApp() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void openCheckout() {
        startActivity(new Intent(this, GushimishaCheckoutActivity.class));
        finish();
    }
}
