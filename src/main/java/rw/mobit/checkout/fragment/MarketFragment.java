/*
 * Loads the product's pricing with a GET request and shows its name, price, icon and account list
 * inside the fragment's root ViewFlipper. The flipper's children are used by index: 0 while
 * loading, 1 for the account list, 2 when there are no accounts, 3 on error. Loading starts in
 * onActivityCreated, and the retry buttons on the empty and error children start it again through
 * onClick. The icon is fetched by Picasso with this fragment as its Target, so the three bitmap
 * callbacks set the image.
 */
package rw.mobit.checkout.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rw.mobit.checkout.R;
import rw.mobit.checkout.adapter.AccountAdapter;
import rw.mobit.checkout.callback.CheckoutUrlConnectionCallback;
import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.checkout.web.CheckoutParam;
import rw.mobit.checkout.web.CheckoutUrlGetConnection;

public class MarketFragment extends Fragment implements View.OnClickListener, Target, CheckoutUrlConnectionCallback {
    private CheckoutUrlGetConnection checkoutUrlGetConnection;
    private RecyclerView accountView;
    private TextView pricingView;
    private TextView productView;
    private ImageView iconView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelled with the view, which the callbacks write into; onActivityCreated loads again
        // with the new view. Not cancelled on stop, so a request may finish while stopped.
        if (this.checkoutUrlGetConnection != null) {
            this.checkoutUrlGetConnection.cancel(true);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pricingView = (TextView) view.findViewById(R.id.fragment_market_pricing);
        this.iconView = (ImageView) view.findViewById(R.id.fragment_market_product_icon);
        this.productView = (TextView) view.findViewById(R.id.fragment_market_product_name);
        this.accountView = (RecyclerView) view.findViewById(R.id.fragment_market_account);

        view.findViewById(R.id.fragment_market_empty_retry).setOnClickListener(this);
        view.findViewById(R.id.fragment_market_error_retry).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.loadPricing();
    }

    @Override
    public void onConnectionStarted() {
        getView().setDisplayedChild(0);
    }

    @Override
    public void onConnectionSucceeded(JSONObject data) {
        this.updateUI(data);
    }

    @Override
    public void onConnectionFailed() {
        // Child 3 is the error page; updateUI also lands here when the reply cannot be read.
        getView().setDisplayedChild(3);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        this.iconView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // The launcher icon serves both as placeholder while loading and as fallback when the
        // download fails.
        this.iconView.setImageResource(R.mipmap.ic_checkout_launcher);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        this.iconView.setImageResource(R.mipmap.ic_checkout_launcher);
    }

    @Override
    public void onClick(View v) {
        // Both retry buttons share this listener, so either one reloads everything.
        loadPricing();
    }

    private void loadPricing() {
        CheckoutParam checkoutParam = new CheckoutParam();
        checkoutParam.put("PRODUCT_ID", getString(R.string.product_id));
        String url = CheckoutUtil.buildUrl(getString(R.string.checkout_controller), getString(R.string.pricing_action));
        this.checkoutUrlGetConnection = new CheckoutUrlGetConnection(getContext(), this, url, checkoutParam);
        this.checkoutUrlGetConnection.execute();
    }

    private void updateUI(JSONObject productObject) {
        try {
            // Any missing key or wrong type throws a JSONException, so the whole reply is treated
            // as failed and the error child is shown.
            this.productView.setText(productObject.getString("PRODUCT_NAME"));
            Double pricing = productObject.getDouble("PRODUCT_UNIT_PRICE");
            // Two decimals in the device locale, for example 1500 shows as "1500.00 RWF", or
            // "1500,00 RWF" where a comma is the decimal mark.
            this.pricingView.setText(String.format(Locale.getDefault(), "%.2f RWF", pricing));
            // The icon download starts before the account list is read, so it may still arrive
            // even if parsing fails below.
            Picasso.with(getContext()).load(productObject.getString("PRODUCT_ICON_URL")).into(this);

            JSONArray accountArray = productObject.getJSONArray("ACCOUNT");
            // An empty ACCOUNT array shows the empty child (2) with its retry button instead of
            // the list.
            if (accountArray.length() > 0) {
                getView().setDisplayedChild(1);
                AccountAdapter accountAdapter = new AccountAdapter(accountArray);
                this.accountView.setAdapter(accountAdapter);
            } else {
                getView().setDisplayedChild(2);
            }
        } catch (Exception exception) {
            this.onConnectionFailed();
            Log.e(getClass().getCanonicalName(), "Error while parsing JSON object", exception);
        }
    }

    @Override
    @Nullable
    public ViewFlipper getView() {
        return (ViewFlipper) super.getView();
    }
}
