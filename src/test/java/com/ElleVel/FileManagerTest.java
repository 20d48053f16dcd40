/*
 * Checks that FileManager.GetMemoryPath, given no arguments, works from the activity in
 * UnityPlayer.currentActivity and returns one root per volume. The activity's getExternalFilesDirs
 * gives a primary and a removable volume.
 */
package com.ElleVel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /** Gives the app-specific dirs of two volumes, as a device does. */
    public static class DeviceActivity extends Activity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            String tail = "/Android/data/" + getPackageName() + "/files/" + type;
            return new File[]{new File("/storage/emulated/0" + tail), new File("/storage/1A2B-3C4D" + tail)};
        }
    }

    @Test
    public void memoryPathsAreTheRootsOfEachVolume() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(DeviceActivity.class).setup().get();

        // The order of the volumes is kept. The "/Android/data/<package>/files/<type>" tail is
        // dropped from each, leaving "/storage/emulated/0" and "/storage/1A2B-3C4D".
        assertEquals(Arrays.asList("/storage/emulated/0", "/storage/1A2B-3C4D"), FileManager.GetMemoryPath());
    }
}
