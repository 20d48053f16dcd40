/*
 * Tests the camera plug-in under Robolectric. Each test starts a capture through CameraPlugin,
 * then imitates the camera app coming back: it writes bytes to the intent's output Uri and pauses
 * and resumes the activity. It then checks the events the callback recorded. Every callback event
 * appends one string to results, so checking its size shows how many times a result was reported.
 */
package com.zenbevio.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {

    /**
     * Holds one entry per callback event, in order: "success <path>", "cancel" or "error
     * <message>".
     */
    private final List<String> results = new ArrayList<>();
    private final ICameraCallback callback = new ICameraCallback() {
        @Override
        public void onSuccess(String filePath) {
            results.add("success " + filePath);
        }

        @Override
        public void onCancel() {
            results.add("cancel");
        }

        @Override
        public void onError(String error) {
            results.add("error " + error);
        }
    };
    private ActivityController<Activity> controller;
    private CameraPlugin camera;

    @Before
    public void setUp() {
        // Both cache what belongs to the activity of an earlier test.
        ReflectionHelpers.setStaticField(CameraPlugin.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        CameraPlugin.init(controller.get());
        camera = CameraPlugin.getInstance(controller.get());
    }

    /**
     * Takes the intent the plug-in last started and writes written to that intent's EXTRA_OUTPUT
     * Uri, writing nothing when written is null. It then pauses and resumes the activity so the
     * plug-in sees the return, and gives back the intent for checks on its action and extras.
     */
    private Intent returnFromCamera(byte[] written) throws Exception {
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        if (written != null) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = controller.get().getContentResolver().openOutputStream(output)) {
                out.write(written);
            }
        }
        // Pausing and then resuming is how these tests make the activity come back from the camera
        // app.
        controller.pause().resume();
        return intent;
    }

    @Test
    public void photoTakenGivesItsPathOnce() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        camera.takePhoto(callback);
        Intent intent = returnFromCamera(photo);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, intent.getFlags());
        assertEquals(1, results.size());
        String path = results.get(0).substring("success ".length());
        // The file name must be IMG_, eight digits, an underscore, six digits, an underscore, a
        // number and .jpg.
        assertTrue(path.matches(".*/IMG_\\d{8}_\\d{6}_\\d+\\.jpg"));
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(path)));

        // A later pause and resume must not report the same photo a second time.
        controller.pause().resume();
        assertEquals(1, results.size());
    }

    @Test
    public void failedLaunchIsNotReportedAgainAsCancel() {
        // With this set, startActivity throws when no activity resolves the intent, so both
        // launches fail.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        camera.takePhoto(callback);
        controller.pause().resume();
        camera.recordVideo(callback);
        // The resumes after the failed launches must add no cancel, so results holds exactly two
        // errors.
        controller.pause().resume();

        assertEquals(2, results.size());
        assertTrue(results.get(0).startsWith("error ") && results.get(1).startsWith("error "));
    }

    @Test
    public void recreatedActivityTakesThePhoto() throws Exception {
        // The first activity is destroyed and init is not called again, so getInstance with the
        // new activity must launch and report from it.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Activity.class).setup();
        CameraPlugin.getInstance(controller.get()).takePhoto(callback);
        returnFromCamera(new byte[]{1});

        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("success "));
    }

    @Test
    public void videoNotRecordedIsCancelled() throws Exception {
        camera.recordVideo(callback);
        // With nothing written to the output, the plug-in must report a cancel and nothing else.
        Intent intent = returnFromCamera(null);

        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.getAction());
        // Under MediaStore, a video quality of 0 means low quality.
        assertEquals(0, intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(List.of("cancel"), results);
    }
}
