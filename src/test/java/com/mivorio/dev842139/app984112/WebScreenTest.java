/*
 * Runs the same checks against both web screens through a parameterized runner. Each screen comes
 * with its name, its class and string ids for its title and content. open() builds the screen,
 * idles the main looper and finds the WebView. Tests then call the screen's WebViewClient and
 * DownloadListener through the shadow, as the WebView would, and read back loaded URLs, started
 * intents, toasts and dialogs. Each test opens a fresh screen, and backWalksHistoryBeforeLeaving
 * opens two.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of both web screens, which are one template, run through each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Extra key for a page path, which the screen resolves inside its asset folder.
     */
    private static final String PAGE = "com.mivorio.dev842139.app984112.NAVIGATION_PAGE";

    /**
     * {0} names each run after its screen.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Website742546", Website742546.class, R.string.Website742546_activity_title, R.string.Website742546_webview_content},
                {"Facebook68714", Facebook68714.class, R.string.Facebook68714_activity_title, R.string.Facebook68714_webview_content}});
    }

    /**
     * The name doubles as the screen's asset folder name, as navigationPageLoadsFromTheAssetFolder
     * shows.
     */
    private final String name;
    private final Class<? extends MivorioActivity> screenClass;
    private final int title;
    private final int content;
    /**
     * Replaced by every open() call, along with webView.
     */
    private MivorioActivity screen;
    private WebView webView;

    public WebScreenTest(String name, Class<? extends MivorioActivity> screenClass, int title, int content) {
        this.name = name;
        this.screenClass = screenClass;
        this.title = title;
        this.content = content;
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume. A null intent opens the
        // screen with no page extra.
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        ShadowLooper.idleMainLooper();
        webView = (WebView) screen.findViewById(R.id.webView1);
    }

    private WebViewClient client() {
        // The client the screen installed on its WebView. Tests call it directly to simulate page
        // events.
        return shadowOf(webView).getWebViewClient();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void opensWithItsTitleAndLoadsItsContent() {
        open(null);
        assertEquals(string(title), screen.getSupportActionBar().getTitle());
        // With no extra, the content string itself is loaded as the URL.
        assertEquals(string(content), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageLoadsFromTheAssetFolder() {
        open(new Intent().putExtra(PAGE, "/help/index.html"));
        assertEquals("file:///android_asset/" + name + "/help/index.html", shadowOf(webView).getLastLoadedUrl());
        if (screenClass == Website742546.class) {
            // Only Website742546 guards its asset folder: a page with ".." is refused.
            open(new Intent().putExtra(PAGE, "/../secret.html"));
            // The refused page falls back to the screen's content URL.
            assertEquals(string(content), shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsTheLastRealPageWithTheSpinner() {
        open(null);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A started page shows the spinner as the refresh item's action view, and a finished page
        // clears it.
        client().onPageStarted(webView, "https://example.org/a", null);
        assertNotNull(refresh.getActionView());
        client().onPageFinished(webView, "https://example.org/a");
        assertNull(refresh.getActionView());

        client().onPageStarted(webView, "about:blank", null);
        webView.loadUrl("about:blank");
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
    }

    private void pressBack() {
        // Sends a full press, key down then key up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        open(null);
        // The shadow's canGoBack decides the outcome. The goBack count stays at 1 after the second
        // press, which finishes the screen instead.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(screen.isFinishing());

        // With the page's renderer gone, the WebView is released and Back leaves the screen.
        open(null);
        // Returning true tells the WebView the screen handled the lost renderer itself.
        assertTrue(client().onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void outsideLinksStartTheirIntentOrShowTheirOwnToast() {
        open(null);
        // Each row holds the link, the expected action, the expected data after the screen
        // rewrites it (the tel number loses its space, the sms link its query), and the name of
        // the string shown when no app handles it.
        String[][] links = {
                {"tel:555 0100", Intent.ACTION_DIAL, "tel:5550100", "dialer_not_available"},
                {"sms:5550100?body=hi", Intent.ACTION_SENDTO, "sms:5550100", "no_app_found_to_open_url"},
                {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org", "no_email_clients_configured"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2", "no_app_found_to_open_map_location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"}};
        for (String[] link : links) {
            assertTrue(link[0], client().shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getData().toString());
        }

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which sends each link down its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            client().shouldOverrideUrlLoading(webView, link[0]);
            // Looks up the string by name, so the table can stay plain strings.
            int id = screen.getResources().getIdentifier(link[3], "string", screen.getPackageName());
            assertEquals(link[0], string(id), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinksOpenTheirScreenOrSayTheyFailed() {
        open(null);
        assertTrue(client().shouldOverrideUrlLoading(webView, "mivorio://Audio542680/page.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getPackageName() + ".Audio542680", started.getComponent().getClassName());
        assertEquals("/page.html", started.getStringExtra(PAGE));

        // An unknown host starts nothing. The link is still consumed, and the toast shows host
        // plus path.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mivorio://nowhere/x"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.failed_to_open_url, "nowhere/x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webAndFileLinksLoadInPlace() {
        open(null);
        // Returning false lets the WebView load these links itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://example.org/"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "file:///android_asset/" + name + "/a.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void downloadsAreHandedToAViewer() {
        open(null);
        // The arguments are URL, user agent, content disposition, MIME type and length. The URL
        // and MIME type are passed on to the viewer intent.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "ua", "", "application/pdf", 10);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a.pdf", started.getDataString());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void failedMainPageOffersRetry() {
        open(null);
        client().onPageStarted(webView, "https://example.org/", null);
        // An error on the page being loaded blanks the view and shows a dialog. Its positive
        // button reloads the failed URL.
        client().onReceivedError(webView, -2, "offline", "https://example.org/");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
    }
}
