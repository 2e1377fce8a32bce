/*
 * Hosts the Capacitor bridge, registers three plugins and a high-importance alerts notification
 * channel, and installs the custom chrome client together with a WebView client that reports
 * main-frame failures. On create it lays a startup panel over the content view and runs a check on
 * a single-thread executor, testing the network first and then making an HTTP request to the
 * portal. The result is posted back to the main thread no sooner than a minimum display time and
 * is applied only if its generation number is still current. It either fades the panel out or
 * shows an offline or server error with a retry button. Camera permission results go to the chrome
 * client first, and cookies are flushed whenever the activity pauses or stops.
 */
package ru.briteno.lk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    /**
     * Id of the channel registered by createNotificationChannels; notifications must use this same
     * id to land in it.
     */
    public static final String ALERTS_CHANNEL_ID = "briteno_alerts";

    /**
     * Any response status from 200 to 499 from this address counts as the server being reachable.
     */
    private static final String LK_HEALTHCHECK_URL = "https://server.example/portal/";
    /**
     * Used for both the connect and the read timeout, so a stalled server can hold the check
     * roughly 7 s before it is reported unavailable.
     */
    private static final int SERVER_CHECK_TIMEOUT_MS = 3500;
    /**
     * The panel stays up at least this long: a check that finishes in 500 ms is applied after
     * another 1300 ms.
     */
    private static final long MIN_STARTUP_SCREEN_MS = 1800;

    private BriteNoWebChromeClient briteNoWebChromeClient;
    private WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a retry queues behind a running check instead of running beside it;
     * stale results are dropped by generation.
     */
    private final ExecutorService startupExecutor = Executors.newSingleThreadExecutor();

    private View startupStatusPanel;
    private TextView startupStatusTitle;
    private TextView startupStatusMessage;
    private ProgressBar startupProgress;
    private Button startupRetryButton;
    /**
     * Bumped by every check; applyStartupStatus ignores a result carrying an older number.
     */
    private int startupCheckGeneration = 0;
    private long startupCheckStartedAt;
    /**
     * Set whenever the error panel is shown, so the next READY result reloads the page that failed
     * underneath it.
     */
    private boolean startupHadBlockingError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, as the splash screen library requires.
        SplashScreen.installSplashScreen(this);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Plugins are registered before super.onCreate, where BridgeActivity creates the bridge.
        registerPlugin(BriteNoAndroidPushPlugin.class);
        registerPlugin(BriteNoAndroidFilesPlugin.class);
        registerPlugin(BriteNoAndroidUpdatePlugin.class);
        createNotificationChannels();
        super.onCreate(savedInstanceState);
        // The bridge is available only after super.onCreate, so both clients are installed here
        // and replace the defaults.
        if (this.bridge != null) {
            webView = this.bridge.getWebView();
            briteNoWebChromeClient = new BriteNoWebChromeClient(this.bridge);
            webView.setWebChromeClient(briteNoWebChromeClient);
            this.bridge.setWebViewClient(new BriteNoBridgeWebViewClient());
        }
        // Added after the bridge's WebView, so the panel draws on top of the page.
        bindStartupViews();
        startStartupCheck();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // The chrome client claims only its own request code; every other result goes to
        // BridgeActivity.
        if (briteNoWebChromeClient != null
            && briteNoWebChromeClient.handleRequestPermissionsResult(requestCode, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        // Flushed on both pause and stop so cookies set by the page reach storage before the
        // process can be killed.
        flushWebViewCookies();
        super.onPause();
    }

    @Override
    public void onStop() {
        flushWebViewCookies();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops delayed applyStartupStatus calls so they cannot touch views after destruction.
        // shutdownNow interrupts a check still running; applyStartupStatus drops its late result.
        mainHandler.removeCallbacksAndMessages(null);
        startupExecutor.shutdownNow();
        super.onDestroy();
    }

    private void flushWebViewCookies() {
        CookieManager.getInstance().flush();
    }

    private void bindStartupViews() {
        FrameLayout rootContainer = findViewById(android.R.id.content);
        // Without a content container no panel is built, and every later view update is skipped by
        // its null check.
        if (rootContainer == null) return;

        LinearLayout statusLayout = new LinearLayout(this);
        startupStatusPanel = statusLayout;
        statusLayout.setOrientation(LinearLayout.VERTICAL);
        statusLayout.setGravity(Gravity.CENTER);
        statusLayout.setPadding(dp(28), dp(48), dp(28), dp(48));
        statusLayout.setBackgroundResource(R.drawable.startup_status_background);
        // Clickable so that taps on the panel are consumed and do not reach the WebView beneath.
        statusLayout.setClickable(true);
        statusLayout.setFocusable(true);

        ImageView logoImage = new ImageView(this);
        logoImage.setImageResource(R.mipmap.ic_launcher);
        logoImage.setContentDescription(getString(R.string.app_name));
        logoImage.setAdjustViewBounds(true);
        statusLayout.addView(logoImage, new LinearLayout.LayoutParams(dp(132), dp(132)));

        startupStatusTitle = new TextView(this);
        startupStatusTitle.setGravity(Gravity.CENTER);
        startupStatusTitle.setTextColor(Color.WHITE);
        startupStatusTitle.setTextSize(20);
        startupStatusTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(24);
        statusLayout.addView(startupStatusTitle, titleParams);

        startupStatusMessage = new TextView(this);
        startupStatusMessage.setGravity(Gravity.CENTER);
        startupStatusMessage.setTextColor(Color.parseColor("#CBEAFE"));
        startupStatusMessage.setTextSize(16);
        startupStatusMessage.setLineSpacing(dp(3), 1);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(12);
        statusLayout.addView(startupStatusMessage, messageParams);

        startupProgress = new ProgressBar(this);
        startupProgress.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        progressParams.topMargin = dp(28);
        statusLayout.addView(startupProgress, progressParams);

        startupRetryButton = new Button(this);
        startupRetryButton.setText(R.string.startup_retry);
        startupRetryButton.setTextColor(Color.parseColor("#062033"));
        startupRetryButton.setTextSize(15);
        startupRetryButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        startupRetryButton.setAllCaps(false);
        startupRetryButton.setBackgroundColor(Color.parseColor("#38BDF8"));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(52)
        );
        retryParams.topMargin = dp(28);
        statusLayout.addView(startupRetryButton, retryParams);

        rootContainer.addView(startupStatusPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        if (startupRetryButton != null) {
            // Starts a fresh check and reloads the page at once; the panel shows the loading state
            // until the new result arrives.
            startupRetryButton.setOnClickListener((view) -> {
                startStartupCheck();
                if (webView != null) webView.reload();
            });
        }
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density and rounds: 28 dp at density 2.75 gives 77 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void startStartupCheck() {
        // Captured per check so that the posted result can be matched against later retries.
        final int checkGeneration = ++startupCheckGeneration;
        startupCheckStartedAt = System.currentTimeMillis();
        // Runs on the main thread, so the loading state is visible before the work is queued.
        showStartupLoading();
        startupExecutor.execute(() -> {
            StartupStatus startupStatus = checkStartupStatus();
            long elapsed = System.currentTimeMillis() - startupCheckStartedAt;
            // Clamped at zero, so a slow check taking 4000 ms is applied with no extra delay.
            long remaining = Math.max(0, MIN_STARTUP_SCREEN_MS - elapsed);
            // Posting hands the result back to the main thread, where views may be touched.
            mainHandler.postDelayed(() -> applyStartupStatus(startupStatus, checkGeneration), remaining);
        });
    }

    private StartupStatus checkStartupStatus() {
        // Without an internet-capable network the HTTP request is skipped and OFFLINE is reported.
        if (!hasInternetConnection()) return StartupStatus.OFFLINE;
        if (!isLkServerAvailable()) return StartupStatus.SERVER_UNAVAILABLE;
        return StartupStatus.READY;
    }

    private boolean hasInternetConnection() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // This capability means the network claims internet access, not that the access was
        // verified; the server request that follows tests the real reachability.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isLkServerAvailable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(LK_HEALTHCHECK_URL).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(SERVER_CHECK_TIMEOUT_MS);
            connection.setReadTimeout(SERVER_CHECK_TIMEOUT_MS);
            // Redirects within the same protocol are followed, so the final response's status is
            // the one judged.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Cache-Control", "no-cache");
            int statusCode = connection.getResponseCode();
            // A 4xx answer still proves that the server responded: 404 counts as available, while
            // 503, timeouts and other IO failures count as unavailable.
            return statusCode >= 200 && statusCode < 500;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showStartupLoading() {
        // While loading only the panel and the spinner show; the retry button is hidden and
        // disabled, so it cannot queue another check.
        if (startupStatusPanel != null) startupStatusPanel.setVisibility(View.VISIBLE);
        if (startupStatusTitle != null) startupStatusTitle.setVisibility(View.GONE);
        if (startupStatusMessage != null) {
            startupStatusMessage.setText("");
            startupStatusMessage.setVisibility(View.GONE);
        }
        if (startupProgress != null) startupProgress.setVisibility(View.VISIBLE);
        if (startupRetryButton != null) {
            startupRetryButton.setVisibility(View.GONE);
            startupRetryButton.setEnabled(false);
        }
    }

    private void applyStartupStatus(StartupStatus status, int checkGeneration) {
        // Drops results from superseded checks, for example check 1 posting after a retry has
        // started check 2.
        if (checkGeneration != startupCheckGeneration) return;
        // An interrupt does not end a request already under way. Its result, posted after
        // onDestroy, is dropped here on the main thread, so it cannot race with onDestroy.
        if (startupExecutor.isShutdown()) return;

        if (status == StartupStatus.READY) {
            if (startupStatusPanel != null) {
                // The panel is hidden only when the 220 ms fade ends, and its alpha stays 0 until
                // an error sets it back to 1.
                startupStatusPanel.animate()
                    .alpha(0)
                    .setDuration(220)
                    .withEndAction(() -> startupStatusPanel.setVisibility(View.GONE))
                    .start();
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Reloads only after an error, because the page then last loaded while failing; on
                // a clean start the page that is already loading is kept.
                if (startupHadBlockingError) {
                    webView.reload();
                }
            }
            startupHadBlockingError = false;
            return;
        }

        // OFFLINE and SERVER_UNAVAILABLE both show the panel at full opacity with the retry button
        // and no spinner.
        startupHadBlockingError = true;
        if (startupStatusPanel != null) {
            startupStatusPanel.setAlpha(1);
            startupStatusPanel.setVisibility(View.VISIBLE);
        }
        if (startupProgress != null) startupProgress.setVisibility(View.GONE);
        if (startupStatusMessage != null) {
            startupStatusMessage.setText("");
            startupStatusMessage.setVisibility(View.GONE);
        }
        if (startupStatusTitle != null) {
            startupStatusTitle.setVisibility(View.VISIBLE);
        }
        if (startupRetryButton != null) {
            startupRetryButton.setVisibility(View.VISIBLE);
            startupRetryButton.setEnabled(true);
        }
        setStartupUnavailableText(status);
    }

    private void setStartupText(int titleRes, int messageRes) {
        if (startupStatusTitle != null) startupStatusTitle.setText(titleRes);
        if (startupStatusMessage != null) {
            CharSequence message = getText(messageRes);
            startupStatusMessage.setText(message);
            // An empty message resource hides the message view instead of leaving a blank gap.
            startupStatusMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void setStartupUnavailableText(StartupStatus status) {
        // Every status other than OFFLINE, SERVER_UNAVAILABLE included, gets the server texts.
        if (status == StartupStatus.OFFLINE) {
            setStartupText(R.string.startup_offline_title, R.string.startup_offline_message);
        } else {
            setStartupText(R.string.startup_server_title, R.string.startup_server_message);
        }
    }

    /**
     * Called from WebView callbacks for main-frame failures. It has no generation check, so it
     * shows the error even while a check is running; a later READY result then hides the panel and
     * reloads the page.
     */
    private void showBlockingStartupError(StartupStatus status) {
        startupHadBlockingError = true;
        if (startupStatusPanel != null) {
            startupStatusPanel.setAlpha(1);
            startupStatusPanel.setVisibility(View.VISIBLE);
        }
        if (startupProgress != null) startupProgress.setVisibility(View.GONE);
        if (startupStatusMessage != null) {
            startupStatusMessage.setText("");
            startupStatusMessage.setVisibility(View.GONE);
        }
        if (startupStatusTitle != null) {
            startupStatusTitle.setVisibility(View.VISIBLE);
        }
        if (startupRetryButton != null) {
            startupRetryButton.setVisibility(View.VISIBLE);
            startupRetryButton.setEnabled(true);
        }
        setStartupUnavailableText(status);
    }

    private enum StartupStatus {
        READY,
        OFFLINE,
        SERVER_UNAVAILABLE
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        // Creating a channel that already exists keeps the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            ALERTS_CHANNEL_ID,
            getString(R.string.push_channel_alerts),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Технические уведомления от приборов АкваХАБ");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Calls super in each override to keep the bridge's own handling, then shows the blocking
     * panel for main-frame failures.
     */
    private class BriteNoBridgeWebViewClient extends BridgeWebViewClient {
        BriteNoBridgeWebViewClient() {
            super(MainActivity.this.bridge);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed images, scripts and other subresources are ignored; only the top-level page
            // blocks.
            if (request != null && request.isForMainFrame()) {
                showBlockingStartupError(StartupStatus.SERVER_UNAVAILABLE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only a 5xx status on the main frame blocks, matching the health check's 200–499
            // rule; a 404 page is shown as the server sent it.
            if (request != null && request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                showBlockingStartupError(StartupStatus.SERVER_UNAVAILABLE);
            }
        }
    }
}
