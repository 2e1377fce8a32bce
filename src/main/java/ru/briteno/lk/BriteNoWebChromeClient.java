/*
 * Extends the Capacitor bridge's chrome client so that file choosers accepting images offer
 * gallery apps and, when available, a camera, and so that page camera requests go through the
 * Android CAMERA runtime permission. onShowFileChooser stores the page's callback and the photo's
 * FileProvider URI, then launches one chooser through a launcher created in the constructor.
 * handleFileChooserResult answers that callback and clears both fields. onPermissionRequest either
 * grants video capture at once or parks the request until the activity forwards the dialog result
 * to handleRequestPermissionsResult. Choosers without image types and requests without video
 * capture fall through to the base class.
 */
package ru.briteno.lk;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Выбор фото (галерея или камера) и доступ к камере для страниц в WebView. */
public class BriteNoWebChromeClient extends BridgeWebChromeClient {
    /**
     * The activity must forward permission results with this code to
     * handleRequestPermissionsResult; results with any other code are left for the caller.
     */
    public static final int WEB_CAMERA_PERMISSION_REQUEST_CODE = 6201;

    private final Bridge bridge;
    /**
     * Created once in the constructor, so it exists before any chooser opens; every result arrives
     * at handleFileChooserResult.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Page callback awaiting the chooser's result; at most one is kept, and a newer chooser first
     * answers the old one with null.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Content URI the camera app writes into; returned only when the chooser reports RESULT_OK
     * without a data URI.
     */
    private Uri pendingCameraUri;
    /**
     * Page camera request held while the system permission dialog is open.
     */
    private PermissionRequest pendingWebPermissionRequest;

    public BriteNoWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.fileChooserLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleFileChooserResult
        );
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams
    ) {
        // Choosers whose accept list has no image type keep the default behavior.
        if (!acceptsImages(fileChooserParams)) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        // Null tells the earlier page request that it was cancelled, so its callback is not left
        // unanswered.
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = filePathCallback;
        // Reset so that a photo URI from an earlier chooser cannot be returned for this one;
        // createCameraIntent sets it again.
        pendingCameraUri = null;

        Intent galleryIntent = fileChooserParams.createIntent();
        galleryIntent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
        );
        galleryIntent.setType("image/*");
        Intent chooser = Intent.createChooser(galleryIntent, "Выберите фото");

        // Given as an initial intent so that the camera shows beside the gallery apps in the same
        // chooser; if it is null, only the gallery is offered.
        Intent cameraIntent = createCameraIntent();
        if (cameraIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
        }
        try {
            fileChooserLauncher.launch(chooser);
            return true;
        } catch (ActivityNotFoundException ignored) {
            // Nothing was launched, so the stored state is dropped and the base class takes the
            // same callback.
            pendingFileCallback = null;
            pendingCameraUri = null;
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        // A request that includes video capture among other resources is also handled here, but
        // grantVideoCapture grants video capture only.
        if (!requestsVideoCapture(permissionRequest)) {
            super.onPermissionRequest(permissionRequest);
            return;
        }

        AppCompatActivity activity = bridge.getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            grantVideoCapture(permissionRequest);
            return;
        }

        // Kept until the activity forwards the dialog result with
        // WEB_CAMERA_PERMISSION_REQUEST_CODE.
        pendingWebPermissionRequest = permissionRequest;
        ActivityCompat.requestPermissions(
            activity,
            new String[] { Manifest.permission.CAMERA },
            WEB_CAMERA_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Returns true when the code is this class's, telling the activity the result is consumed; an
     * empty grantResults counts as a denial.
     */
    public boolean handleRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != WEB_CAMERA_PERMISSION_REQUEST_CODE) {
            return false;
        }
        PermissionRequest permissionRequest = pendingWebPermissionRequest;
        pendingWebPermissionRequest = null;
        // The code matched but nothing is pending, so the result is consumed without any page
        // answer.
        if (permissionRequest == null) {
            return true;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grantVideoCapture(permissionRequest);
        } else {
            permissionRequest.deny();
        }
        return true;
    }

    private boolean requestsVideoCapture(PermissionRequest permissionRequest) {
        return Arrays.asList(permissionRequest.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    }

    private void grantVideoCapture(PermissionRequest permissionRequest) {
        permissionRequest.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    }

    /**
     * A missing or empty accept list means any file, so images count. Entries are trimmed and
     * lowercased: " Image/JPEG " becomes "image/jpeg" and matches, while ".pdf" does not.
     */
    private boolean acceptsImages(FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }
        return Arrays.stream(acceptTypes)
            .map((value) -> value == null ? "" : value.trim().toLowerCase(Locale.ROOT))
            .anyMatch((value) -> value.isEmpty() || value.equals("*/*") || value.startsWith("image/"));
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No app resolves image capture, so null is returned and only the gallery is offered.
        if (cameraIntent.resolveActivity(bridge.getActivity().getPackageManager()) == null) {
            return null;
        }
        Uri imageUri;
        try {
            imageUri = createImageFileUri();
            // Stored as a side effect; handleFileChooserResult falls back to it when the camera
            // returns no data.
            pendingCameraUri = imageUri;
        } catch (IOException ignored) {
            pendingCameraUri = null;
            return null;
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Lets the camera app write the photo to the FileProvider URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }

    /**
     * Looks for results in this order: multi-select ClipData, then a single data URI, then the
     * camera file. A camera returning RESULT_OK with null data yields pendingCameraUri. Any other
     * result code leaves null, which the page receives as a cancel.
     */
    private void handleFileChooserResult(ActivityResult result) {
        ValueCallback<Uri[]> callback = pendingFileCallback;
        if (callback == null) {
            return;
        }
        Intent data = result.getData();
        Uri[] uris = null;
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                uris = new Uri[] { data.getData() };
            } else if (pendingCameraUri != null) {
                uris = new Uri[] { pendingCameraUri };
            }
        }
        // Cleared before the callback runs, so a chooser opened from inside the callback starts
        // from empty state.
        pendingFileCallback = null;
        pendingCameraUri = null;
        callback.onReceiveValue(uris);
    }

    /**
     * The name has a per-second stamp plus the random suffix from createTempFile, so two photos
     * taken in the same second still get distinct files. The authority must match a FileProvider
     * declared for this package, or getUriForFile throws.
     */
    private Uri createImageFileUri() throws IOException {
        Activity activity = bridge.getActivity();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File imagesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile("BRITENO_" + stamp + "_", ".jpg", imagesDir);
        return FileProvider.getUriForFile(activity, bridge.getContext().getPackageName() + ".fileprovider", imageFile);
    }
}
