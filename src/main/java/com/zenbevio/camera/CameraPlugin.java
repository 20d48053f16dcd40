/*
 * Launches the system camera app to capture a photo or video into app-private storage, shares the
 * target file through a FileProvider content URI, and reports the outcome to an ICameraCallback.
 * One shared instance is bound to the host activity and listens to activity lifecycle events.
 * takePhoto and recordVideo store a pending callback and output file, then start the capture
 * activity. When the host activity next resumes with a callback pending, a non-empty file counts
 * as success and anything else as a cancel. Only one request is tracked at a time, so starting
 * another before that resume replaces the earlier callback and file.
 */
package com.zenbevio.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraPlugin {
    private static final String TAG = "CameraPlugin";
    private static CameraPlugin instance;
    private final Activity unityActivity;
    private final Context context;
    private final String authority;
    
    /**
     * Pending request state, set by takePhoto or recordVideo and consumed on the next resume of
     * unityActivity; a null callback means nothing is pending.
     */
    private ICameraCallback currentCallback;
    private File outputFile;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == unityActivity && currentCallback != null) {
                Log.d(TAG, "Activity恢复，检查结果");
                
                // The capture is started with startActivity, so no result code comes back and
                // success is read from the file itself: createTempFile leaves an empty file, and a
                // length above zero means the camera app wrote into it.
                if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                    currentCallback.onSuccess(outputFile.getAbsolutePath());
                } else {
                    currentCallback.onCancel();
                }

                // Cleared so that later resumes of the same activity do not report this request
                // again.
                currentCallback = null;
                outputFile = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Unregisters when the Unity activity is destroyed, and drops the singleton so that
            // the next getInstance binds the recreated activity.
            if (activity == unityActivity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                instance = null;
            }
        }
    };

    private CameraPlugin(Activity activity) {
        this.unityActivity = activity;
        this.context = activity.getApplicationContext();
        // Must name a FileProvider whose paths cover getFilesDir; otherwise getUriForFile throws
        // and the request ends in onError through the catch block.
        this.authority = context.getPackageName() + ".fileprovider";
        // Registered on the application, so events arrive for every activity and each handler
        // filters on unityActivity.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * The first activity passed is kept until it is destroyed, and later arguments are ignored.
     */
    public static CameraPlugin getInstance(Activity activity) {
        if (instance == null) {
            synchronized (CameraPlugin.class) {
                if (instance == null) {
                    instance = new CameraPlugin(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Creating the instance early registers the lifecycle callbacks before any capture request is
     * made.
     */
    public static void init(Activity activity) {
        getInstance(activity);
        Log.d(TAG, "CameraPlugin initialized with ActivityLifecycleCallbacks");
    }

    public void takePhoto(ICameraCallback callback) {
        try {
            // Stored before launching because the result is only delivered later from
            // onActivityResumed.
            currentCallback = callback;
            outputFile = createImageFile();
            if (outputFile == null) {
                currentCallback = null;
                if (callback != null) {
                    callback.onError("无法创建图片文件");
                }
                return;
            }

            // A content URI lets the external camera app write into this app's private files
            // directory.
            Uri photoUri = FileProvider.getUriForFile(context, authority, outputFile);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // setFlags replaces any existing flags; the write grant is what allows the camera app
            // to fill photoUri.
            takePhotoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            
            unityActivity.startActivity(takePhotoIntent);
        } catch (Exception e) {
            Log.e(TAG, "拍照异常", e);
            // Cleared so that the next resume does not also report a cancel for this request.
            currentCallback = null;
            outputFile = null;
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    public void recordVideo(ICameraCallback callback) {
        try {
            currentCallback = callback;
            outputFile = createVideoFile();
            if (outputFile == null) {
                currentCallback = null;
                if (callback != null) {
                    callback.onError("无法创建视频文件");
                }
                return;
            }

            Uri videoUri = FileProvider.getUriForFile(context, authority, outputFile);
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            takeVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A value of 0 asks the camera app for low-quality video, where 1 would ask for high
            // quality.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            
            unityActivity.startActivity(takeVideoIntent);
        } catch (Exception e) {
            Log.e(TAG, "录制视频异常", e);
            // Cleared so that the next resume does not also report a cancel for this request.
            currentCallback = null;
            outputFile = null;
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    private File createImageFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The timestamp is to the second, and createTempFile adds a random number between the
            // trailing underscore and the suffix, so two captures within the same second still get
            // distinct names.
            String imageFileName = "IMG_" + timeStamp + "_";
            File storageDir = context.getFilesDir();
            // A null return is turned into onError by the caller.
            if (storageDir == null) return null;
            
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e(TAG, "创建图片文件异常", e);
            return null;
        }
    }

    private File createVideoFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String videoFileName = "VID_" + timeStamp + "_";
            File storageDir = context.getFilesDir();
            if (storageDir == null) return null;
            
            // Same naming scheme as createImageFile, with a VID_ prefix and an .mp4 suffix.
            return File.createTempFile(videoFileName, ".mp4", storageDir);
        } catch (IOException e) {
            Log.e(TAG, "创建视频文件异常", e);
            return null;
        }
    }

}
