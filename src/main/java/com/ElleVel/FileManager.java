/*
 * Collects storage root paths for an Android app hosted by Unity. GetMemoryPath first asks
 * GetExtendedMemoryPathToList, which on API 19 and above derives one root per storage volume from
 * the app's Music files directories. On older versions that call returns null, and the result is
 * built instead from the primary external storage directory plus the first removable volume found
 * by reflection on StorageManager. The Unity activity is looked up by reflection on first use and
 * cached in static fields for later calls.
 */
package com.ElleVel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileManager
{
    private static Activity UnityActivity;
    private static Context UnityContext;

    /**
     * If the Unity class or field is missing, the exception is swallowed and null is returned; the
     * cache stays empty, so the lookup is retried on the next call.
     */
    private static Activity GetUnityActivity() {
        if (UnityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field activity = classtype.getDeclaredField("currentActivity");
                // The field is static, so the argument to get is ignored; the same object fills
                // both cached fields.
                UnityContext = UnityActivity = (Activity)activity.get(classtype);
            }
            catch (IllegalAccessException | NoSuchFieldException | ClassNotFoundException ignored) {
            }
        }
        return UnityActivity;
    }

    public static List<String> GetMemoryPath() {
        List<String> path = new ArrayList<>();

        List<String> extendedDirs = GetExtendedMemoryPathToList();
        if (extendedDirs == null) {
            // The fallback fills the local list that was created above, so the primary storage
            // path always comes first.
            extendedDirs = path;
            extendedDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());

            String removablePath = GetExtendedMemoryPath();

            if (removablePath != null) {
                extendedDirs.add(removablePath);
            }
        }
        return extendedDirs;
    }

    private static List<String> GetExtendedMemoryPathToList()
    {
        // App-specific suffix stripped from each external files dir to get the storage root
        String endPath = File.separator + "Android/data/" + GetUnityActivity().getPackageName() + File.separator + "files" + File.separator + Environment.DIRECTORY_MUSIC;
        List<String> extPathes = new ArrayList<>();

        // getExternalFilesDirs exists only from KITKAT; returning null below is what tells
        // GetMemoryPath to use the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = GetUnityActivity().getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            for (File path : dirs) {
                // Example: /storage/emulated/0/Android/data/pkg/files/Music becomes
                // /storage/emulated/0, giving one root per storage volume. A volume that is not
                // available now comes as null and is skipped.
                if (path != null)
                    extPathes.add(String.valueOf(path).replace(endPath, ""));

            }
        }
        else
            return null;

        return extPathes;
    }

    /**
     * 外部記憶媒體路徑
     */
    private static String GetExtendedMemoryPath()
    {
        //得到StorageManager
        StorageManager storageManager = (StorageManager) GetUnityActivity().getSystemService(Activity.STORAGE_SERVICE);

        try
        {
            //得到StorageVolume類
            Class<?> volumesClass = Class.forName("android.os.storage.StorageVolume");
            //獲得相應的方法，getVolumeList為得到StorageVolume數組以及getPath為勒class其中兩個方法
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = volumesClass.getMethod("getPath");
            Method isRemovable = volumesClass.getMethod("isRemovable");
            //執行getVolumeList方法, 所以getVolumeList為方法物件
            Object result = getVolumeList.invoke(storageManager);

            // getVolumeList returns an array typed as Object, so java.lang.reflect.Array is used
            // to walk it.
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++)
            {
                Object storageVolumeElement = Array.get(result, i);
                //得到路徑以及其它屬性
                String path = (String) getPath.invoke(storageVolumeElement);
                // The Boolean result is unboxed here.
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                //返回具有移除屬性路徑
                if (removable)
                {
                    // Only the first removable volume is reported, even when several exist.
                    return path;
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
        {
        }
        // Reached when no volume is removable or any reflective step throws; GetMemoryPath then
        // adds nothing more.
        return null;
    }
}
