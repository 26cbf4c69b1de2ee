/*
 * Sends a checkout request as an HTTP POST and reports the outcome to the callback given to the
 * constructor. It fills two hooks of CheckoutUrlConnection: addExtraProperties sets up the
 * connection and writes the form body, and onResults turns the parsed reply into
 * onConnectionSucceeded or onConnectionFailed.
 */
package rw.mobit.checkout.web;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import rw.mobit.checkout.callback.CheckoutUrlConnectionServiceCallback;

public class CheckoutUrlPostConnection extends CheckoutUrlConnection {

    public CheckoutUrlPostConnection(Context context,
                                     CheckoutUrlConnectionServiceCallback checkoutUrlConnectionServiceCallback,
                                     String url, CheckoutParam checkoutParam) {
        super(context, checkoutUrlConnectionServiceCallback, url, checkoutParam);
    }

    /**
     * Sends the parameters as a form body, "a=1&b=x+y", to the plain url.
     */
    @Override
    protected void addExtraProperties(HttpURLConnection connection) throws Exception {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Must be set before getOutputStream, which refuses to open a body otherwise. The method
        // and header come first because opening the stream starts the request.
        connection.setDoOutput(true);
        OutputStream outputStream = connection.getOutputStream();
        // CheckoutParam.toString already yields the encoded form, for example ORDER_TOKEN=a+b, so
        // only its UTF-8 bytes are written.
        outputStream.write(getCheckoutParams().toString().getBytes("UTF-8"));
        outputStream.close();
    }

    @Override
    protected void onResults(JSONObject result) {
        // A null result from doInBackground means failure; any parsed object counts as success.
        if (result != null) {
            checkoutUrlConnectionServiceCallback.onConnectionSucceeded(result);
        } else {
            checkoutUrlConnectionServiceCallback.onConnectionFailed();
        }
    }
}
