/*
 * Runs end-to-end tests of the launch check and the checkout screens under Robolectric against a
 * CheckoutServer. The server is started before each test and stopped after it. Each test builds
 * SplashActivity or GushimishaCheckoutActivity and plays the user's part with clicks, editor
 * actions and permission answers. It then waits with Phone.await for replies that arrive
 * asynchronously. Some tests stop the server or restart it with another properties file to reach
 * the error, empty and loaded states. The helpers at the end find pager pages, the MessageDialog
 * by tag, and a dialog's visible texts in title, body, button order.
 */
package rw.mobit.gushimisha_agakiza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import checkoutserver.CheckoutServer;
import rw.mobit.checkout.dialog.MessageDialog;
import rw.mobit.checkout.dialog.ProgressDialog;
import rw.mobit.checkout.util.CheckoutUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase check and the checkout screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    /**
     * Tests that restart the server reassign this field, so stopServer stops whichever server is
     * current.
     */
    private CheckoutServer server;

    @Before
    public void startServer() throws Exception {
        server = Phone.checkoutServer(CheckoutServer.DEFAULT_PRICING);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launchAsksThePermissionThenOpensTheCheckoutWhenUnpaid() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Granting the prompt starts the purchase check. The progress dialog shows the waiting
        // text meanwhile, and the unpaid device then lands on the checkout while the splash
        // finishes.
        answerPermission(splash, true);
        splash.getSupportFragmentManager().executePendingTransactions();
        ProgressDialog progress = (ProgressDialog) splash.getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        assertEquals(splash.getString(R.string.checkout_fragment_waiting), text(progress.getView(), R.id.dialog_progress_message));
        Phone.open(GushimishaCheckoutActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedPermissionExplainsOrLeadsToSettings() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a rationale allowed, a denial shows the Retry/Close dialog. The second half turns
        // the rationale off, and the app then offers the Settings dialog instead.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);
        ShadowActivity.PermissionsRequest first = answerPermission(splash, false);
        View rationale = dialog(splash).getView();
        assertEquals(Arrays.asList(splash.getString(R.string.checkout_permissions_mandatory_title),
                splash.getString(R.string.checkout_permissions_mandatory_body), "Retry", "Close"), texts(rationale));
        // In this dialog the negative button is Retry, so clicking it asks again, which the new
        // request object proves.
        rationale.findViewById(R.id.fragment_dialog_base_negative_button).performClick();
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
        answerPermission(splash, false);
        // Close is the rationale's positive button and finishes the splash.
        dialog(splash).getView().findViewById(R.id.fragment_dialog_base_positive_button).performClick();
        assertTrue(splash.isFinishing());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(again.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, false);
        answerPermission(again, false);
        View settings = dialog(again).getView();
        assertEquals(Arrays.asList(again.getString(R.string.checkout_permissions_settings_title),
                again.getString(R.string.checkout_permissions_settings_body), "Close", "Settings"), texts(settings));
        // In the settings dialog the labels swap: Close is negative and Settings is positive.
        settings.findViewById(R.id.fragment_dialog_base_positive_button).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The application's queue may hold other started intents first. The loop skips them until
        // the componentless app-details settings intent.
        while (opened.getComponent() != null || !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(opened.getAction())) {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + again.getPackageName(), opened.getDataString());
    }

    @Test
    public void noServerOpensTheAppWithTheBanner() throws Exception {
        // With no server the check fails, and the app opens anyway with the ad banner showing.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermission(splash, true);
        MainActivity main = Phone.open(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void paidTokenAllowsTheDeviceAndRestartsTheAppWithoutBanner() throws Exception {
        // Granted up front, so the token check goes to the server without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        GushimishaCheckoutActivity checkout = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        TabLayout tabs = checkout.findViewById(R.id.activity_checkout_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("AMASEZERANO", "IGURIRO", "IGENZURA"), titles);

        server.markPaid("paid-0001");
        // The typed token has spaces and a capital letter, so this passes only if the check
        // matches it after trimming and ignoring case.
        submit(checkout, " Paid-0001 ");
        Phone.await(() -> CheckoutUtil.isDeviceAllowed(checkout));
        // Allowing the device finishes the checkout and reopens the splash. The splash finds the
        // device allowed, opens the app without asking for the permission, and the banner is
        // hidden.
        SplashActivity splash = Phone.open(SplashActivity.class);
        assertTrue(checkout.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        MainActivity main = Phone.open(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void marketShowsPricingAndAccountsAndRetries() throws Exception {
        server.stop();
        GushimishaCheckoutActivity checkout = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        // The market page is a ViewFlipper whose children this test reads as 1 loaded, 2 empty and
        // 3 error. With the server stopped it first settles on 3.
        ViewFlipper market = (ViewFlipper) page(checkout, 1);
        Phone.await(() -> market.getDisplayedChild() == 3);
        // Each restart loads a different properties file, so the two retries reach the empty state
        // and then the loaded one.
        server = Phone.checkoutServer("src/test/resources/no-accounts.properties");
        market.findViewById(R.id.fragment_market_error_retry).performClick();
        Phone.await(() -> market.getDisplayedChild() == 2);
        server.stop();
        server = Phone.checkoutServer("src/test/resources/account-icon.properties");
        market.findViewById(R.id.fragment_market_empty_retry).performClick();
        Phone.await(() -> market.getDisplayedChild() == 1);

        assertEquals("Gushimisha & Agakiza", text(market, R.id.fragment_market_product_name));
        assertEquals("1500.50 RWF", text(market, R.id.fragment_market_pricing));
        RecyclerView accounts = market.findViewById(R.id.fragment_market_account);
        assertEquals(1, accounts.getAdapter().getItemCount());
        View account = Phone.row(accounts, 0);
        assertEquals("Account Holder", text(account, R.id.account_view_holder));
        assertEquals("0700 000 001", text(account, R.id.account_view_number));
        ImageView icon = account.findViewById(R.id.account_view_icon);
        // The icon first shows the launcher mipmap. The wait below passes only once the loaded
        // image has replaced it.
        assertEquals(R.mipmap.ic_checkout_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The icon still loads when memory is collected meanwhile.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        // A weak reference to a throwaway object is cleared only after a garbage collection, so
        // this loop forces at least one before the image arrives.
        while (collected.get() != null) {
            System.gc();
        }
        Phone.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso batches its replies
            // Comparing constant states tells the loaded image apart from a fresh copy of the
            // launcher mipmap.
            return icon.getDrawable().getConstantState() != checkout.getDrawable(R.mipmap.ic_checkout_launcher).getConstantState();
        });

        // A reply that comes after the page's view is gone, as on the back stack, is dropped, and
        // the page loads again with its new view.
        List<Runnable> held = Phone.holdTasks();
        // The tasks gathered in held are run by hand below, so their replies arrive when the test
        // chooses.
        market.findViewById(R.id.fragment_market_error_retry).performClick();
        Fragment page = Phone.pagerFragment(checkout, R.id.activity_checkout_viewPager, 1);
        // Detaching destroys the page's view while the fragment stays in the manager.
        checkout.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        server.stop();
        // These tasks run against the stopped server while the page has no view. Idling the looper
        // delivers their replies before the page is attached again.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        checkout.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        server = Phone.checkoutServer(CheckoutServer.DEFAULT_PRICING);
        // After the page is reattached and the server restarted, running the last held task again
        // must fill the new view and reach child 1.
        held.get(held.size() - 1).run();
        Phone.await(() -> ((ViewFlipper) page.getView()).getDisplayedChild() == 1);
    }

    @Test
    public void tokenCheckAnswersEachCase() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        GushimishaCheckoutActivity checkout = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        EditText token = submit(checkout, "");
        assertEquals(checkout.getString(R.string.checkout_fragment_error_empty_token), token.getError().toString());
        token.setText("abc");
        // Done, Send and Go each submit, so each shows the short-token error for abc. Next does
        // not submit and leaves no error.
        for (int action : new int[]{EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_GO}) {
            token.setError(null);
            token.onEditorAction(action);
            assertEquals(checkout.getString(R.string.checkout_fragment_error_short_token), token.getError().toString());
        }
        token.setError(null);
        token.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNull(token.getError());

        token.setText("unpaid-01");
        // An unpaid token gives the generic error with Close and Retry. Retry sends the check
        // again, and a new dialog replaces the refused one.
        page(checkout, 2).findViewById(R.id.fragment_checkout_check).performClick();
        Phone.await(() -> dialog(checkout) != null && dialog(checkout).isResumed());
        MessageDialog refused = dialog(checkout);
        assertEquals(Arrays.asList(checkout.getString(R.string.checkout_fragment_error_message), "Close", "Retry"),
                texts(refused.getView()));
        refused.getView().findViewById(R.id.fragment_dialog_base_positive_button).performClick();
        Phone.await(() -> dialog(checkout) != null && dialog(checkout) != refused && dialog(checkout).isResumed());

        // A paid token already bound to another phone gets the server's message.
        server.markPaid("shared-01");
        // Binding the token to another serial first makes this phone's later check find it already
        // used.
        post("DEVICE_SERIAL=other-phone&PRODUCT_ID=" + checkout.getString(R.string.product_id) + "&ORDER_TOKEN=shared-01");
        // A stored non-zero id makes the device allowed, so the final assertFalse shows that the
        // server's message takes that away.
        CheckoutUtil.putDeviceId(checkout, 9L);
        MessageDialog second = dialog(checkout);
        token.setText("Shared-01");
        page(checkout, 2).findViewById(R.id.fragment_checkout_check).performClick();
        // The server's answer supplies the title and body, and the dialog has only a Close button.
        Phone.await(() -> dialog(checkout) != null && dialog(checkout) != second && dialog(checkout).isResumed());
        assertEquals(Arrays.asList("Token used", "This token is already used on another device.", "Close"),
                texts(dialog(checkout).getView()));
        assertFalse(CheckoutUtil.isDeviceAllowed(checkout));
    }

    @Test
    public void tokenCheckAsksForThePermissionFirst() throws Exception {
        GushimishaCheckoutActivity checkout = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        // Without the permission, submitting a token asks for it first. The rationale and settings
        // dialogs then behave as on the splash.
        shadowOf(checkout.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);
        submit(checkout, "token-001");
        ShadowActivity.PermissionsRequest first = answerPermission(checkout, false);
        View rationale = dialog(checkout).getView();
        assertEquals(Arrays.asList(checkout.getString(R.string.checkout_permissions_mandatory_title),
                checkout.getString(R.string.checkout_permissions_mandatory_body), "Retry", "Close"), texts(rationale));
        rationale.findViewById(R.id.fragment_dialog_base_negative_button).performClick();
        assertNotSame(first, shadowOf(checkout).getLastRequestedPermission());

        shadowOf(checkout.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, false);
        answerPermission(checkout, false);
        View settings = dialog(checkout).getView();
        assertEquals(Arrays.asList(checkout.getString(R.string.checkout_permissions_settings_title),
                checkout.getString(R.string.checkout_permissions_settings_body), "Close", "Settings"), texts(settings));
        // Close is the settings dialog's negative button here; it closes the dialog and leaves the
        // checkout open.
        settings.findViewById(R.id.fragment_dialog_base_negative_button).performClick();
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void dialogsShowTitleBodyAndButtons() throws Exception {
        // The dialogs only need a FragmentActivity host, and the checkout screen serves as one.
        FragmentActivity host = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        MessageDialog full = new MessageDialog().setMessage("Body");
        full.setTitle("Title").setNegativeButton("No", v -> clicked.add("no")).setPositiveButton("Yes", v -> clicked.add("yes"));
        full.show(host.getSupportFragmentManager(), "full");
        MessageDialog plain = new MessageDialog().setMessage("Only a body");
        plain.show(host.getSupportFragmentManager(), "plain");
        ProgressDialog progress = new ProgressDialog().setMessage("Wait");
        progress.show(host.getSupportFragmentManager(), "progress");
        host.getSupportFragmentManager().executePendingTransactions();

        assertEquals(Arrays.asList("Title", "Body", "No", "Yes"), texts(full.getView()));
        full.getView().findViewById(R.id.fragment_dialog_base_negative_button).performClick();
        full.getView().findViewById(R.id.fragment_dialog_base_positive_button).performClick();
        assertEquals(Arrays.asList("no", "yes"), clicked);
        // The dialog with a title and both buttons is not cancelable.
        assertFalse(full.isCancelable());
        // A dialog with only a message hides its title and buttons, so texts lists just the body.
        assertEquals(Arrays.asList("Only a body"), texts(plain.getView()));
        assertEquals(Arrays.asList("Wait"), texts(progress.getView()));
    }

    /** Answers the last permission prompt as the system does, with the user's choice. */
    private static ShadowActivity.PermissionsRequest answerPermission(Activity activity, boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every prompt in these tests asks for READ_PHONE_STATE alone.
        assertEquals(Arrays.asList(PHONE_STATE), Arrays.asList(request.requestedPermissions));
        Phone.answerPermissions(activity, request.requestedPermissions, granted);
        if (!granted) {
            // On denial the helper waits until the MessageDialog the app shows is resumed, so
            // callers can read its view right away.
            Phone.await(() -> dialog((FragmentActivity) activity) != null && dialog((FragmentActivity) activity).isResumed());
        }
        return request;
    }

    /** Types the token on the IGENZURA tab and taps its check button. */
    private static EditText submit(GushimishaCheckoutActivity checkout, String text) throws Exception {
        ((TabLayout) checkout.findViewById(R.id.activity_checkout_tab)).getTabAt(2).select();
        // The page at index 2 exists only after its tab is selected.
        Phone.await(() -> page(checkout, 2) != null);
        EditText token = page(checkout, 2).findViewById(R.id.fragment_checkout_token);
        token.setText(text);
        page(checkout, 2).findViewById(R.id.fragment_checkout_check).performClick();
        return token;
    }

    private static View page(GushimishaCheckoutActivity checkout, int position) {
        Fragment page = Phone.pagerFragment(checkout, R.id.activity_checkout_viewPager, position);
        // Null until the pager has created the page, which lets callers poll with Phone.await.
        return page == null ? null : page.getView();
    }

    private static MessageDialog dialog(FragmentActivity activity) {
        return (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("MessageDialog");
    }

    /** The visible texts of a dialog: title, body, then the button labels. */
    private static List<String> texts(View dialog) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.fragment_dialog_base_title, R.id.dialog_message_body, R.id.dialog_progress_message,
                R.id.fragment_dialog_base_negative_label, R.id.fragment_dialog_base_positive_label}) {
            View view = dialog.findViewById(id);
            // isShown also checks the parents, so parts hidden along with their container are left
            // out. The id order gives title, body, progress text, negative label, then positive
            // label.
            if (view != null && view.isShown()) {
                texts.add(text(dialog, id));
            }
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends a raw form to the controller's check path, appended directly to
     * R.string.checkout_controller, as another phone would. It requires a 200 reply.
     */
    private static void post(String form) throws Exception {
        String controller = RuntimeEnvironment.getApplication().getString(R.string.checkout_controller);
        HttpURLConnection connection = (HttpURLConnection) new URL(controller + "check").openConnection();
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
