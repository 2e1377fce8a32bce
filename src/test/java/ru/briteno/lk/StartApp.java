/*
 * Launches MainActivity with the network up and, once the startup check settles, prints either
 * that the panel is gone or the panel's title, message and Retry state, and then the URL the
 * WebView loaded. No LocalServer is started here, so what it reports depends on whatever answers
 * the portal's address when it runs.
 */
package ru.briteno.lk;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does, with Robolectric as the device, and prints what the screen
 * shows. Not a test (surefire's patterns leave it out): run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        Device.network(true);
        MainActivity activity = Device.launch().get();
        Device.awaitStartupCheck(activity);
        System.out.println();
        // A gone panel means the check passed and the portal is on screen; otherwise the error
        // panel's texts are printed.
        if (Device.panel(activity).getVisibility() == View.GONE) {
            System.out.println("Startup panel: gone, the portal is shown");
        } else {
            System.out.println("Startup panel: " + Device.title(activity).getText());
            System.out.println("  " + Device.message(activity).getText());
            System.out.println("  Retry: " + (Device.retry(activity).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        // Printed in both cases, since the WebView loads the portal URL whatever the check
        // decides.
        System.out.println("WebView loads: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println();
    }
}
