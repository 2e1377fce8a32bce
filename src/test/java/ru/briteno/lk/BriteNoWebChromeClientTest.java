/*
 * Exercises the WebChromeClient that MainActivity installs on the bridge's WebView, calling its
 * callbacks directly as WebView would. The file-chooser tests may register a fake camera app, open
 * choosers and feed results back through receiveResult. Every value given to the page's callback
 * goes into answers in call order, so an index such as answers.get(3) counts all callbacks so far
 * in the test. The permission test grants or denies CAMERA on the shadow application and calls
 * onRequestPermissionsResult by hand, to see which requests the client answers itself. params and
 * Page are minimal versions of the WebView types the client reads.
 */
package ru.briteno.lk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A page's file input gets photos, and a page gets the camera, through the client MainActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class BriteNoWebChromeClientTest {
    /**
     * Two content URIs returned together as a gallery's multiple pick; the answer must keep their
     * order.
     */
    private static final Uri PICK_A = Uri.parse("content://media/external/images/1");
    private static final Uri PICK_B = Uri.parse("content://media/external/images/2");
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient client;
    /**
     * Each callback invocation appends its array, null included, so the list size counts answers
     * and an index tells which chooser was answered.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launch() {
        Device.network(false);
        activity = Device.launch().get();
        webView = activity.getBridge().getWebView();
        // The client MainActivity set on the WebView, read back from the shadow.
        client = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void photoChooserAnswersPicksPhotoOrCancel() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering a handler for ACTION_IMAGE_CAPTURE is what makes the client add a camera
        // option. Without it the chooser carries no initial intents, as the second test shows.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        assertTrue(client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png")));
        // peek leaves the intent queued, so answer can take it afterwards.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", gallery.getType());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent cameraIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        Uri photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("ru.briteno.lk.fileprovider", photo.getAuthority());
        // The camera's output file already exists in the app's external Pictures folder before any
        // photo is taken: the client creates it up front and hands out its FileProvider URI.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).exists());
        Intent picks = new Intent();
        // A multiple pick arrives as ClipData with one item per URI, and the answer lists them in
        // item order.
        ClipData clip = ClipData.newRawUri("", PICK_A);
        clip.addItem(new ClipData.Item(PICK_B));
        picks.setClipData(clip);
        answer(Activity.RESULT_OK, picks);
        assertArrayEquals(new Uri[] { PICK_A, PICK_B }, answers.get(0));

        // No accept types means any file, images included.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN));
        // A default of true in getBooleanExtra makes this pass only if the extra is present and
        // false, so MODE_OPEN must set it explicitly.
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult().intent
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick comes back in getData and is answered as a one-element array.
        answer(Activity.RESULT_OK, new Intent().setData(PICK_A));
        assertArrayEquals(new Uri[] { PICK_A }, answers.get(1));

        // A camera app given EXTRA_OUTPUT returns no data: the answer is its file.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN, "image/*"));
        // The camera intent is the first initial intent; its EXTRA_OUTPUT URI is what the answer
        // must hold when the result carries no data.
        Intent photoIntent = shadowOf(activity).peekNextStartedActivityForResult().intent
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        answer(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photoIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class) }, answers.get(2));

        // A second chooser cancels the first, unanswered one; a cancel answers null.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN, "image/*"));
        // The second call answers the first chooser's callback with null at index 3 before opening
        // its own chooser, so four answers exist and both intents are queued.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN, "image/*"));
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
        // Drops the first chooser's intent from the queue, so the next answer goes to the second
        // chooser.
        shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED answers null, becoming the fifth entry.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(5, answers.size());
        assertNull(answers.get(4));
    }

    @Test
    public void withoutCameraGalleryAloneAndOtherFilesToDefaultChooser() {
        // No camera app is registered here, so an image type still gets a chooser, but one with no
        // EXTRA_INITIAL_INTENTS at all.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN, "image/jpeg"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        // A non-image type skips the gallery chooser; the started intent matches what
        // params.createIntent builds, GET_CONTENT with the first accept type.
        client.onShowFileChooser(webView, answers::add, params(FileChooserParams.MODE_OPEN, "application/pdf"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
    }

    @Test
    public void cameraForPageIsGrantedAskedOrLeftToCapacitor() throws Exception {
        // Android denies at once a permission that the manifest does not declare.
        assertTrue(List.of(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.CAMERA));
        // With CAMERA granted, a request for video and audio is answered at once with video alone;
        // audio is left out of the grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(page);
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, page.granted);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With CAMERA denied, the client asks the activity for CAMERA under its own request code
        // and leaves the page waiting.
        page = new Page(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(page);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BriteNoWebChromeClient.WEB_CAMERA_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        // Another code is the plugins' answer, not the page's.
        activity.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // The result for code 1234 passed to the activity does not reach the page, which stays
        // unanswered until its own code arrives.
        assertFalse(page.answered());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, page.granted);

        // Both a denial and an empty results array, the form Android uses for a cancelled request,
        // make the client deny the page.
        for (int[] results : new int[][] { { PackageManager.PERMISSION_DENIED }, {} }) {
            page = new Page(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            client.onPermissionRequest(page);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            assertTrue(page.denied);
        }

        // Audio alone goes through Capacitor's own permission flow.
        page = new Page(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Only checks that RECORD_AUDIO was among the permissions last requested from the
        // activity.
        client.onPermissionRequest(page);
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.RECORD_AUDIO));
    }

    /**
     * Delivers a result to the oldest started-for-result intent still queued, removing that intent
     * from the queue.
     */
    private void answer(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    private static FileChooserParams params(int mode, String... acceptTypes) {
        return new FileChooserParams() {
            @Override
            public int getMode() {
                return mode;
            }

            @Override
            public String[] getAcceptTypes() {
                return acceptTypes;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(acceptTypes.length > 0 ? acceptTypes[0] : "*/*");
            }
        };
    }

    /** A page's request for device resources, as WebView hands it over. */
    private static final class Page extends PermissionRequest {
        /**
         * Returned as given, so the client sees exactly the resources a test passes in.
         */
        private final String[] resources;
        /**
         * Holds the array passed to grant and stays null until grant is called; answered() checks
         * this and denied.
         */
        String[] granted;
        boolean denied;

        Page(String... resources) {
            this.resources = resources;
        }

        boolean answered() {
            return granted != null || denied;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://server.example");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
