/*
 * Adds a notification, sent before the post runs, to the success and failure callbacks.
 */
package rw.mobit.checkout.callback;

public interface CheckoutUrlConnectionCallback extends CheckoutUrlConnectionServiceCallback {

    void onConnectionStarted();
}
