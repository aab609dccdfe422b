/*
 * Checks the asset-page activity against a WebView that Robolectric does not render. The tests
 * call the activity's WebViewClient callbacks themselves to stand for page events, then read what
 * the activity did from the WebView shadow, the started intents, toasts and dialogs. JUnit makes a
 * new instance for each test, so every test gets a fresh activity, WebView and client from the
 * field initialisers.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private static final String PAGE = "file:///android_asset/Website_1613508193_42f476b09d/";

    private final Website_1613508193_42f476b09d activity =
            Robolectric.buildActivity(Website_1613508193_42f476b09d.class).setup().get();
    private final WebView webView = (WebView) activity.findViewById(R.id.webView1);
    /**
     * The client the activity installed, taken from the shadow so that page start, error and link
     * events can be fired by hand.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void loadsItsPageAndRefreshesTheCurrentOne() {
        assertEquals(PAGE + "index.html", shadowOf(webView).getLastLoadedUrl());

        // Reporting a page start tells the activity which page is current. Refresh then reloads
        // about.html rather than the index it first loaded.
        client.onPageStarted(webView, PAGE + "about.html", null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));

        assertEquals(PAGE + "about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void handsLinksOfOtherSchemesToOtherApps() {
        // True means the activity handled the link itself. A tel link becomes an ACTION_DIAL
        // intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // These schemes are checked only by the started intent's data, not its action.
        for (String link : new String[] {"mailto:contact@example.com", "geo:21.4,39.8", "market://details?id=x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Asset pages return false, so the WebView loads them itself and no intent is recorded.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE + "about.html"));

        // With activity checking on, starting an intent that no installed activity can handle
        // throws. Nothing handles mailto here, so the activity must fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "mailto:contact@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        // Two entries give the WebView something to go back to, so the first Back press is used
        // for history.
        shadowOf(webView).pushEntryToHistory(PAGE + "index.html");
        shadowOf(webView).pushEntryToHistory(PAGE + "about.html");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // After the render process is reported gone, Back must no longer go through history. The
        // key-up event carries FLAG_TRACKING because Activity only treats a tracked, uncancelled
        // Back key-up as a back press, and the key-down event was a separate object.
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0,
                KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadOffersRetry() {
        client.onPageStarted(webView, PAGE + "missing.html", null);
        // The failed URL must match the one reported as started, which is what Retry is expected
        // to reload.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", PAGE + "missing.html");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The AlertDialog button posts its listener call to the main looper, so the idle below is
        // needed before the reload shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE + "missing.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upGoesToTheLauncher() {
        // The action bar's home item acts as Up. It should start MainActivity by its component and
        // finish this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
