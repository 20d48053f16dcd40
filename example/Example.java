// The start: calls the four plug-ins as a Unity C# script would (AndroidJavaClass for the static
// and instance calls, AndroidJavaProxy for the callbacks), with Robolectric as the Android host,
// and prints what each call returns or calls back. Where a system app would answer (the camera
// app, the document picker) it plays that part and no more. Run: mvn -q test -Dtest=Example
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ElleVel.FileManager;
import com.android.billingclient.api.StoreConsole;
import com.branolor.Callback;
import com.branolor.Plugin;
import com.lanbetec.plugin.GalleryPlugin;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.camera.CameraPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies working Android classes on the JVM, and the shadows used below record the
 * intents, results and content writes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The game's activity, with the app-specific dirs of two storage volumes as a device has. */
    public static class UnityActivity extends Activity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // String concatenation turns a null type into the text "null", so
            // getExternalFilesDirs(null) gives paths ending in "/files/null".
            String tail = "/Android/data/" + getPackageName() + "/files/" + type;
            // One primary volume and one removable-style volume, in that order, share the same
            // app-specific tail.
            return new File[]{new File("/storage/emulated/0" + tail), new File("/storage/0A1B-2C3D" + tail)};
        }
    }

    /**
     * Kept so camera() can pause and resume the activity, as a trip to another app would.
     */
    private ActivityController<UnityActivity> controller;
    /**
     * The single host for every plug-in call; each part below reads and drains the intents started
     * on it.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        // setup() drives create, start and resume, so the activity is resumed before any plug-in
        // starts another activity from it.
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
        // Published the way a Unity player publishes its activity, before the first plug-in call,
        // since GetMemoryPath takes no activity argument.
        UnityPlayer.currentActivity = activity;

        System.out.println("== Storage paths");
        show("FileManager.GetMemoryPath()", FileManager.GetMemoryPath());

        camera();
        gallery();
        billing();
    }

    private void camera() throws Exception {
        System.out.println("== Camera");
        CameraPlugin.init(activity);
        CameraPlugin camera = CameraPlugin.getInstance(activity);
        // Looked up by name, as AndroidJavaProxy does; each callback it receives is printed rather
        // than handled.
        Object callback = proxy("com.zenbevio.camera.ICameraCallback");

        call(camera, "takePhoto", callback);
        // Pops the capture intent that takePhoto started; its EXTRA_OUTPUT uri is where the camera
        // app is to write.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        System.out.println("  (camera app: writes 'example photo' to " + capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) + ")");
        // try-with-resources closes the stream, so the bytes are complete before the activity
        // resumes.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("example photo".getBytes(StandardCharsets.UTF_8));
        }
        // Leaving for the camera app and coming back, as on a device; any callback the plug-in
        // then makes is printed by the proxy.
        controller.pause().resume();

        call(camera, "recordVideo", callback);
        // Nothing is written to the output here, which plays a recording that was closed without
        // any result.
        System.out.println("  (camera app: " + shadowOf(activity).getNextStartedActivity().getAction() + " closed without recording)");
        controller.pause().resume();
    }

    private void gallery() throws Exception {
        System.out.println("== Gallery");
        GalleryPlugin gallery = GalleryPlugin.getInstance(activity);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the bytes decode as an image, unlike notes.jpg below, which only
        // carries a .jpg name.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = document("photo.png", png.toByteArray());
        Uri notes = document("notes.jpg", "not really a jpeg".getBytes(StandardCharsets.UTF_8));
        // Both videos are zero bytes of filler; only clip gets a duration below, so trailer shows
        // what the plug-in reports without metadata.
        Uri clip = document("clip.mp4", new byte[64]);
        Uri trailer = document("trailer.mp4", new byte[128]);
        // Metadata is keyed on this context and uri, so only a retriever opened on the same
        // content uri sees the 4200 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity.getApplication(), clip),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        // Each pick start is followed by one pick() answer. A single choice comes back as the
        // intent's data and several as its ClipData.
        gallery.pickImage((GalleryPlugin.PickImageCallback) proxy(GalleryPlugin.PickImageCallback.class.getName()));
        pick(Activity.RESULT_OK, new Intent().setData(photo));
        gallery.pickMultipleImages((GalleryPlugin.PickMultipleImagesCallback) proxy(GalleryPlugin.PickMultipleImagesCallback.class.getName()));
        pick(Activity.RESULT_OK, picked(photo, notes));
        gallery.pickVideo((GalleryPlugin.PickVideoCallback) proxy(GalleryPlugin.PickVideoCallback.class.getName()));
        pick(Activity.RESULT_OK, new Intent().setData(clip));
        gallery.pickMultipleVideos((GalleryPlugin.PickMultipleVideosCallback) proxy(GalleryPlugin.PickMultipleVideosCallback.class.getName()));
        pick(Activity.RESULT_OK, picked(clip, trailer));
        gallery.pickImage((GalleryPlugin.PickImageCallback) proxy(GalleryPlugin.PickImageCallback.class.getName()));
        // A cancelled pick comes back with no data intent at all.
        pick(Activity.RESULT_CANCELED, null);

        GalleryPlugin.SaveCallback saved = (GalleryPlugin.SaveCallback) proxy(GalleryPlugin.SaveCallback.class.getName());
        ContentResolver resolver = activity.getContentResolver();
        gallery.saveImageToGallery(png.toByteArray(), "example", "saved by the example", saved);
        // Reuses the file that document("clip.mp4") wrote at the start of gallery(), passed as a
        // plain path.
        gallery.saveVideoToGallery(new File(activity.getFilesDir(), "clip.mp4").getPath(), "example", "saved by the example", saved);
        // The shadow resolver records every insert and update, so the media-store rows both saves
        // made can be printed.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(resolver).getInsertStatements()) {
            System.out.println("  (media store: inserted " + insert.getUri() + " " + insert.getContentValues() + ")");
        }
        for (ShadowContentResolver.UpdateStatement update : shadowOf(resolver).getUpdateStatements()) {
            System.out.println("  (media store: updated " + update.getUri() + " " + update.getContentValues() + ")");
        }
        System.out.println("  (a mistake: empty image bytes)");
        // Empty bytes are passed on purpose, so the save callback's error path is printed.
        gallery.saveImageToGallery(new byte[0], "empty", "", saved);
    }

    /** A file that the document picker offers, as a content uri. */
    private Uri document(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        // FileProvider throws IllegalArgumentException unless a provider with this authority
        // declares a path covering getFilesDir().
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    private static Intent picked(Uri... uris) {
        // The first uri seeds the ClipData, so at least one uri is required; calling picked() with
        // none throws ArrayIndexOutOfBoundsException.
        ClipData clipData = ClipData.newRawUri("", uris[0]);
        // The rest follow in order, so picked(photo, notes) gives two items: photo, then notes.
        for (int i = 1; i < uris.length; i++) {
            clipData.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clipData);
        return data;
    }

    /** The document picker's answer to the pick that was started last. */
    private void pick(int resultCode, Intent data) {
        // Pops the oldest pending request, so each pick() must match one pick start, in the same
        // order, or answers go to the wrong request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // getType() is the MIME filter the plug-in put on its request.
        System.out.println("  (document picker: " + request.getType() + (resultCode == Activity.RESULT_OK ? " picked" : " cancelled") + ")");
        // Delivers onActivityResult to the activity with this request's own request code.
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private void billing() throws Exception {
        System.out.println("== Billing");
        // The store's console: the products that the game sells.
        StoreConsole.addProduct("gem_pack", "inapp", "Gem pack", "100 gems", 990000, "USD");
        StoreConsole.addProduct("coin_pack", "inapp", "Coin pack", "1000 coins", 1990000, "USD");
        StoreConsole.addProduct("vip_monthly", "subs", "VIP", "VIP for a month", 4990000, "USD");

        Plugin plugin = Plugin.getInstance();
        plugin.setCallback((Callback) proxy(Callback.class.getName()));
        plugin.initSDK();
        plugin.setSkus(new Object[]{"gem_pack", "coin_pack"}, new Object[]{"vip_monthly"});
        show("getInAppPositionBySku(coin_pack)", plugin.getInAppPositionBySku("coin_pack"));
        show("getSubsPositionBySku(vip_monthly)", plugin.getSubsPositionBySku("vip_monthly"));
        show("getInAppSkuByPosition(0)", plugin.getInAppSkuByPosition(0));
        show("getSubsSkuByPosition(1)", plugin.getSubsSkuByPosition(1));
        show("getSkuType(vip_monthly)", plugin.getSkuType("vip_monthly"));
        plugin.queryInventoryInApp();
        plugin.queryInventorySubs();
        plugin.purchaseInApp("gem_pack");
        plugin.consumeAsync("a-token-not-owned");
        show("queryPurchasesInApp()", plugin.queryPurchasesInApp());
        show("queryPurchasesSubs()", plugin.queryPurchasesSubs());
        show("getPurchasesSizeSubs()", plugin.getPurchasesSizeSubs());
        plugin.queryPurchaseHistoryAsyncInApp();
        plugin.queryPurchaseHistoryAsyncSubs();
        show("isReady()", plugin.isReady());
        ShadowLog.stream = System.out;
        plugin.DebugLog("DebugLog from the example");
    }

    private static void show(String call, Object result) {
        // String concatenation prints a null result as "null".
        System.out.println("  " + call + " = " + result);
    }

    /** What Unity's AndroidJavaProxy gives: the interface, by name, printing each call it gets. */
    private static Object proxy(String interfaceName) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        // Every interface call lands here, including toString, equals and hashCode. Returning null
        // suits void callbacks only: a method returning a primitive would throw
        // NullPointerException on unboxing.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            List<String> shown = new ArrayList<>();
            // args is null for a method with no parameters.
            for (Object arg : args == null ? new Object[0] : args) {
                shown.add(describe(arg));
            }
            System.out.println("  -> " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            return null;
        });
    }

    private static String describe(Object arg) throws IOException {
        if (arg instanceof GalleryPlugin.ImageResult) {
            GalleryPlugin.ImageResult image = (GalleryPlugin.ImageResult) arg;
            // remaining() counts the bytes left in the buffer without moving its position.
            return "image " + image.getPath() + " " + image.getMimeType() + " " + image.getData().remaining() + " bytes";
        } else if (arg instanceof GalleryPlugin.VideoResult) {
            GalleryPlugin.VideoResult video = (GalleryPlugin.VideoResult) arg;
            return "video " + video.getPath() + " " + video.getMimeType() + " " + video.getDuration() + " ms";
        } else if (arg instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) arg) {
                items.add(describe(item));
            }
            return items.toString();
        } else if (arg instanceof String && new File((String) arg).isFile()) {
            return arg + " (holds '" + new String(Files.readAllBytes(Paths.get((String) arg)), StandardCharsets.UTF_8) + "')";
        }
        return String.valueOf(arg);
    }

    /** What AndroidJavaObject.Call does: the public method of that name. */
    private static void call(Object target, String name, Object... args) throws Exception {
        // getMethods() lists public methods, inherited ones included, in no fixed order. So target
        // must not have two public methods with this name and parameter count.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                System.out.println("  " + target.getClass().getSimpleName() + "." + name + "(...)");
                // An exception thrown inside the method comes out wrapped in
                // InvocationTargetException.
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
