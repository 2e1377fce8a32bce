package ru.briteno.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The start, the startup check, Retry, main-page failures and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the WebView loads at start; request() also reports it for every fake request.
     */
    private static final String PORTAL = "https://server.example/portal/";
    private LocalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = LocalServer.portal();
        // Each test starts online; a test that needs the offline case switches the network off
        // before launching.
        Device.network(true);
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    @Test
    public void startLoadsPortalWithPluginsChannelClientsAndPanel() {
        MainActivity activity = Device.launch().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        for (String plugin : new String[] { "BriteNoAndroidFiles", "BriteNoAndroidPush", "BriteNoAndroidUpdate" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MainActivity.ALERTS_CHANNEL_ID);
        assertEquals(activity.getString(R.string.push_channel_alerts), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof BriteNoWebChromeClient);
        // The WebViewClient is a class nested in MainActivity, so it is identified through
        // getEnclosingClass rather than by a type.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        // The panel shows the spinner alone while the check runs.
        assertEquals(View.VISIBLE, Device.panel(activity).getVisibility());
        assertEquals(View.VISIBLE, Device.spinner(activity).getVisibility());
        assertEquals(View.GONE, Device.title(activity).getVisibility());
    }

    @Test
    public void startupCheckTellsOfflineFromServerDownFromReachable() throws Exception {
        // With no active network the offline title shows even though the portal is running and
        // answering 200.
        Device.network(false);
        assertBlocked(checked(), R.string.startup_offline_title);

        Device.network(true);
        // A 503 from a reachable portal gives the server title instead of the offline one.
        portal.status = 503;
        assertBlocked(checked(), R.string.startup_server_title);

        // Any answer below 500 means the portal is up.
        portal.status = 404;
        // With 404 the activity ends ready: the panel is gone and the WebView shown.
        MainActivity activity = checked();
        assertEquals(View.GONE, Device.panel(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.getBridge().getWebView().getVisibility());
    }

    @Test
    public void retryChecksAgainAndReloads() throws Exception {
        portal.status = 503;
        MainActivity activity = checked();
        WebView webView = activity.getBridge().getWebView();
        // The reload count before Retry; the later checks count reloads relative to it.
        int reloads = shadowOf(webView).getReloadInvocations();

        portal.status = 200;
        // The click takes effect at once, before the check finishes: spinner back, Retry hidden
        // and disabled, and one reload already made.
        Device.retry(activity).performClick();
        assertEquals(View.VISIBLE, Device.spinner(activity).getVisibility());
        assertEquals(View.GONE, Device.retry(activity).getVisibility());
        assertFalse(Device.retry(activity).isEnabled());
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // Ready after an error: the page is reloaded once more.
        Device.awaitStartupCheck(activity);
        // When the check passes after an error panel, a second reload follows, making two since
        // the click.
        assertEquals(View.GONE, Device.panel(activity).getVisibility());
        assertEquals(reloads + 2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void onlyMainFrameFailuresBlockThePage() throws Exception {
        MainActivity activity = checked();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };

        // A main-frame 404 and subframe failures of either kind leave the panel gone.
        client.onReceivedHttpError(webView, request(true), response(404));
        client.onReceivedError(webView, request(false), error);
        client.onReceivedHttpError(webView, request(false), response(500));
        assertEquals(View.GONE, Device.panel(activity).getVisibility());

        // A main-frame 502 is at or above 500, so it brings back the error panel with the server
        // title.
        client.onReceivedHttpError(webView, request(true), response(502));
        assertBlocked(activity, R.string.startup_server_title);

        Device.retry(activity).performClick();
        Device.awaitStartupCheck(activity);
        assertEquals(View.GONE, Device.panel(activity).getVisibility());
        // A main-frame network error also shows the server title, not the offline one, while the
        // network is reported up.
        client.onReceivedError(webView, request(true), error);
        assertBlocked(activity, R.string.startup_server_title);
    }

    @Test
    public void destroyDuringCheckDropsItsResult() throws Exception {
        // The portal answers only after the activity is gone.
        portal.delayMs = 1500;
        // The 1500 ms delay holds the portal's reply until after the activity is destroyed.
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity activity = controller.get();
        controller.pause().stop().destroy();

        // The 2500 ms real sleep outlasts the server's delay, and the 3 s of virtual time covers
        // the 1.8 s posted result. An unchanged spinner panel therefore shows the result was
        // dropped.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, Device.panel(activity).getVisibility());
        assertEquals(View.VISIBLE, Device.spinner(activity).getVisibility());
    }

    private static MainActivity checked() throws InterruptedException {
        MainActivity activity = Device.launch().get();
        Device.awaitStartupCheck(activity);
        return activity;
    }

    /** The error panel: a title with its message, Retry usable, no spinner. */
    private static void assertBlocked(MainActivity activity, int titleRes) {
        // Only the offline title pairs with the offline message; every other title expects the
        // server message.
        int messageRes = titleRes == R.string.startup_offline_title
            ? R.string.startup_offline_message
            : R.string.startup_server_message;
        assertEquals(View.VISIBLE, Device.panel(activity).getVisibility());
        assertEquals(activity.getString(titleRes), Device.title(activity).getText().toString());
        TextView message = Device.message(activity);
        assertEquals(activity.getString(messageRes), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, Device.spinner(activity).getVisibility());
        assertEquals(View.VISIBLE, Device.retry(activity).getVisibility());
        assertTrue(Device.retry(activity).isEnabled());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only getUrl and isForMainFrame vary in meaning here; the other methods return fixed
        // values of a plain GET.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(PORTAL);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceResponse response(int status) {
        // A response with the given status, reason "Status", and no headers or body.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }
}
