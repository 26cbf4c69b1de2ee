package rw.mobit.gushimisha_agakiza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import checkoutserver.CheckoutServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would (the README's start command; not part of the test suite): the
 * checkout stand-in on the port of R.string.checkout_controller, then the manifest's launcher
 * activity. It grants the permission prompt as a user would, opens every activity that the app
 * starts, and prints each screen with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final long SETTLE_MILLIS = 3000;

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CheckoutServer server = Phone.checkoutServer(CheckoutServer.DEFAULT_PRICING);
        try {
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            while (intent != null) {
                intent = run(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get());
            }
        } finally {
            server.stop();
        }
    }

    /** Plays the phone's part for one screen; returns the intent of the next one, if any. */
    private Intent run(Activity activity) throws InterruptedException {
        System.out.println("Screen opened: " + activity.getClass().getSimpleName());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        long quiet = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("  Permission prompt: " + String.join(", ", request.requestedPermissions) + " -> granted");
                Phone.answerPermissions(activity, request.requestedPermissions, true);
                quiet = System.currentTimeMillis() + SETTLE_MILLIS;
            }
            Intent next = shadow.getNextStartedActivity();
            // The permission prompt is an activity of the system's, answered above.
            if (next != null && next.getComponent() != null) {
                System.out.println("  Opens: " + next.getComponent().getShortClassName());
                return next;
            }
            Thread.sleep(50);
        }
        System.out.println("  Shows:");
        print(activity.getWindow().getDecorView());
        return null;
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
