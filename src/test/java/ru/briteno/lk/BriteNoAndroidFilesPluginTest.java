/*
 * Drives the BriteNoAndroidFiles plugin through the bridge's JavaScript interface the way a page
 * script does, then checks the plugin's answer, the file cached under pdf/ and the viewer chooser
 * the activity started. call posts a message with a fresh callback id and polls the main looper
 * until the bridge evaluates the matching fromNative answer. assertRejected and assertOpened then
 * read that answer and the started intent. Each assertOpened takes one chooser off the activity's
 * queue of started activities, so the order of calls within a test matters.
 */
package ru.briteno.lk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The portal's pages open PDFs through BriteNoAndroidFiles, as their script calls it. */
@RunWith(RobolectricTestRunner.class)
public class BriteNoAndroidFilesPluginTest {
    /**
     * The smallest byte sequence treated as a valid PDF. assertOpened compares saved files against
     * it byte for byte, and its leading bytes are what let a PDF served as octet-stream through.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private MainActivity activity;
    private WebView webView;
    /**
     * call increments this before each message, so an answer is matched to its own request and
     * leftover answers from earlier calls are skipped.
     */
    private int callbackId;

    @Before
    public void launch() {
        Device.network(false);
        activity = Device.launch().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void openPdfBase64SavesAndOpensOrRejects() throws Exception {
        // "My report.txt" is saved as "My-report.txt.pdf": the space becomes a hyphen and .pdf is
        // appended after the existing extension, as the next line expects.
        JSONObject result = call("openPdfBase64", "base64", Base64.encodeToString(PDF, Base64.NO_WRAP), "filename", "My report.txt");
        assertTrue(result.getJSONObject("data").getBoolean("ok"));
        assertOpened("My-report.txt.pdf");

        // Blank base64 gets the no-data message. "@@@@" is not decodable base64, and for it only
        // the failure is checked, not the message.
        assertRejected("Не переданы данные PDF.", call("openPdfBase64", "base64", " ", "filename", "a"));
        assertFalse(call("openPdfBase64", "base64", "@@@@", "filename", "bad").getBoolean("success"));
        // Data that decodes but does not start like a PDF is rejected, and the next line checks
        // that no file was left in the cache under that name.
        assertRejected("Сервер не вернул PDF-файл.",
            call("openPdfBase64", "base64", Base64.encodeToString("<html>".getBytes(), Base64.NO_WRAP), "filename", "page"));
        assertFalse(new File(activity.getCacheDir(), "pdf/page.pdf").exists());
    }

    @Test
    public void openPdfDownloadsWithCookiesAndOpensOrRejects() throws Exception {
        // The try block stops the server before the empty-URL case, which sends no request.
        try (LocalServer server = LocalServer.http()) {
            String url = server.url("/acts/7.pdf");
            // A cookie set in the WebView's CookieManager for this URL must reach the server, as
            // lastCookie later shows; this is how the download carries the page's session.
            CookieManager.getInstance().setCookie(url, "session=abc");
            server.contentType = "application/pdf";
            server.body = PDF;
            assertTrue(call("openPdf", "url", url, "filename", "act").getJSONObject("data").getBoolean("ok"));
            assertOpened("act.pdf");
            assertTrue(server.lastCookie.contains("session=abc"));

            // Neither the header nor the leading bytes say PDF.
            server.contentType = "text/html";
            // The body starts with neither PDF bytes nor a PDF content type, so the plugin rejects
            // the download and does not leave it in the cache.
            server.body = "<html></html>".getBytes(StandardCharsets.UTF_8);
            assertRejected("Сервер не вернул PDF-файл.", call("openPdf", "url", url, "filename", "page"));
            assertFalse(new File(activity.getCacheDir(), "pdf/page.pdf").exists());

            // The leading bytes admit a PDF served under another type.
            server.contentType = "application/octet-stream";
            server.body = PDF;
            assertTrue(call("openPdf", "url", url, "filename", "octet").getBoolean("success"));

            // For an error status, the error field of the JSON body becomes the rejection message
            // as it stands.
            server.status = 404;
            server.contentType = "application/json";
            server.body = "{\"error\":\"Акт не найден\"}".getBytes(StandardCharsets.UTF_8);
            assertRejected("Акт не найден", call("openPdf", "url", url, "filename", "act"));
            // With no error field in the body, the message falls back to one that names the HTTP
            // status, here 500.
            server.status = 500;
            server.body = "{}".getBytes(StandardCharsets.UTF_8);
            assertRejected("Не удалось сформировать PDF (HTTP 500).", call("openPdf", "url", url, "filename", "act"));
        }
        // An empty URL is rejected before any connection, which is why this case can run after the
        // server is closed.
        assertRejected("Не передан URL PDF.", call("openPdf", "url", "", "filename", "act"));
    }

    @Test
    public void noPdfViewerRejects() throws Exception {
        // With checkActivities(true), Robolectric refuses to start an intent that no activity
        // resolves. The viewer therefore cannot open, and the plugin must answer with the
        // no-viewer message instead of success.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertRejected("На телефоне нет приложения для открытия PDF.",
            call("openPdfBase64", "base64", Base64.encodeToString(PDF, Base64.NO_WRAP), "filename", "act"));
    }

    /** Posts the call as the page's script does and waits for the answer the bridge evaluates. */
    private JSONObject call(String method, String... options) throws Exception {
        // Same shape as a page's bridge message: type, callbackId, pluginId, methodName and
        // options. options holds exactly two key/value pairs, taken from the four varargs in
        // order.
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "BriteNoAndroidFiles")
            .put("methodName", method)
            .put("options", new JSONObject().put(options[0], options[1]).put(options[2], options[3]));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Up to 200 rounds, each sleeping 25 ms of real time for the plugin's worker thread and
        // idling the main looper 100 ms of virtual time. That is about 5 s of real waiting before
        // the AssertionError.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                // The answer's JSON is the text between the first '(' and the last ')' of the
                // evaluated fromNative call.
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                if (answer.getString("callbackId").equals(String.valueOf(callbackId))) return answer;
            }
        }
        throw new AssertionError("no answer to " + method);
    }

    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    /** The saved file is shown through a chooser of PDF viewers with a readable FileProvider URI. */
    private void assertOpened(String filename) throws Exception {
        assertArrayEquals(PDF, Files.readAllBytes(new File(activity.getCacheDir(), "pdf/" + filename).toPath()));
        // getNextStartedActivity removes the intent from the queue, so a second assertOpened looks
        // at the next chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority and the pdf/ path show that the FileProvider exposes the cache's pdf
        // folder under the name pdf.
        assertEquals("content://ru.briteno.lk.fileprovider/pdf/" + filename, view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
