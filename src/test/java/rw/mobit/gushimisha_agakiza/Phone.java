package rw.mobit.gushimisha_agakiza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import checkoutserver.CheckoutServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the phone's part while background tasks (AsyncTask, HTTP, Picasso) finish. */
public final class Phone {
    private Phone() {
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Holds every AsyncTask started from now on in the returned list, until the test runs it. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Opens the next activity that the app starts, as Android would; skips the permission prompt. */
    public static <T extends Activity> T open(Class<T> expected) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Answers a permission prompt as the system does, with the user's one choice for all it asked. */
    public static void answerPermissions(Activity activity, String[] permissions, boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The system's prompt hands its answer back as an activity result.
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(permissions),
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The checkout stand-in on the port of R.string.checkout_controller. */
    public static CheckoutServer checkoutServer(String pricingFile) throws Exception {
        String controller = RuntimeEnvironment.getApplication().getString(R.string.checkout_controller);
        return new CheckoutServer(Uri.parse(controller).getPort(), pricingFile);
    }

    /** The fragment that a FragmentPagerAdapter shows at that position of the pager, or null. */
    public static Fragment pagerFragment(FragmentActivity activity, int pagerId, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    /** Lays the list out at phone size and returns the row at that position. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
