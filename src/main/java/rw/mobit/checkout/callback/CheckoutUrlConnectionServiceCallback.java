/*
 * Receives the outcome of a checkout post: a JSON reply on success, or a failure.
 */
package rw.mobit.checkout.callback;

import org.json.JSONObject;

public interface CheckoutUrlConnectionServiceCallback {

    void onConnectionSucceeded(JSONObject result);

    void onConnectionFailed();

}
