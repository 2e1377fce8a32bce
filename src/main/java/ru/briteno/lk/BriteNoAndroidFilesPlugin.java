/*
 * Opens a PDF from the web app in an external viewer, given either a URL to download or base64
 * data, through two Capacitor plugin calls. Each call checks its input and sanitizes the filename
 * on the calling thread, then a background thread writes the bytes into a "pdf" folder in the app
 * cache and checks that they look like a PDF. openCachedPdf then switches to the UI thread, shares
 * the file through a FileProvider URI and starts a chooser. Each path ends the call with resolve
 * or reject, and when writing throws, the partly written file is deleted.
 */
package ru.briteno.lk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The name in this annotation is how the JavaScript side finds the plugin, and each PluginMethod
 * below becomes one of its callable functions.
 */
@CapacitorPlugin(name = "BriteNoAndroidFiles")
public class BriteNoAndroidFilesPlugin extends Plugin {
    @PluginMethod
    public void openPdf(PluginCall call) {
        // A missing url comes back as an empty string, so trim never sees null and the empty check
        // below rejects it.
        String url = call.getString("url", "").trim();
        String filename = sanitizeFilename(call.getString("filename", "briteno.pdf"));

        if (url.isEmpty()) {
            call.reject("Не передан URL PDF.");
            return;
        }

        // Network I/O is not allowed on Android's main thread, so the work runs on its own thread
        // and the call stays pending until the worker resolves or rejects it.
        new Thread(() -> downloadAndOpenPdf(call, url, filename)).start();
    }

    @PluginMethod
    public void openPdfBase64(PluginCall call) {
        String base64 = call.getString("base64", "").trim();
        String filename = sanitizeFilename(call.getString("filename", "briteno.pdf"));

        if (base64.isEmpty()) {
            call.reject("Не переданы данные PDF.");
            return;
        }

        new Thread(() -> saveBase64AndOpenPdf(call, base64, filename)).start();
    }

    private void saveBase64AndOpenPdf(PluginCall call, String base64, String filename) {
        File outputFile = null;

        try {
            // DEFAULT accepts line breaks in the input, and malformed base64 throws
            // IllegalArgumentException, which the catch below turns into a rejection.
            byte[] pdfBytes = Base64.decode(base64, Base64.DEFAULT);
            // No content type exists for inline data, so the "%PDF" signature is the only check.
            if (!looksLikePdf(pdfBytes)) {
                call.reject("Сервер не вернул PDF-файл.");
                return;
            }

            File cacheDirectory = new File(getContext().getCacheDir(), "pdf");
            // mkdirs returns false when the folder already exists, so the exists check comes first
            // to keep that case from counting as a failure.
            if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
                call.reject("Не удалось подготовить папку для PDF.");
                return;
            }

            outputFile = new File(cacheDirectory, filename);
            // Passing false overwrites, so a second request with the same filename replaces the
            // earlier file.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                outputStream.write(pdfBytes);
            }

            openCachedPdf(call, outputFile);
        } catch (Exception error) {
            if (outputFile != null) {
                outputFile.delete();
            }
            call.reject(
                error.getMessage() != null ? error.getMessage() : "Не удалось открыть PDF.",
                error
            );
        }
    }

    private void downloadAndOpenPdf(PluginCall call, String url, String filename) {
        HttpURLConnection connection = null;
        File outputFile = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 45 s of silence allowed between
            // reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setRequestProperty("Accept", "application/pdf");

            // The WebView's cookies for this URL are sent along so the server sees the same
            // session as the web page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.trim().isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }

            // Reading the status code sends the request; any non-2xx status is rejected with a
            // message taken from the error body.
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                call.reject(readErrorMessage(connection, statusCode));
                return;
            }

            File cacheDirectory = new File(getContext().getCacheDir(), "pdf");
            if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
                call.reject("Не удалось подготовить папку для PDF.");
                return;
            }

            outputFile = new File(cacheDirectory, filename);
            String contentType = connection.getContentType();
            // Any content type containing "pdf" passes, for example "application/pdf;
            // charset=binary".
            boolean contentTypeLooksLikePdf =
                contentType != null && contentType.toLowerCase().contains("pdf");

            try (
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                FileOutputStream outputStream = new FileOutputStream(outputFile, false)
            ) {
                byte[] firstBytes = new byte[4];
                // A single read may return fewer than 4 bytes, and then only the content type can
                // accept the response.
                int firstBytesLength = inputStream.read(firstBytes);
                if (firstBytesLength > 0) {
                    // These bytes are already consumed from the stream, so they are written before
                    // validation to keep the file complete.
                    outputStream.write(firstBytes, 0, firstBytesLength);
                }

                boolean signatureLooksLikePdf =
                    firstBytesLength == 4 &&
                    firstBytes[0] == '%' &&
                    firstBytes[1] == 'P' &&
                    firstBytes[2] == 'D' &&
                    firstBytes[3] == 'F';

                // Either signal is enough; rejection needs both to fail, for example a text/html
                // body starting with "<htm".
                if (!contentTypeLooksLikePdf && !signatureLooksLikePdf) {
                    outputFile.delete();
                    call.reject("Сервер не вернул PDF-файл.");
                    return;
                }

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            // This runs after the streams are closed, so the file is fully flushed before a viewer
            // reads it.
            openCachedPdf(call, outputFile);
        } catch (Exception error) {
            if (outputFile != null) {
                outputFile.delete();
            }
            call.reject(
                error.getMessage() != null ? error.getMessage() : "Не удалось открыть PDF.",
                error
            );
        } finally {
            // The finally block disconnects on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openCachedPdf(PluginCall call, File outputFile) {
        getActivity().runOnUiThread(() -> {
            try {
                // The authority must match a FileProvider declared as package name plus
                // ".fileprovider", and the file must sit in a path it exposes, otherwise
                // getUriForFile throws and the generic catch rejects.
                Uri fileUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    outputFile
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/pdf");
                // The viewer gets read access to the content URI only through this flag.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The call resolves as soon as the chooser starts, not when the user picks or
                // closes a viewer.
                Intent chooser = Intent.createChooser(intent, "Открыть PDF");
                getActivity().startActivity(chooser);

                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            } catch (ActivityNotFoundException error) {
                call.reject("На телефоне нет приложения для открытия PDF.", error);
            } catch (Exception error) {
                call.reject(
                    error.getMessage() != null ? error.getMessage() : "Не удалось открыть PDF.",
                    error
                );
            }
        });
    }

    /**
     * Null or blank becomes the default name, each run of other characters becomes one "-", and
     * ".pdf" is added unless already present in any case; for example "my report/v2.PDF" becomes
     * "my-report-v2.PDF", and slashes never survive, so the name stays a single path segment.
     */
    private String sanitizeFilename(String filename) {
        String safe = filename == null ? "" : filename.trim();
        if (safe.isEmpty()) {
            safe = "briteno.pdf";
        }

        safe = safe.replaceAll("[^A-Za-z0-9._-]+", "-");
        if (!safe.toLowerCase().endsWith(".pdf")) {
            safe += ".pdf";
        }

        return safe;
    }

    private boolean looksLikePdf(byte[] bytes) {
        return bytes != null &&
            bytes.length >= 4 &&
            bytes[0] == '%' &&
            bytes[1] == 'P' &&
            bytes[2] == 'D' &&
            bytes[3] == 'F';
    }

    private String readErrorMessage(HttpURLConnection connection, int statusCode) {
        String fallback = "Не удалось сформировать PDF (HTTP " + statusCode + ").";

        try (InputStream errorStream = connection.getErrorStream()) {
            if (errorStream == null) {
                return fallback;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            int totalRead = 0;
            // The limit is checked before each read, so reading stops once at least 4096 bytes are
            // collected.
            while ((bytesRead = errorStream.read(buffer)) != -1 && totalRead < 4096) {
                output.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }

            // Pull the string value of an "error" field out of the response body
            String body = output.toString("UTF-8").trim();
            // For a body like {"error":"Not found"}, the colon after the key is found, then the
            // next two quotes, giving "Not found".
            int errorKey = body.indexOf("\"error\"");
            if (errorKey >= 0) {
                int colon = body.indexOf(":", errorKey + "\"error\"".length());
                int firstQuote = colon >= 0 ? body.indexOf("\"", colon) : -1;
                int secondQuote = firstQuote >= 0 ? body.indexOf("\"", firstQuote + 1) : -1;
                // Without a closing quote, the method falls through to the fallback with the
                // status code.
                if (firstQuote >= 0 && secondQuote > firstQuote) {
                    return body.substring(firstQuote + 1, secondQuote);
                }
            }
        } catch (Exception ignored) {
            // Fall back to the generic message below
        }

        return fallback;
    }
}
