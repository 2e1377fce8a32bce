/*
 * Test helpers that set up the Robolectric device before MainActivity starts and read the startup
 * panel afterwards. Tests call network first, then launch, which resets FileProvider's root cache
 * and installs a WebView package before building and setting up the activity. The panel accessors
 * depend on the child order MainActivity uses, so a change to that order breaks every lookup.
 * awaitStartupCheck mixes real sleeps, which give the check's background thread time, with virtual
 * main-looper time that runs the result it posts.
 */
package ru.briteno.lk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The device's part under Robolectric: its network, an installed WebView and the launcher's start. */
final class Device {
    private Device() {}

    /** No active network when internet is false; otherwise one that has INTERNET. */
    static void network(boolean internet) {
        // The INTERNET capability is attached in both cases; setDefaultNetworkActive alone
        // switches between offline and online.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setDefaultNetworkActive(internet);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static ActivityController<MainActivity> launch() {
        // Each test's device has new data folders; FileProvider would keep the last one's roots.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Gives code that asks for the current WebView package an installed package instead of
        // none.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through create, start, resume and visible, so it is on screen
        // with its panel when launch returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The startup panel: MainActivity adds it last to the content frame. */
    static LinearLayout panel(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The panel must stay the content frame's last child; any view added after it would be
        // returned here instead.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /** Panel children in the order MainActivity adds them: logo, title, message, spinner, Retry. */
    static TextView title(MainActivity activity) {
        // Index 1 because the logo sits at index 0; message, spinner and Retry follow at 2, 3 and
        // 4.
        return (TextView) panel(activity).getChildAt(1);
    }

    static TextView message(MainActivity activity) {
        return (TextView) panel(activity).getChildAt(2);
    }

    static View spinner(MainActivity activity) {
        return panel(activity).getChildAt(3);
    }

    static View retry(MainActivity activity) {
        return panel(activity).getChildAt(4);
    }

    /** Waits for the check's thread, then lets its result (posted 1.8 s on) and the fade-out run. */
    static void awaitStartupCheck(MainActivity activity) throws InterruptedException {
        // Up to 300 rounds of 50 ms real sleep, about 15 s. Each round idles 2000 ms of virtual
        // time, more than the 1.8 s delay, so the round that sees the posted result also runs it
        // and the fade-out.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // A gone panel means the check passed; a gone spinner with the panel still shown means
            // an error panel.
            if (panel(activity).getVisibility() == View.GONE || spinner(activity).getVisibility() == View.GONE) {
                return;
            }
        }
        throw new AssertionError("the startup check did not finish");
    }
}
