/*
 * Tests the checkout's building blocks under Robolectric. It covers how CheckoutParam encodes
 * itself, how the GET connection builds its URL, what the POST connection sends and how it maps
 * the status, and how the launch check and the token check react to each kind of JSON answer.
 * launchAnswer and tokenAnswer drive SplashActivity and the third checkout tab by calling their
 * callback methods directly, so those tests need no network. Only the POST test runs a local
 * HttpServer.
 */
package rw.mobit.checkout.web;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import rw.mobit.checkout.callback.CheckoutUrlConnectionServiceCallback;
import rw.mobit.checkout.dialog.MessageDialog;
import rw.mobit.checkout.fragment.CheckoutFragment;
import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.gushimisha_agakiza.GushimishaCheckoutActivity;
import rw.mobit.gushimisha_agakiza.MainActivity;
import rw.mobit.gushimisha_agakiza.Phone;
import rw.mobit.gushimisha_agakiza.R;
import rw.mobit.gushimisha_agakiza.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the checkout rests on: parameters, URLs, the POST body, the answer branches, the stored id. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {
    /**
     * The same application context the screens use, so an id stored through it is what
     * isDeviceAllowed reads back.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Builds a CheckoutParam with one entry; put takes any value, as the int 1 in the tests shows.
     */
    private static CheckoutParam param(String key, Object value) {
        CheckoutParam checkoutParam = new CheckoutParam();
        checkoutParam.put(key, value);
        return checkoutParam;
    }

    @Test
    public void paramsAreJoinedWithEncodedValues() {
        CheckoutParam checkoutParam = param("A", 1);
        checkoutParam.put("B", "x y&z=é");
        // Entries keep their insertion order and values are form-encoded. Space becomes +, & and =
        // are percent-escaped, and é becomes its two UTF-8 bytes. An empty CheckoutParam gives the
        // empty string.
        assertEquals("A=1&B=x+y%26z%3D%C3%A9", checkoutParam.toString());
        assertEquals("", new CheckoutParam().toString());
    }

    @Test
    public void getAppendsParamsToTheUrl() {
        // The four cases are: no query adds ?, an existing query adds &, a trailing ? is reused,
        // and null params leave the url unchanged. Nothing is executed, so the null callback is
        // never used.
        assertEquals("h/p?A=1", new CheckoutUrlGetConnection(application, null, "h/p", param("A", 1)).getUrl());
        assertEquals("h/p?x=1&A=1", new CheckoutUrlGetConnection(application, null, "h/p?x=1", param("A", 1)).getUrl());
        assertEquals("h/p?A=1", new CheckoutUrlGetConnection(application, null, "h/p?", param("A", 1)).getUrl());
        assertEquals("h/p", new CheckoutUrlGetConnection(application, null, "h/p", null).getUrl());
    }

    @Test
    public void postSendsTheParamsAsAFormBody() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"DEVICE_ID\":3}".getBytes(StandardCharsets.UTF_8);
            // Only /check answers 200. Other paths get 500 with the same JSON body, so the second
            // request shows that the status alone decides failure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/check") ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            List<Object> results = new ArrayList<>();
            CheckoutUrlConnectionServiceCallback callback = new CheckoutUrlConnectionServiceCallback() {
                public void onConnectionSucceeded(JSONObject result) {
                    results.add(result.toString());
                }

                public void onConnectionFailed() {
                    results.add("failed");
                }
            };
            new CheckoutUrlPostConnection(application, callback, url + "/check", param("ORDER_TOKEN", "a b")).execute();
            // execute runs in the background, so the test waits for each callback before sending
            // the next request. This keeps results in request order.
            Phone.await(() -> results.size() == 1);
            new CheckoutUrlPostConnection(application, callback, url + "/broken", param("ORDER_TOKEN", "a b")).execute();
            Phone.await(() -> results.size() == 2);
            // A space in the token arrives as +, showing that the body was form-encoded.
            assertEquals("POST /check application/x-www-form-urlencoded ORDER_TOKEN=a+b", seen.get(0));
            assertEquals("{\"DEVICE_ID\":3}", results.get(0));
            assertEquals("failed", results.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void launchCheckOpensTheAppUnlessTheDeviceIsUnpaid() throws Exception {
        // Only a DEVICE_ID of exactly 0 with no message leads to the checkout. An answer with a
        // message, an empty object or a non-numeric id all open the app without allowing the
        // device. An id of 12 opens the app and allows it.
        assertEquals(MainActivity.class, launchAnswer("{\"SERVER_MESSAGE_BODY\":\"m\",\"DEVICE_ID\":0}"));
        assertFalse(CheckoutUtil.isDeviceAllowed(application));
        assertEquals(MainActivity.class, launchAnswer("{}"));
        assertEquals(MainActivity.class, launchAnswer("{\"DEVICE_ID\":\"none\"}"));
        assertEquals(GushimishaCheckoutActivity.class, launchAnswer("{\"DEVICE_ID\":0}"));
        assertEquals(MainActivity.class, launchAnswer("{\"DEVICE_ID\":12}"));
        assertTrue(CheckoutUtil.isDeviceAllowed(application));
    }

    @Test
    public void tokenCheckAnswersWithMessageOrBroadcastOrError() throws Exception {
        // A non-zero id is stored first, so the assertFalse that follows shows that an answer
        // carrying a message takes the allowed state away.
        CheckoutUtil.putDeviceId(application, 8L);
        CheckoutFragment fragment = tokenAnswer("{\"SERVER_MESSAGE_BODY\":\"Seen\",\"DEVICE_ID\":5}");
        assertFalse(CheckoutUtil.isDeviceAllowed(application));
        assertEquals("Seen", ((android.widget.TextView) dialog(fragment).getView().findViewById(R.id.dialog_message_body)).getText().toString());
        // This message dialog shows only its body; the header is gone.
        assertEquals(android.view.View.GONE, dialog(fragment).getView().findViewById(R.id.fragment_dialog_base_header).getVisibility());
        // No CHECKOUT_DEVICE_ALLOWED broadcast goes out when the server answers with a message.
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

        tokenAnswer("{\"DEVICE_ID\":5}");
        assertTrue(CheckoutUtil.isDeviceAllowed(application));
        // A bare non-zero DEVICE_ID stores the id and sends the broadcast that CheckoutActivity
        // listens for.
        assertEquals(CheckoutUtil.CHECKOUT_DEVICE_ALLOWED, shadowOf(application).getBroadcastIntents().get(0).getAction());

        // A zero id and a missing id both show the generic error message and leave the device not
        // allowed.
        for (String answer : new String[]{"{\"DEVICE_ID\":0}", "{}"}) {
            CheckoutFragment refused = tokenAnswer(answer);
            assertEquals(application.getString(R.string.checkout_fragment_error_message),
                    ((android.widget.TextView) dialog(refused).getView().findViewById(R.id.dialog_message_body)).getText().toString());
        }
        assertFalse(CheckoutUtil.isDeviceAllowed(application));
    }

    @Test
    public void deviceIsAllowedOnlyWithANonZeroId() {
        // Nothing stored counts as not allowed, any non-zero id allows the device, and storing 0
        // takes that back.
        assertFalse(CheckoutUtil.isDeviceAllowed(application));
        CheckoutUtil.putDeviceId(application, 42L);
        assertTrue(CheckoutUtil.isDeviceAllowed(application));
        CheckoutUtil.putDeviceId(application, 0L);
        assertFalse(CheckoutUtil.isDeviceAllowed(application));
    }

    /** Hands the answer to the launch check and returns the screen it opens. */
    private static Class<?> launchAnswer(String answer) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The callbacks are called in the order a real request would call them. Pending fragment
        // transactions run in between, so the dialog from onConnectionStarted exists before the
        // answer arrives.
        splash.onConnectionStarted();
        splash.getSupportFragmentManager().executePendingTransactions();
        splash.onConnectionSucceeded(new JSONObject(answer));
        Intent next;
        // Started intents without a component, such as the system's permission prompt, are skipped
        // until the screen the splash opens.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next.getComponent() == null);
        return Class.forName(next.getComponent().getClassName());
    }

    /** Hands the answer to the token check on a new checkout screen. */
    private static CheckoutFragment tokenAnswer(String answer) throws Exception {
        GushimishaCheckoutActivity checkout = Robolectric.buildActivity(GushimishaCheckoutActivity.class).setup().get();
        ((TabLayout) checkout.findViewById(R.id.activity_checkout_tab)).getTabAt(2).select();
        // ViewPager creates the page at index 2 only after its tab is selected, so the test waits
        // until the pager holds it.
        Phone.await(() -> Phone.pagerFragment(checkout, R.id.activity_checkout_viewPager, 2) != null);
        CheckoutFragment fragment = (CheckoutFragment) Phone.pagerFragment(checkout, R.id.activity_checkout_viewPager, 2);
        fragment.onConnectionStarted();
        checkout.getSupportFragmentManager().executePendingTransactions();
        fragment.onConnectionSucceeded(new JSONObject(answer));
        checkout.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private static MessageDialog dialog(CheckoutFragment fragment) {
        // Dialogs are found by the tag they are shown under, MessageDialog.
        return (MessageDialog) fragment.getFragmentManager().findFragmentByTag("MessageDialog");
    }
}
