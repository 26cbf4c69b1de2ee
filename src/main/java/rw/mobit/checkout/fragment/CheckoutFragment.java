/*
 * Collects an order token from a text field and posts it, with the device serial and product id,
 * to a checkout URL, then stores the device id the server sends back. The check button and the
 * keyboard's done, send and go actions all lead to checkout(), which first requests permissions if
 * AutoCheckoutActivity.mayRequestPermissions says to, then validates the token, and only then
 * starts a CheckoutUrlPostConnection. That connection reports through onConnectionStarted,
 * onConnectionSucceeded and onConnectionFailed, which drive one shared progress dialog and the
 * message dialogs. The running connection is kept in a field so that onStop can cancel it through
 * cancel().
 */
package rw.mobit.checkout.fragment;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import rw.mobit.checkout.AutoCheckoutActivity;
import rw.mobit.checkout.R;
import rw.mobit.checkout.callback.CheckoutUrlConnectionCallback;
import rw.mobit.checkout.dialog.MessageDialog;
import rw.mobit.checkout.dialog.ProgressDialog;
import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.checkout.web.CheckoutParam;
import rw.mobit.checkout.web.CheckoutUrlPostConnection;

/**
 * Implements DialogInterface so the fragment itself can be handed to the progress dialog; cancel()
 * stops the running request and dismiss() does nothing.
 */
public class CheckoutFragment extends Fragment implements DialogInterface, CheckoutUrlConnectionCallback, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * The newest request only; each accepted checkout replaces it, so cancel() reaches only that
     * one.
     */
    private CheckoutUrlPostConnection checkoutUrlPostConnection;
    private ProgressDialog progressDialog;
    private EditText tokenView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.tokenView = (EditText) view.findViewById(R.id.fragment_checkout_token);
        this.tokenView.setOnEditorActionListener(this);

        view.findViewById(R.id.fragment_checkout_check).setOnClickListener(this);

        // Built once per view and reused by every attempt; shown on start and dismissed on success
        // or failure.
        this.progressDialog = new ProgressDialog().setMessage(getString(R.string.checkout_fragment_checking));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the token field on each resume, so the user can type straight away on returning
        // to the screen.
        this.tokenView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        checkout();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Returns true only for these three actions, so any other editor action keeps its default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO) {
            handled = true;
            checkout();
        }
        return handled;
    }

    @Override
    public void onConnectionStarted() {
        this.progressDialog.show(getFragmentManager(), ProgressDialog.class.getSimpleName());
        this.progressDialog.onCancel(this);
    }

    @Override
    public void onConnectionSucceeded(JSONObject data) {
        this.progressDialog.dismiss();
        // A server message takes precedence over a device id: if SERVER_MESSAGE_BODY is present,
        // the message is shown and DEVICE_ID is ignored even when sent too.
        if (data.has("SERVER_MESSAGE_BODY")) {
            try {
                final MessageDialog messageDialog = new MessageDialog();
                if (data.has("SERVER_MESSAGE_TITLE")) {
                    messageDialog.setTitle(data.getString("SERVER_MESSAGE_TITLE"));
                }
                messageDialog.setMessage(data.getString("SERVER_MESSAGE_BODY")).setNegativeButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                }).show(getFragmentManager(), MessageDialog.class.getSimpleName());

                // Any server message resets the stored device id to 0; if reading the body throws,
                // the failure dialog appears instead.
                CheckoutUtil.putDeviceId(getContext(), 0L);
            } catch (Exception exception) {
                Log.d(getClass().getName(), "Error: ", exception);
                this.onConnectionFailed();
            }
        } else if (data.has("DEVICE_ID")) {
            try {
                // getLong throws for a missing or non-numeric value, which the catch turns into
                // the failure dialog; a value of 0 is stored as 0 and also treated as failure.
                if (data.getLong("DEVICE_ID") != 0) {
                    CheckoutUtil.putDeviceId(getContext(), data.getLong("DEVICE_ID"));
                    // Only a non-zero id stores the device and broadcasts CHECKOUT_DEVICE_ALLOWED.
                    getActivity().sendBroadcast(new Intent("rw.mobit.checkout.CHECKOUT_DEVICE_ALLOWED"));
                } else {
                    CheckoutUtil.putDeviceId(getContext(), 0L);
                    this.onConnectionFailed();
                }
            } catch (Exception exception) {
                Log.d(getClass().getName(), "Error: ", exception);
                this.onConnectionFailed();
            }
        } else {
            // A reply carrying neither key counts as a failed check.
            this.onConnectionFailed();
        }
    }

    /**
     * Also reached from onConnectionSucceeded for unusable replies, so the progress dialog may
     * already be dismissed here; retry runs checkout() again, including its permission and token
     * checks.
     */
    @Override
    public void onConnectionFailed() {
        this.progressDialog.dismiss();
        final MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessage(getString(R.string.checkout_fragment_error_message)).
                setNegativeButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.checkout_dialog_button_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                checkout();
            }
        }).show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any request still running when the fragment stops.
        this.cancel();
    }

    @Override
    public void cancel() {
        if (this.checkoutUrlPostConnection != null) {
            this.checkoutUrlPostConnection.cancel(true);
        }
    }

    /**
     * Left empty; present only to satisfy DialogInterface.
     */
    @Override
    public void dismiss() {
    }

    private String getToken() {
        // Trims and lowercases before every check and before sending, so "  AbC12345 " becomes
        // "abc12345", which has 8 characters and passes the length check.
        return this.tokenView.getText().toString().trim().toLowerCase();
    }

    private void checkout() {
        // Order matters: permissions come first, and while they are needed nothing is sent;
        // onRequestPermissionsResult never calls checkout(), so the user must press check again
        // after granting.
        if (AutoCheckoutActivity.mayRequestPermissions(getContext())) {
            requestPermissions(AutoCheckoutActivity.PERMISSIONS_ARRAY, 1);
        } else if (getToken().isEmpty()) {
            this.tokenView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.checkout_shake));
            this.tokenView.setError(getString(R.string.checkout_fragment_error_empty_token));
        } else if (getToken().length() < 8) {
            this.tokenView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.checkout_shake));
            this.tokenView.setError(getString(R.string.checkout_fragment_error_short_token));
        } else {
            CheckoutParam checkoutParam = new CheckoutParam();
            checkoutParam.put("ORDER_TOKEN", getToken());
            checkoutParam.put("DEVICE_SERIAL", CheckoutUtil.readDeviceSerial(getContext()));
            checkoutParam.put("PRODUCT_ID", getString(R.string.product_id));
            String url = CheckoutUtil.buildUrl(getString(R.string.checkout_controller), getString(R.string.check_action));

            this.checkoutUrlPostConnection = new CheckoutUrlPostConnection(getContext(), this, url, checkoutParam);
            this.checkoutUrlPostConnection.execute();
            // Clears an earlier empty or short-token error only once a request has actually
            // started.
            this.tokenView.setError(null);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is used by both requestPermissions calls here, so a retry from the dialog below
        // comes back through this same method.
        if (requestCode == 1) {
            // Every denied permission gets its own dialog, so two denials in one result show two
            // dialogs.
            for (int grantResult = 0; grantResult < grantResults.length; grantResult++) {
                if (grantResults[grantResult] != PackageManager.PERMISSION_GRANTED) {
                    final String permission = permissions[grantResult];
                    // True when the user denied but may still be asked; the dialog then
                    // re-requests just this one permission.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage(getString(R.string.checkout_permissions_mandatory_body))
                                .setTitle(getString(R.string.checkout_permissions_mandatory_title))
                                .setNegativeButton(getString(R.string.checkout_dialog_button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                requestPermissions(new String[]{permission}, 1);
                            }
                        }).setPositiveButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        });

                        // commitAllowingStateLoss lets the dialog be added even when this result
                        // arrives after the fragment's state was saved, at the risk of the dialog
                        // being lost on restore.
                        getFragmentManager().beginTransaction().add(messageDialog, MessageDialog.class.getSimpleName()).
                                commitAllowingStateLoss();
                    } else {
                        // Reached when the system will not ask again, so the only way forward is
                        // the app settings screen; the dialog cannot be cancelled by touching
                        // outside.
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setCancelable(false);
                        messageDialog.setMessage(getString(R.string.checkout_permissions_settings_body))
                                .setTitle(getString(R.string.checkout_permissions_settings_title))
                                .setNegativeButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.checkout_dialog_button_settings), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                                AutoCheckoutActivity.openAppSettings(getContext());
                            }
                        });

                        getFragmentManager().beginTransaction().add(messageDialog, MessageDialog.class.getSimpleName()).
                                commitAllowingStateLoss();
                    }
                }
            }
        }
    }
}
