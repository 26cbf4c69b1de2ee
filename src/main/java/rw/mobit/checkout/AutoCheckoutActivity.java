/*
 * Runs a device check each time the activity starts. A device that is already allowed goes
 * straight to the app. Otherwise the activity first obtains phone-state permission where the
 * platform asks for it at runtime, then posts the device serial and product id to a checkout URL
 * on a background connection. That connection reports back through the callback methods: a start
 * shows a progress dialog, a success reads the JSON reply to pick between opening the app and
 * opening checkout, and a failure opens the app anyway. Subclasses decide what opening the app and
 * opening checkout do.
 */
package rw.mobit.checkout;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import rw.mobit.checkout.callback.CheckoutUrlConnectionCallback;
import rw.mobit.checkout.dialog.MessageDialog;
import rw.mobit.checkout.dialog.ProgressDialog;
import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.checkout.web.CheckoutParam;
import rw.mobit.checkout.web.CheckoutUrlPostConnection;

public abstract class AutoCheckoutActivity extends AppCompatActivity implements CheckoutUrlConnectionCallback, DialogInterface {

    /**
     * Request code passed to every permission request made here, so onRequestPermissionsResult
     * only handles its own results.
     */
    public static final int REQUEST_PERMISSIONS = 1;

    private static final String READ_PHONE_STATE_PERMISSION = Manifest.permission.READ_PHONE_STATE;

    /**
     * Permissions that checkout needs before it posts; mayRequestPermissions and the initial
     * request both use this array.
     */
    public static final String[] PERMISSIONS_ARRAY = {
            READ_PHONE_STATE_PERMISSION,
    };

    /**
     * Held so cancel can stop the post; stays null until checkout actually starts one.
     */
    private CheckoutUrlPostConnection checkoutUrlPostConnection;

    /**
     * Created in onConnectionStarted and dismissed by the success and failure callbacks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any post still running whenever the activity stops; onStart begins a fresh check
        // when it comes back.
        cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Allowed devices skip both the permission request and the network post.
        if (CheckoutUtil.isDeviceAllowed(this.getApplicationContext())) {
            openApp();
        } else {
            checkout();
        }
    }

    /**
     * ANDs the grant state of every listed permission, then returns true only on API levels above
     * 22 where at least one is missing; for example, on API 21 with a denied permission it returns
     * false, so checkout posts at once.
     */
    public static boolean mayRequestPermissions(Context context) {
        boolean permissionsGranted = true;
        for (String permission : PERMISSIONS_ARRAY) {
            permissionsGranted &= (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !permissionsGranted;
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles each result entry separately: a granted entry calls checkout again, which now
        // passes the permission test, and a denied entry shows one of two dialogs.
        if (requestCode == REQUEST_PERMISSIONS) {
            for (int idx = 0; idx < grantResults.length; idx++) {
                int grantResult = grantResults[idx];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    final String permission = permissions[idx];
                    // True when the user denied but may still be asked, so a retry is offered;
                    // false when the system will no longer show the prompt, so only the settings
                    // screen can grant it.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog
                                .setMessage(getString(R.string.checkout_permissions_mandatory_body))
                                .setTitle(getString(R.string.checkout_permissions_mandatory_title))
                                .setNegativeButton(getString(R.string.checkout_dialog_button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                        // Re-requests just this permission with the same code, so
                                        // its answer comes back through this method.
                                        requestPermissions(new String[]{permission}, REQUEST_PERMISSIONS);
                                    }
                                })
                                .setPositiveButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                        // The platform finishAffinity exists from API 16; older
                                        // versions use the support-library helper.
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                            finishAffinity();
                                        } else {
                                            ActivityCompat.finishAffinity(AutoCheckoutActivity.this);
                                        }
                                    }
                                });
                        // Allows the commit after state is saved, since permission results can
                        // arrive while the activity is not fully resumed.
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(messageDialog, MessageDialog.class.getSimpleName())
                                .commitAllowingStateLoss();
                    } else {
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setCancelable(false);
                        messageDialog
                                .setMessage(getString(R.string.checkout_permissions_settings_body))
                                .setTitle(getString(R.string.checkout_permissions_settings_title))
                                .setNegativeButton(getString(R.string.checkout_dialog_button_close), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                            finishAffinity();
                                        } else {
                                            ActivityCompat.finishAffinity(AutoCheckoutActivity.this);
                                        }
                                    }
                                })
                                .setPositiveButton(getString(R.string.checkout_dialog_button_settings), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                        // Opens this app's settings page; when the user returns,
                                        // onStart runs the check again.
                                        openAppSettings(getApplicationContext());
                                    }
                                });
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(messageDialog, MessageDialog.class.getSimpleName())
                                .commitAllowingStateLoss();
                    }
                } else {
                    this.checkout();
                }
            }
        }
    }

    /**
     * Opens the system details page for the calling package. NEW_TASK is required because a
     * non-activity context, such as the application context passed above, is used, and NO_HISTORY
     * with EXCLUDE_FROM_RECENTS keeps that page out of the back stack and the recent-apps list.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @TargetApi(23)
    private void checkout() {
        // With permissions missing, this only requests them and returns; the post then happens
        // from onRequestPermissionsResult once a grant arrives.
        if (mayRequestPermissions(this)) {
            requestPermissions(PERMISSIONS_ARRAY, REQUEST_PERMISSIONS);
        } else {
            // Request body: the device serial and the product id from resources.
            CheckoutParam checkoutParam = new CheckoutParam();
            checkoutParam.put("DEVICE_SERIAL", CheckoutUtil.readDeviceSerial(this));
            checkoutParam.put("PRODUCT_ID", getString(R.string.product_id));

            final String url = CheckoutUtil.buildUrl(getString(R.string.checkout_controller), getString(R.string.check_action));
            // The activity goes in as both of the first two arguments; the returned connection is
            // kept for cancel.
            checkoutUrlPostConnection = new CheckoutUrlPostConnection(this, this, url, checkoutParam);
            checkoutUrlPostConnection.execute(new Void[0]);
        }
    }

    @Override
    public void onConnectionStarted() {
        // Shown while the post runs; both result callbacks dismiss it.
        progressDialog = (ProgressDialog) new ProgressDialog().setMessage(getString(R.string.checkout_fragment_waiting));
        getSupportFragmentManager()
                .beginTransaction()
                .add(progressDialog, ProgressDialog.class.getSimpleName())
                .commitAllowingStateLoss();
        progressDialog.onCancel(this);
    }

    @Override
    public void onConnectionSucceeded(JSONObject result) {
        // Chooses by reply keys: SERVER_MESSAGE_BODY opens the app whatever DEVICE_ID says,
        // because it is checked first.
        progressDialog.dismiss();
        if (result.has("SERVER_MESSAGE_BODY")) {
            openApp();
        } else if (result.has("DEVICE_ID")) {
            try {
                // For example, {"DEVICE_ID": 42} stores 42 and opens the app, {"DEVICE_ID": 0}
                // opens checkout, and a value getLong cannot read throws and is treated as a
                // failure.
                if (result.getLong("DEVICE_ID") != 0) {
                    CheckoutUtil.putDeviceId(this, result.getLong("DEVICE_ID"));
                    openApp();
                } else {
                    openCheckout();
                }
            } catch (Exception e) {
                Log.d(getClass().getName(), "Error: ", e);
                onConnectionFailed();
            }
        } else {
            // A reply with neither key counts as a failure.
            onConnectionFailed();
        }
    }

    @Override
    public void onConnectionFailed() {
        // A failed check still lets the user into the app.
        progressDialog.dismiss();
        openApp();
    }

    /**
     * Also called from onStop; the null check covers runs where no post began, such as an allowed
     * device or a pending permission request.
     */
    @Override
    public void cancel() {
        if (checkoutUrlPostConnection != null) {
            checkoutUrlPostConnection.cancel(true);
        }
    }

    /**
     * Dismissing this activity as a DialogInterface ends it.
     */
    @Override
    public void dismiss() {
        finish();
    }

    /**
     * Reached on an allowed device, a server message, a nonzero device id, or any connection
     * failure.
     */
    protected abstract void openApp();

    /**
     * Reached only when the server returns a DEVICE_ID of 0.
     */
    protected abstract void openCheckout();

}
