/*
 * Base AsyncTask for one HTTP request whose body is parsed as a JSON object. onPreExecute tells
 * the callback the request has started when it is a CheckoutUrlConnectionCallback. doInBackground
 * opens the connection on a worker thread, sets shared headers and timeouts, and lets the subclass
 * set the method and connect through addExtraProperties. It reads the body only on HTTP 200.
 * onPostExecute then passes the parsed object, or null after a non-200 status or any exception, to
 * the subclass's onResults on the main thread.
 */
package rw.mobit.checkout.web;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import rw.mobit.checkout.callback.CheckoutUrlConnectionCallback;
import rw.mobit.checkout.callback.CheckoutUrlConnectionServiceCallback;
import rw.mobit.checkout.util.CheckoutUtil;

abstract class CheckoutUrlConnection extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Connect timeout is 30 seconds and read timeout is 20 seconds, both in milliseconds.
     */
    private static final int HTTP_URL_CONNECTION_TIMEOUT = 30000;
    private static final int HTTP_URL_CONNECTION_READ_TIMEOUT = 20000;

    private Context context;
    CheckoutUrlConnectionServiceCallback checkoutUrlConnectionServiceCallback;
    private String url;
    private CheckoutParam checkoutParam;

    CheckoutUrlConnection(Context context,
                          CheckoutUrlConnectionServiceCallback checkoutUrlConnectionServiceCallback,
                          String url, CheckoutParam checkoutParam){
        this.context = context;
        this.checkoutUrlConnectionServiceCallback = checkoutUrlConnectionServiceCallback;
        this.url = url;
        this.checkoutParam = checkoutParam;
    }

    @Override
    protected void onPreExecute(){
        if(checkoutUrlConnectionServiceCallback instanceof CheckoutUrlConnectionCallback) {
            ((CheckoutUrlConnectionCallback) (checkoutUrlConnectionServiceCallback)).onConnectionStarted();
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject jsonObject = null;
        try{
            // getUrl may be overridden, so the subclass's full URL, including any query, is the
            // one opened and logged.
            URL url = new URL(getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setDoInput(true);
            connection.setConnectTimeout(HTTP_URL_CONNECTION_TIMEOUT);
            connection.setReadTimeout(HTTP_URL_CONNECTION_READ_TIMEOUT);
            // The common headers must be set before this call, because a subclass that connects
            // here fixes the request properties, and setting them afterwards throws
            // IllegalStateException.
            addExtraProperties(connection);
            // getResponseCode connects implicitly if the subclass has not already done so.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(getClass().getSimpleName(), "Server " + getUrl() + " Error: " + connection.getResponseMessage());
                connection.disconnect();
            } else {
                InputStream is = connection.getInputStream();
                String result = CheckoutUtil.stream2String(is);
                is.close();
                connection.disconnect();
                // A body that is not a JSON object throws a JSONException; the catch below logs it
                // and null is returned.
                jsonObject = new JSONObject(result);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error while fetching url : " + getUrl(), e);
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the main thread, so onResults may touch views and callbacks that need the UI
        // thread.
        onResults(result);
    }

    protected Context getContext() {
        return context;
    }

    CheckoutParam getCheckoutParams() {
        return checkoutParam;
    }

    protected String getUrl(){
        return url;
    }

    protected abstract void addExtraProperties(HttpURLConnection connection) throws Exception;

    protected abstract void onResults(JSONObject result);
}
