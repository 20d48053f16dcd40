/*
 * Lets a Unity Android app pick images or videos with the system document picker and save image
 * bytes or video files to the shared gallery. A singleton finds the Unity activity by reflection
 * and attaches a headless, retained fragment to it. Each pick stores its callback under a fixed
 * request code and launches the picker from that fragment, which forwards the result to
 * onActivityResult. That method routes by request code to a handler that removes the callback and
 * reads the chosen content. Saving uses pending MediaStore rows on Android Q and later, and a file
 * copy plus a media scan before that.
 */
package com.lanbetec.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class GalleryPlugin {
    
    /**
     * Each request code both tags the picker launch and keys the callbacks map, so the four values
     * must stay distinct. onActivityResult and handleResultError switch on them to choose the
     * handler and the callback type to cast to.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;
    private static final int REQUEST_PICK_VIDEO = 1002;
    private static final int REQUEST_PICK_MULTIPLE_IMAGES = 1003;
    private static final int REQUEST_PICK_MULTIPLE_VIDEOS = 1004;
    
    /**
     * Tag under which the headless fragment is registered, so setupResultFragment can find and
     * reuse one already attached to the activity instead of adding a second.
     */
    private static final String FRAGMENT_TAG = "GalleryPluginFragment";
    
    /**
     * Single shared instance; only the Context passed to the first getInstance call is ever used.
     */
    private static GalleryPlugin instance;
    /**
     * Holds the application context taken in the constructor; every content resolver, metadata
     * retriever, media scanner and package lookup uses it.
     */
    private Context appContext;
    /**
     * Holds at most one pending callback per request code. A new pick of the same kind replaces
     * the stored one, and each handler removes it so it is called once. Values are typed Object
     * and cast by request code, so each code must only ever be stored with its matching callback
     * interface.
     */
    private final ConcurrentHashMap<Integer, Object> callbacks = new ConcurrentHashMap<>();
    /**
     * Stays null when no Unity activity was found at construction or fragment setup threw; every
     * pick method then reports an error at once.
     */
    private ResultFragment resultFragment;
    
    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from building two instances. The first call
     * also runs fragment setup, which waits on the UI thread.
     */
    public static GalleryPlugin getInstance(Context context) {
        if (instance == null) {
            synchronized (GalleryPlugin.class) {
                if (instance == null) {
                    instance = new GalleryPlugin(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * setupResultFragment runs only here, so the fragment chosen now is the one every later pick
     * uses.
     */
    private GalleryPlugin(Context context) {
        this.appContext = context.getApplicationContext();
        setupResultFragment();
    }
    
    /**
     * Reads the static currentActivity field of the Unity player by reflection, so there is no
     * compile-time dependency on Unity classes. Any failure, such as the class being absent,
     * yields null.
     */
    private Activity getUnityActivity() {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            java.lang.reflect.Field currentActivityField = unityPlayerClass.getField("currentActivity");
            return (Activity) currentActivityField.get(null);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Attaches a view-less fragment to the Unity activity so picker results can arrive through its
     * onActivityResult. A fragment already registered under the tag is reused. Either way it is
     * pointed at this plugin. Any exception is swallowed and leaves resultFragment null.
     */
    private void setupResultFragment() {
        try {
            Activity activity = getUnityActivity();
            if (activity == null) return;
            
            FragmentManager fragmentManager = activity.getFragmentManager();
            ResultFragment existingFragment = (ResultFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
            
            if (existingFragment == null) {
                existingFragment = new ResultFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(existingFragment, FRAGMENT_TAG);
                // commit() only queues the add. The queue is run on the main thread, and waited
                // for here, so the fragment is attached before the first pick.
                transaction.commit();
                final CountDownLatch attached = new CountDownLatch(1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentManager.executePendingTransactions();
                        attached.countDown();
                    }
                });
                attached.await();
            }
            
            // Set for a reused fragment too, so the results it receives are forwarded to this
            // instance.
            existingFragment.setPlugin(this);
            resultFragment = existingFragment;
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Opens the system document picker for one image. The fragment must exist and still be
     * attached, shown by a non-null getActivity, because startActivityForResult on a detached
     * fragment throws. The callback is stored before launch so the result can find it. It is
     * removed again if the launch throws, so no stale entry remains.
     */
    public void pickImage(PickImageCallback callback) {
        if (resultFragment == null || resultFragment.getActivity() == null) {
            if (callback != null) {
                callback.onError("未找到Unity Activity");
            }
            return;
        }
        
        try {
            callbacks.put(REQUEST_PICK_IMAGE, callback);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream,
            // which the handlers rely on through openInputStream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            resultFragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            callbacks.remove(REQUEST_PICK_IMAGE);
            if (callback != null) {
                callback.onError("选择图片失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * Same flow as pickImage, with EXTRA_ALLOW_MULTIPLE letting the picker return several
     * documents; the request code routes the result to handleMultipleImagesResult.
     */
    public void pickMultipleImages(PickMultipleImagesCallback callback) {
        if (resultFragment == null || resultFragment.getActivity() == null) {
            if (callback != null) {
                callback.onError("未找到Unity Activity");
            }
            return;
        }
        
        try {
            callbacks.put(REQUEST_PICK_MULTIPLE_IMAGES, callback);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            resultFragment.startActivityForResult(intent, REQUEST_PICK_MULTIPLE_IMAGES);
        } catch (Exception e) {
            callbacks.remove(REQUEST_PICK_MULTIPLE_IMAGES);
            if (callback != null) {
                callback.onError("选择多张图片失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * Same flow as pickImage for one video. The result carries no bytes, only a description
     * string, a MIME type and a duration.
     */
    public void pickVideo(PickVideoCallback callback) {
        if (resultFragment == null || resultFragment.getActivity() == null) {
            if (callback != null) {
                callback.onError("未找到Unity Activity");
            }
            return;
        }
        
        try {
            callbacks.put(REQUEST_PICK_VIDEO, callback);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            resultFragment.startActivityForResult(intent, REQUEST_PICK_VIDEO);
        } catch (Exception e) {
            callbacks.remove(REQUEST_PICK_VIDEO);
            if (callback != null) {
                callback.onError("选择视频失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * Multi-select counterpart of pickVideo; the request code routes the result to
     * handleMultipleVideosResult.
     */
    public void pickMultipleVideos(PickMultipleVideosCallback callback) {
        if (resultFragment == null || resultFragment.getActivity() == null) {
            if (callback != null) {
                callback.onError("未找到Unity Activity");
            }
            return;
        }
        
        try {
            callbacks.put(REQUEST_PICK_MULTIPLE_VIDEOS, callback);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            resultFragment.startActivityForResult(intent, REQUEST_PICK_MULTIPLE_VIDEOS);
        } catch (Exception e) {
            callbacks.remove(REQUEST_PICK_MULTIPLE_VIDEOS);
            if (callback != null) {
                callback.onError("选择多个视频失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * Entry point for results forwarded by ResultFragment. Every path ends in one handler or in
     * handleResultError, and each of these removes the stored callback for the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // A cancelled pick reports success with a null result
        if (resultCode != Activity.RESULT_OK || data == null) {
            handleResultError(requestCode, null);
            return;
        }
        
        Uri uri = data.getData();
        // A single URI in getData() takes precedence over ClipData for a single pick. A multi-pick
        // takes its ClipData, or, when exactly one item comes back as that URI alone, a one-item
        // list of it.
        if (uri != null) {
            ClipData picked = data.getClipData() != null ? data.getClipData() : ClipData.newRawUri(null, uri);
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    handleImageResult(uri);
                    break;
                case REQUEST_PICK_VIDEO:
                    handleVideoResult(uri);
                    break;
                case REQUEST_PICK_MULTIPLE_IMAGES:
                    handleMultipleImagesResult(picked);
                    break;
                case REQUEST_PICK_MULTIPLE_VIDEOS:
                    handleMultipleVideosResult(picked);
                    break;
                default:
                    handleResultError(requestCode, "未识别的请求码");
            }
        } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            switch (requestCode) {
                case REQUEST_PICK_MULTIPLE_IMAGES:
                    handleMultipleImagesResult(data.getClipData());
                    break;
                case REQUEST_PICK_MULTIPLE_VIDEOS:
                    handleMultipleVideosResult(data.getClipData());
                    break;
                default:
                    handleResultError(requestCode, "未获取到文件URI");
            }
        } else {
            // Neither a URI nor a non-empty ClipData came back, so the callback gets an error
            // rather than the null success used for cancellation.
            handleResultError(requestCode, "未获取到文件URI");
        }
    }
    
    /**
     * Removing the callback first means a second delivery for the same request finds nothing and
     * returns. The image is read fully into memory, then copied into a direct buffer of exactly
     * that length.
     */
    private void handleImageResult(Uri uri) {
        final PickImageCallback callback = (PickImageCallback) callbacks.remove(REQUEST_PICK_IMAGE);
        if (callback == null) return;
        
        try {
            ContentResolver resolver = appContext.getContentResolver();
            // getType returns null when the provider reports no type; the result then carries a
            // null MIME type.
            String mimeType = resolver.getType(uri);
            String path = getPathFromUri(uri);
            
            ByteBuffer buffer = null;
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                // openInputStream can return null. That leaves buffer null and leads to the error
                // below rather than a success.
                if (inputStream != null) {
                    byte[] bytes = readAllBytes(inputStream);
                    // An empty stream gives a zero-length buffer, which is still reported as a
                    // success.
                    buffer = ByteBuffer.allocateDirect(bytes.length);
                    buffer.put(bytes);
                    // rewind sets the position back to 0 after put advanced it to the end. Without
                    // it, a consumer reading from the current position would see no remaining
                    // bytes.
                    buffer.rewind();
                }
            }
            
            if (buffer == null) {
                callback.onError("无法读取图片数据");
                return;
            }
            
            callback.onSuccess(new ImageResult(buffer, path, mimeType));
            
        } catch (Exception e) {
            callback.onError("处理图片失败: " + e.getMessage());
        }
    }
    
    /**
     * Reads every item into its own direct buffer. Items with no URI or a null stream are skipped,
     * but an exception on any item abandons the whole batch with an error and discards the images
     * already read. Success needs at least one image: for example, three items where one has no
     * URI yield a list of two.
     */
    private void handleMultipleImagesResult(ClipData clipData) {
        final PickMultipleImagesCallback callback = (PickMultipleImagesCallback) callbacks.remove(REQUEST_PICK_MULTIPLE_IMAGES);
        if (callback == null) return;
        
        try {
            int count = clipData.getItemCount();
            List<ImageResult> results = new ArrayList<>(count);
            
            ContentResolver resolver = appContext.getContentResolver();
            
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri imageUri = item.getUri();
                
                if (imageUri != null) {
                    String mimeType = resolver.getType(imageUri);
                    String path = getPathFromUri(imageUri);
                    
                    ByteBuffer buffer = null;
                    try (InputStream inputStream = resolver.openInputStream(imageUri)) {
                        if (inputStream != null) {
                            byte[] bytes = readAllBytes(inputStream);
                            buffer = ByteBuffer.allocateDirect(bytes.length);
                            buffer.put(bytes);
                            buffer.rewind();
                        }
                    }
                    
                    if (buffer != null) {
                        results.add(new ImageResult(buffer, path, mimeType));
                    }
                }
            }
            
            if (results.isEmpty()) {
                callback.onError("没有有效的图片被选中");
                return;
            }
            
            callback.onSuccess(results);
            
        } catch (Exception e) {
            callback.onError("处理多选图片失败: " + e.getMessage());
        }
    }
    
    /**
     * Videos are not read into memory; only the description string, the MIME type and the duration
     * are collected.
     */
    private void handleVideoResult(Uri uri) {
        final PickVideoCallback callback = (PickVideoCallback) callbacks.remove(REQUEST_PICK_VIDEO);
        if (callback == null) return;
        
        try {
            ContentResolver resolver = appContext.getContentResolver();
            String mimeType = resolver.getType(uri);
            String path = getPathFromUri(uri);
            
            // Any failure while setting the source or reading metadata, including a non-numeric
            // duration string, is swallowed and leaves duration at 0, so the pick still succeeds.
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            long duration = 0;
            try {
                retriever.setDataSource(appContext, uri);
                String durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null) {
                    // The duration metadata is in milliseconds, so "15320" becomes 15320 for a
                    // clip of about 15 seconds.
                    duration = Long.parseLong(durationStr);
                }
            } catch (Exception e) {
            } finally {
                // Released in finally so the retriever's native resources are freed whether or not
                // metadata was read; a failing release is ignored.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            
            callback.onSuccess(new VideoResult(path, mimeType, duration));
            
        } catch (Exception e) {
            callback.onError("处理视频失败: " + e.getMessage());
        }
    }
    
    /**
     * Works like handleVideoResult for each item. Every item that has a URI is added even if its
     * metadata failed, with a duration of 0, so the list is empty only when no item had a URI.
     */
    private void handleMultipleVideosResult(ClipData clipData) {
        final PickMultipleVideosCallback callback = (PickMultipleVideosCallback) callbacks.remove(REQUEST_PICK_MULTIPLE_VIDEOS);
        if (callback == null) return;
        
        try {
            int count = clipData.getItemCount();
            List<VideoResult> results = new ArrayList<>(count);
            
            ContentResolver resolver = appContext.getContentResolver();
            
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri videoUri = item.getUri();
                
                if (videoUri != null) {
                    String mimeType = resolver.getType(videoUri);
                    String path = getPathFromUri(videoUri);
                    
                    android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                    long duration = 0;
                    try {
                        retriever.setDataSource(appContext, videoUri);
                        String durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (durationStr != null) {
                            duration = Long.parseLong(durationStr);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }
                    
                    results.add(new VideoResult(path, mimeType, duration));
                }
            }
            
            if (results.isEmpty()) {
                callback.onError("没有有效的视频被选中");
                return;
            }
            
            callback.onSuccess(results);
            
        } catch (Exception e) {
            callback.onError("处理多选视频失败: " + e.getMessage());
        }
    }
    
    // A null message reports success with a null result instead of an error
    private void handleResultError(int requestCode, String errorMessage) {
        
        // Request codes outside the four match no case and are ignored, leaving every stored
        // callback untouched.
        switch (requestCode) {
            case REQUEST_PICK_IMAGE: {
                PickImageCallback callback = (PickImageCallback) callbacks.remove(REQUEST_PICK_IMAGE);
                if (callback != null) {
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        callback.onSuccess(null);
                    }
                }
                break;
            }
            case REQUEST_PICK_MULTIPLE_IMAGES: {
                PickMultipleImagesCallback callback = (PickMultipleImagesCallback) callbacks.remove(REQUEST_PICK_MULTIPLE_IMAGES);
                if (callback != null) {
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        callback.onSuccess(null);
                    }
                }
                break;
            }
            case REQUEST_PICK_VIDEO: {
                PickVideoCallback callback = (PickVideoCallback) callbacks.remove(REQUEST_PICK_VIDEO);
                if (callback != null) {
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        callback.onSuccess(null);
                    }
                }
                break;
            }
            case REQUEST_PICK_MULTIPLE_VIDEOS: {
                PickMultipleVideosCallback callback = (PickMultipleVideosCallback) callbacks.remove(REQUEST_PICK_MULTIPLE_VIDEOS);
                if (callback != null) {
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        callback.onSuccess(null);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Sniffs the image format from the bytes to choose the file extension and MIME type. It then
     * saves through MediaStore on Android Q and later, or as a plain file before that. The display
     * name is used as given plus the extension, so "shot" with PNG data becomes "shot.png".
     */
    public void saveImageToGallery(byte[] imageData, String displayName, String description, SaveCallback callback) {
        if (imageData == null || imageData.length == 0) {
            if (callback != null) {
                callback.onError("图片数据为空");
            }
            return;
        }
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds decodes only the header, filling outMimeType without allocating
        // pixels; bytes that are not a decodable image leave outMimeType null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        String mimeType = options.outMimeType;
        
        // JPEG data and unrecognised or undecodable data all keep .jpg. For example, image/jpeg
        // contains none of the three markers checked below, so it falls through to this default.
        String extension = ".jpg";
        if (mimeType != null) {
            if (mimeType.contains("png")) {
                extension = ".png";
            } else if (mimeType.contains("gif")) {
                extension = ".gif";
            } else if (mimeType.contains("webp")) {
                extension = ".webp";
            }
        }
        
        String filename = displayName + extension;
        
        // RELATIVE_PATH and IS_PENDING, which the newer path uses, exist in MediaStore only from Q
        // on; older versions write straight into public storage and need no MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageAndroidQ(imageData, filename, mimeType, description, callback);
        } else {
            saveImageLegacy(imageData, filename, description, callback);
        }
    }
    
    /**
     * Inserts a pending MediaStore row under Pictures, writes the bytes to it, then clears the
     * pending flag so the image becomes visible. A null MIME type from sniffing is stored as
     * image/jpeg, matching the .jpg extension chosen for it.
     */
    private void saveImageAndroidQ(byte[] imageData, String filename, String mimeType, 
                                   String description, SaveCallback callback) {
        ContentResolver resolver = appContext.getContentResolver();
        ContentValues contentValues = new ContentValues();
        
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, description);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING set to 1 keeps the item hidden from other apps while it is being written.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        
        Uri imageUri = null;
        OutputStream outputStream = null;
        
        try {
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (imageUri == null) {
                if (callback != null) {
                    callback.onError("无法创建媒体项");
                }
                return;
            }
            
            outputStream = resolver.openOutputStream(imageUri);
            if (outputStream == null) {
                if (callback != null) {
                    callback.onError("无法打开输出流");
                }
                return;
            }
            
            outputStream.write(imageData);
            
            // Cleared so the update changes only the pending flag and does not rewrite the other
            // columns.
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(imageUri, contentValues, null, null);
            
            if (callback != null) {
                callback.onSuccess();
            }
            
        } catch (Exception e) {
            // Deletes the row inserted above so a failed write leaves no partial, pending entry. A
            // failure to delete is ignored so the error callback still runs.
            if (imageUri != null) {
                try {
                    resolver.delete(imageUri, null, null);
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                callback.onError("保存图片失败: " + e.getMessage());
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Writes the bytes to Pictures/<application label> in public external storage, using
     * UnityGallery when the label cannot be loaded, and overwrites any file of the same name.
     * Success is reported only later, from the media scanner callback, and only when the scanner
     * returned a URI for the file.
     */
    private void saveImageLegacy(byte[] imageData, String filename, String description,
                                 SaveCallback callback) {
        File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String appName = getApplicationName();
        if (appName == null) appName = "UnityGallery";
        
        File galleryDir = new File(imageDir, appName);
        if (!galleryDir.exists()) {
            if (!galleryDir.mkdirs()) {
                if (callback != null) {
                    callback.onError("无法创建目录: " + galleryDir.getAbsolutePath());
                }
                return;
            }
        }
        
        File imageFile = new File(galleryDir, filename);
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(imageData);
            fos.flush();
            
            // scanFile returns before scanning finishes, so this method returns before the
            // callback has run; on this path the caller hears back asynchronously.
            MediaScannerConnection.scanFile(
                appContext,
                new String[]{imageFile.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (callback != null) {
                            if (uri != null) {
                                callback.onSuccess();
                            } else {
                                callback.onError("媒体扫描失败");
                            }
                        }
                    }
                });
                
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("保存图片失败: " + e.getMessage());
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Checks that the path names an existing regular file, derives the extension and MIME type
     * from that path, and then picks a save path by Android version like saveImageToGallery does.
     * For example, "/cache/clip.mov" keeps ".mov". A path with no dot gets ".mp4" and video/mp4.
     */
    public void saveVideoToGallery(String videoPath, String displayName, String description, SaveCallback callback) {
        if (videoPath == null || videoPath.isEmpty()) {
            if (callback != null) {
                callback.onError("视频路径为空");
            }
            return;
        }
        
        File videoFile = new File(videoPath);
        if (!videoFile.exists() || !videoFile.isFile()) {
            if (callback != null) {
                callback.onError("视频文件不存在");
            }
            return;
        }
        
        String extension = getFileExtension(videoPath);
        if (extension.isEmpty()) {
            extension = ".mp4";
        }
        
        String mimeType = getMimeType(videoPath);
        // An extension that MimeTypeMap does not know yields null, so the MIME type falls back to
        // video/mp4 even though the extension is kept: a .xyz file is saved as name.xyz, typed
        // video/mp4.
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "video/mp4";
        }
        
        String filename = displayName + extension;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoAndroidQ(videoFile, filename, mimeType, description, callback);
        } else {
            saveVideoLegacy(videoFile, filename, description, callback);
        }
    }
    
    /**
     * Uses the same pending-row steps as saveImageAndroidQ, under Movies, but streams the source
     * file in 8 KB chunks instead of holding it in memory.
     */
    private void saveVideoAndroidQ(File videoFile, String filename, String mimeType,
                                   String description, SaveCallback callback) {
        ContentResolver resolver = appContext.getContentResolver();
        ContentValues contentValues = new ContentValues();
        
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.Video.Media.DESCRIPTION, description);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
        
        Uri videoUri = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        try {
            videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (videoUri == null) {
                if (callback != null) {
                    callback.onError("无法创建媒体项");
                }
                return;
            }
            
            outputStream = resolver.openOutputStream(videoUri);
            inputStream = new FileInputStream(videoFile);
            if (outputStream == null) {
                if (callback != null) {
                    callback.onError("无法打开输出流");
                }
                return;
            }
            
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(videoUri, contentValues, null, null);
            
            if (callback != null) {
                callback.onSuccess();
            }
            
        } catch (Exception e) {
            if (videoUri != null) {
                try {
                    resolver.delete(videoUri, null, null);
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                callback.onError("保存视频失败: " + e.getMessage());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * File-copy counterpart of saveImageLegacy. It copies into Movies/<application label> in 8 KB
     * chunks, overwriting a file of the same name, then reports through the media scanner
     * callback.
     */
    private void saveVideoLegacy(File videoFile, String filename, String description,
                                 SaveCallback callback) {
        File videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String appName = getApplicationName();
        if (appName == null) appName = "UnityGallery";
        
        File galleryDir = new File(videoDir, appName);
        if (!galleryDir.exists()) {
            if (!galleryDir.mkdirs()) {
                if (callback != null) {
                    callback.onError("无法创建目录: " + galleryDir.getAbsolutePath());
                }
                return;
            }
        }
        
        File destFile = new File(galleryDir, filename);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(destFile);
            fis = new FileInputStream(videoFile);
            
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            
            MediaScannerConnection.scanFile(
                appContext,
                new String[]{destFile.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (callback != null) {
                            if (uri != null) {
                                callback.onSuccess();
                            } else {
                                callback.onError("媒体扫描失败");
                            }
                        }
                    }
                });
                
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("保存视频失败: " + e.getMessage());
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    private String getPathFromUri(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        
        ContentResolver resolver = appContext.getContentResolver();
        String displayName = null;
        
        // Query errors are swallowed so a provider that refuses the query still gets the fallback
        // name.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    displayName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
        }
        
        if (displayName == null) {
            String uriString = uri.toString();
            displayName = uriString.substring(uriString.lastIndexOf('/') + 1);
        }
        
        return uri.toString() + " (" + displayName + ")";
    }
    
    /**
     * Returns the label shown for the app, or null if loading it throws; callers substitute a
     * fixed folder name for null.
     */
    private String getApplicationName() {
        try {
            return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the text from the last dot on, dot included, so "clip.mp4" gives ".mp4"; with no dot
     * it returns an empty string.
     */
    private String getFileExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot >= 0) {
            return filename.substring(lastDot);
        }
        return "";
    }
    
    /**
     * Strips the leading dot before the lookup because MimeTypeMap takes a bare extension, so
     * ".mp4" becomes "mp4". It returns null when there is no extension or the map does not know
     * it.
     */
    private String getMimeType(String filePath) {
        String extension = getFileExtension(filePath);
        if (extension.isEmpty()) {
            return null;
        }
        
        extension = extension.substring(1);
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    
    /**
     * Copies the stream in 4 KB reads until read returns -1 and returns exactly the bytes read; an
     * empty stream gives a zero-length array. The stream is not closed here and stays with the
     * caller's try-with-resources.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        return outputStream.toByteArray();
    }
    
    /**
     * onSuccess receives null when the picker did not return RESULT_OK or returned no intent; the
     * other three pick callbacks follow the same rule.
     */
    public interface PickImageCallback {
        void onSuccess(ImageResult result);
        void onError(String message);
    }
    
    /**
     * onSuccess gets a non-empty list after a real pick and null after a cancelled one.
     */
    public interface PickMultipleImagesCallback {
        void onSuccess(List<ImageResult> results);
        void onError(String message);
    }
    
    public interface PickVideoCallback {
        void onSuccess(VideoResult result);
        void onError(String message);
    }
    
    public interface PickMultipleVideosCallback {
        void onSuccess(List<VideoResult> results);
        void onError(String message);
    }
    
    /**
     * On Android Q and later, success is reported before the save method returns; on older
     * versions it comes later, from the media scanner callback.
     */
    public interface SaveCallback {
        void onSuccess();
        void onError(String message);
    }
    
    /**
     * path is the descriptive string from getPathFromUri, not necessarily a readable file path.
     * data is a direct buffer positioned at 0 that holds the whole file.
     */
    public static class ImageResult {
        private ByteBuffer data;
        private String path;
        private String mimeType;
        
        public ImageResult(ByteBuffer data, String path, String mimeType) {
            this.data = data;
            this.path = path;
            this.mimeType = mimeType;
        }
        
        public ByteBuffer getData() {
            return data;
        }
        
        public String getPath() {
            return path;
        }
        
        public String getMimeType() {
            return mimeType;
        }
    }
    
    /**
     * duration is in milliseconds and is 0 when it could not be read; path has the same
     * descriptive form as in ImageResult.
     */
    public static class VideoResult {
        private String path;
        private String mimeType;
        private long duration;
        
        public VideoResult(String path, String mimeType, long duration) {
            this.path = path;
            this.mimeType = mimeType;
            this.duration = duration;
        }
        
        public String getPath() {
            return path;
        }
        
        public String getMimeType() {
            return mimeType;
        }
        
        public long getDuration() {
            return duration;
        }
    }
    
    /**
     * View-less fragment used only to launch pickers and receive their results, since a result is
     * delivered to the component that started the activity. setRetainInstance keeps the same
     * instance, and its plugin field, across activity recreation.
     */
    public static class ResultFragment extends Fragment {
        private GalleryPlugin plugin;
        
        public void setPlugin(GalleryPlugin plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // With no plugin set, the result is dropped and the stored callback is never called.
            super.onActivityResult(requestCode, resultCode, data);
            if (plugin != null) {
                plugin.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
