/*
 * GET form of the base request. It sets the method and connects, appends the parameters to the URL
 * as a query string, and passes a non-null JSON result to onConnectionSucceeded and a null one to
 * onConnectionFailed.
 */
package rw.mobit.checkout.web;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import rw.mobit.checkout.callback.CheckoutUrlConnectionServiceCallback;

public class CheckoutUrlGetConnection extends CheckoutUrlConnection {


    public CheckoutUrlGetConnection(Context context,
                                    CheckoutUrlConnectionServiceCallback checkoutUrlConnectionServiceCallback,
                                    String url, CheckoutParam checkoutParam) {
        super(context, checkoutUrlConnectionServiceCallback, url, checkoutParam);
    }

    @Override
    protected void addExtraProperties(HttpURLConnection connection) throws Exception {
        // The method and content type are set before connect, because they cannot be changed once
        // the connection is open.
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.connect();
    }

    @Override
    protected void onResults(JSONObject result) {
        if (result != null) {
            checkoutUrlConnectionServiceCallback.onConnectionSucceeded(result);
        } else {
            checkoutUrlConnectionServiceCallback.onConnectionFailed();
        }
    }

    @Override
    protected String getUrl() {
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append(super.getUrl());
        if (getCheckoutParams() != null) {
            // Adds "?" only if the URL has none, then "&" unless the URL ends in "?": with a=1,
            // "base" becomes "base?a=1" and "base?x=2" becomes "base?x=2&a=1".
            urlStringBuilder.append(urlStringBuilder.toString().contains("?") ? "" : "?");
            urlStringBuilder.append(urlStringBuilder.toString().endsWith("?") ? "" : "&");
            urlStringBuilder.append(getCheckoutParams().toString());
        }
        return urlStringBuilder.toString();
    }
}
