/*
 * Tests GalleryPlugin's picking and saving under Robolectric. Each pick starts a document-picker
 * request that pick() answers through the shadow activity. Callbacks append text lines to results,
 * which each test compares whole. Saves are checked through the shadow ContentResolver's recorded
 * insert and update statements, and through an output stream registered for the row the insert is
 * expected to create.
 */
package com.lanbetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryPluginTest {

    /**
     * Shared by every callback, so line order is callback order.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private GalleryPlugin gallery;

    @Before
    public void setUp() {
        // Cleared so getInstance starts afresh with this test's new activity.
        ReflectionHelpers.setStaticField(GalleryPlugin.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        gallery = GalleryPlugin.getInstance(activity);
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        // A file uri, whose getPath() equals the file's path, so the expected strings are built
        // from uri.getPath().
        return Uri.fromFile(file);
    }

    /** The document picker's answer to the last pick. */
    private void pick(int resultCode, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Every pick is expected to use ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private static Intent twoPicked(Uri first, Uri second) {
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private static String describe(GalleryPlugin.ImageResult image) {
        ByteBuffer data = image.getData();
        // get(0) is an absolute read and does not move the position. So a.png holding {7, 8, 9}
        // gives "3 7 " followed by its path.
        return data.remaining() + " " + data.get(0) + " " + image.getPath();
    }

    private static String describe(GalleryPlugin.VideoResult video) {
        return video.getPath() + " " + video.getDuration();
    }

    private final GalleryPlugin.PickImageCallback imageCallback = new GalleryPlugin.PickImageCallback() {
        public void onSuccess(GalleryPlugin.ImageResult result) {
            // A null result is recorded as "null", which is how a cancelled pick is expected to
            // arrive.
            results.add(result == null ? "null" : describe(result));
        }

        public void onError(String message) {
            results.add("error " + message);
        }
    };

    private final GalleryPlugin.SaveCallback saveCallback = new GalleryPlugin.SaveCallback() {
        public void onSuccess() {
            results.add("saved");
        }

        public void onError(String message) {
            results.add("error " + message);
        }
    };

    @Test
    public void pickImageGivesItsBytesAndPath() throws Exception {
        Uri uri = file("a.png", new byte[]{7, 8, 9});
        gallery.pickImage(imageCallback);
        pick(Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(List.of("3 7 " + uri.getPath()), results);
    }

    @Test
    public void cancelledPickGivesNull() {
        gallery.pickImage(imageCallback);
        pick(Activity.RESULT_CANCELED, null);

        // Cancelling calls onSuccess with null, not onError.
        assertEquals(List.of("null"), results);
    }

    private final GalleryPlugin.PickMultipleImagesCallback imagesCallback = new GalleryPlugin.PickMultipleImagesCallback() {
        public void onSuccess(List<GalleryPlugin.ImageResult> images) {
            for (GalleryPlugin.ImageResult image : images) {
                results.add(describe(image));
            }
        }

        public void onError(String message) {
            results.add("error " + message);
        }
    };

    @Test
    public void pickMultipleImagesComesThroughClipData() throws Exception {
        Uri first = file("a.jpg", new byte[]{1});
        Uri second = file("b.jpg", new byte[]{2, 2});
        gallery.pickMultipleImages(imagesCallback);
        pick(Activity.RESULT_OK, twoPicked(first, second));

        // One line per picked image, in ClipData order.
        assertEquals(List.of("1 1 " + first.getPath(), "2 2 " + second.getPath()), results);
    }

    @Test
    public void pickMultipleImagesOfOneComesAsItsUri() throws Exception {
        Uri only = file("a.jpg", new byte[]{1});
        gallery.pickMultipleImages(imagesCallback);
        pick(Activity.RESULT_OK, new Intent().setData(only));

        // A single choice sent as the intent's data, with no ClipData, still comes back as a list
        // of one.
        assertEquals(List.of("1 1 " + only.getPath()), results);
    }

    @Test
    public void pickVideoGivesItsDuration() throws Exception {
        Uri uri = file("v.mp4", new byte[]{0});
        // The duration is registered for this uri only.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        gallery.pickVideo(new GalleryPlugin.PickVideoCallback() {
            public void onSuccess(GalleryPlugin.VideoResult video) {
                results.add(describe(video));
            }

            public void onError(String message) {
                results.add("error " + message);
            }
        });
        pick(Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(List.of(uri.getPath() + " 1500"), results);
    }

    @Test
    public void pickMultipleVideosComesThroughClipData() throws Exception {
        Uri first = file("v1.mp4", new byte[]{0});
        Uri second = file("v2.mp4", new byte[]{0});
        gallery.pickMultipleVideos(new GalleryPlugin.PickMultipleVideosCallback() {
            public void onSuccess(List<GalleryPlugin.VideoResult> videos) {
                for (GalleryPlugin.VideoResult video : videos) {
                    results.add(describe(video));
                }
            }

            public void onError(String message) {
                results.add("error " + message);
            }
        });
        pick(Activity.RESULT_OK, twoPicked(first, second));

        // No metadata is registered for these two videos, so each is expected to report a duration
        // of 0.
        assertEquals(List.of(first.getPath() + " 0", second.getPath() + " 0"), results);
    }

    @Test
    public void saveImageInsertsAPendingPngAndWritesIt() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted rows from 1, so the first insert's row is this uri,
        // and its stream captures the written bytes.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        gallery.saveImageToGallery(png.toByteArray(), "shot", "a shot", saveCallback);

        assertEquals(List.of("saved"), results);
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Inserted with IS_PENDING 1 and updated to 0 once written, so the media store does not
        // show the image until it is complete.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) shadowOf(resolver).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The same number of bytes as the PNG, so the image is written as given, not re-encoded.
        assertEquals(png.size(), written.size());
    }

    @Test
    public void saveVideoCopiesTheFileIntoMovies() throws Exception {
        // The plug-in gets a plain file path, not a uri.
        File video = new File(file("clip.mp4", new byte[]{5, 6}).getPath());
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), written);

        gallery.saveVideoToGallery(video.getPath(), "clip", "a clip", saveCallback);

        assertEquals(List.of("saved"), results);
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp4", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Both bytes of the source file are copied into the Movies row.
        assertEquals(2, written.size());
    }

    @Test
    public void emptyImageAndMissingVideoAreErrors() {
        gallery.saveImageToGallery(new byte[0], "x", "", saveCallback);
        gallery.saveVideoToGallery("/no/such/clip.mp4", "x", "", saveCallback);

        // The messages are compared as exact strings, in call order, so changing their text in the
        // plug-in breaks this test.
        assertEquals(List.of("error 图片数据为空", "error 视频文件不存在"), results);
    }
}
