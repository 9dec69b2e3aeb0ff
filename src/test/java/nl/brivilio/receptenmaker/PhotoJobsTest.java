/*
 * Drives the recipe detail screen, the photo viewer and the menu under Robolectric against a local
 * stub server, and checks that photo actions reach both the server's stored recipe and the app's
 * local copies. Before each test, setUp starts the server, stores a logged-in account in the
 * keychain and points the app's config at the server. Activities are opened through start so that
 * tearDown can close them. Uploads and reloads finish asynchronously, so the tests wait by idling
 * the main looper with TestSupport.idleMainUntil. seedPhotos gives recipe 106 three photo entries
 * and uploads real JPEG bytes for p1 only; collect and find locate grid cells and dialog options
 * by predicate rather than by id.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/** Recipe photos: the photo grid of the detail screen (camera, gallery, delete, head photo) and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    /**
     * A fresh server is started for each test and stopped in tearDown. Tests read back its last
     * requests, stored recipes and photo bytes through it.
     */
    private StandInServer server;
    /**
     * Each activity opened through start is recorded here so that tearDown can close it after the
     * test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Context ctx = ApplicationProvider.getApplicationContext();
        // The account is written before any activity starts, so the screens open as a logged-in
        // user. The same "3" appears as the suffix of the backgroundImagePath_3 preference that
        // the background tests read.
        SecureKeychain.write("user", "3");
        SecureKeychain.write("password", "6e5e58f45bda5be953e63b78503d02f3");
        SecureKeychain.write("username", "demo");
        SecureKeychain.write("loggedIn", "1");
        ((App) ctx).setConfigUrlMap(server.configItems());
        // RecipeHelper's display metrics are set from the test context before any screen is built.
        RecipeHelper.initDisplayMetrics(ctx);
    }

    @After
    public void tearDown() {
        // Activities are closed first, and then the main looper is idled so that callbacks queued
        // by closing run while the server still answers. The server is stopped last.
        for (ActivityController<?> c : controllers) c.close();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private ItemDetailActivity openRecipe(String objectId) {
        ItemDetailActivity a = start(ItemDetailActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ItemDetailActivity.class).putExtra("objectID", objectId));
        // The recipe loads asynchronously. This waits up to 10 s until the activity holds it,
        // because later steps read getRecipe(a).
        TestSupport.idleMainUntil(() -> ItemDetailActivity.getRecipe(a) != null, 10000);
        return a;
    }

    /** Three photos on the server's recipe 106, the first one its head photo and uploaded. */
    private void seedPhotos() throws Exception {
        // Edits the server's stored JSON for recipe 106 directly, appending to its images array
        // rather than going through the app.
        JSONArray images = server.recipe("106").getJSONArray("images");
        for (String sid : new String[]{"p1", "p2", "p3"}) {
            // Each entry uses the same id for image, imageID and storageID. Only p1 is marked as
            // head photo.
            images.put(new JSONObject().put("image", sid).put("imageID", sid).put("storageID", sid).put("title", "")
                    .put("head_image", sid.equals("p1") ? "1" : "0").put("isSquare", "0"));
        }
        Context ctx = ApplicationProvider.getApplicationContext();
        HashMap<String, Object> upload = new HashMap<>();
        upload.put("function", "savePhotoAfterSet");
        upload.put("objectID", "106");
        upload.put("storageID", "p1");
        // An 800x600 red JPEG is base64 encoded and sent as savePhotoAfterSet, the same request
        // the app uses for uploads, with no callback and tag 0.
        upload.put("imgData", RecipeHelper.encodeFileToBase64(jpeg(new File(ctx.getCacheDir(), "p1.jpg"), 800, 600)));
        RecipeHelper.postWithDefaults(ctx, null, upload, 0);
        // Only p1 gets bytes on the server; p2 and p3 exist only as entries in the recipe.
        TestSupport.idleMainUntil(() -> server.photo("p1") != null, 10000);
    }

    /** The cells of the photo grid (photos, then the add cell in edit mode). */
    private static List<View> photoCells(ItemDetailActivity a) {
        List<View> cells = new ArrayList<>();
        // The cells are matched as clickable RelativeLayouts in view-tree order. The tests below
        // rely on that order following the images list, with the add cell last.
        collect(a.findViewById(R.id.content_wrapper), v -> v instanceof RelativeLayout && v.hasOnClickListeners(), cells);
        return cells;
    }

    /** The photo grid in edit mode: "recept bewerken" in the action menu, then the header photo. */
    private static List<View> editPhotoGrid(ItemDetailActivity a) {
        ((GridView) a.findViewById(R.id.action_grid)).performItemClick(null, 0, 0);
        // After edit mode is chosen from the action grid, this click on view 811 brings up the
        // editable photo grid that photoCells then reads.
        a.findViewById(811).performClick();
        return photoCells(a);
    }

    /**
     * Walks the tree depth-first in pre-order, testing each parent before its children, so out
     * ends up in layout order. Views that are not ViewGroups are tested only themselves.
     */
    static void collect(View v, Predicate<View> p, List<View> out) {
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
        }
    }

    /**
     * Returns the first match in that pre-order walk, or null when nothing matches.
     */
    static View find(View v, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        collect(v, p, out);
        return out.isEmpty() ? null : out.get(0);
    }

    static File jpeg(File file, int w, int h) throws Exception {
        // mkdirs lets callers pass nested paths such as capturedImages/image.jpg.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The whole image is solid red, so the menu background test can recognise it by a single
        // pixel.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Waits up to 20 s for a savePhotoAfterSet request and returns its storageID, the id the app
     * gave the new photo. lastRequest keeps only the latest request, and the tests that call this
     * do not seed photos, so the request found is the app's own.
     */
    private String awaitUpload() {
        TestSupport.idleMainUntil(() -> server.lastRequest("savePhotoAfterSet") != null, 20000);
        return server.lastRequest("savePhotoAfterSet").get("storageID");
    }

    @Test
    public void galleryPhotoEndsOnTheServerAndInTheRecipe() throws Exception {
        ItemDetailActivity a = openRecipe("106");
        a.findViewById(811).performClick(); // no photos yet: the grid in edit mode
        // With no photos yet, the only cell is the add cell.
        photoCells(a).get(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // 1013 is the request code the app uses for the gallery picker. The camera uses 1012, as
        // asserted in the next test.
        assertEquals(1013, picker.requestCode);

        File picked = jpeg(new File(a.getCacheDir(), "picked.jpg"), 1600, 1200);
        // Feeds a 1600x1200 file back as the picker's result, as a file Uri in the result intent's
        // data.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String sid = awaitUpload();

        Bitmap uploaded = BitmapFactory.decodeByteArray(server.photo(sid), 0, server.photo(sid).length);
        // The uploaded picture is scaled down from 1600 px to 1024 px wide.
        assertEquals(1024, uploaded.getWidth());
        // The new photo becomes the first entry of the server's images list.
        assertEquals(sid, server.recipe("106").getJSONArray("images").getJSONObject(0).getString("storageID"));
        // Local image list entries are JSON strings, so the entry is parsed before its storageID
        // is read.
        JSONObject local = new JSONObject(RecipeHelper.getImageList(ItemDetailActivity.getRecipe(a)).get(0));
        assertEquals(sid, local.getString("storageID"));
        // the local thumbnail: 150 px wide on this small screen
        byte[] thumb = java.nio.file.Files.readAllBytes(new File(RecipeHelper.getCachedImagePath(a, sid, true)).toPath());
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        // and the recipe's cached copy holds it
        assertTrue(RecipeHelper.getImageList(RecipeHelper.getRecipeById(a, "106")).get(0).contains(sid));
    }

    @Test
    public void cameraPhotoAsksPermissionThenUploadsTheCapturedFile() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Reports a camera on the device, so the app offers photo capture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Registers androidx FileProvider under the app's authority. FileProvider needs a
        // registered provider to build the content Uri that EXTRA_OUTPUT points to.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "nl.brivilio.receptenmaker.fileprovider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        ItemDetailActivity a = openRecipe("106");
        a.findViewById(811).performClick(); // no photos yet: the grid in edit mode
        photoCells(a).get(0).performClick();
        // The option in the latest dialog is found by its visible text.
        View takePhoto = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Foto maken"));
        takePhoto.performClick();

        // no permission yet: it is asked, and a refusal only explains
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the permission request intent, so that the next getNextStartedActivityForResult
        // call sees only what the app starts afterwards.
        shadowOf(a).getNextStartedActivityForResult(); // the system's permission screen
        // The result is delivered by hand with the same request code 498 the app used.
        a.onRequestPermissionsResult(498, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("camera"));

        // The shadow grant makes the app's own permission check pass once the granted result is
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(498, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1012, camera.requestCode);
        // the camera app writes its picture where EXTRA_OUTPUT points
        jpeg(new File(a.getFilesDir(), "capturedImages/image.jpg"), 800, 600);
        // No data intent is passed, because the app reads the picture from the file at
        // EXTRA_OUTPUT rather than from the result.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String sid = awaitUpload();
        assertNotNull(server.photo(sid));
    }

    @Test
    public void deleteAndSetAsHeadChangeTheServersRecipe() throws Exception {
        seedPhotos();
        ItemDetailActivity a = openRecipe("106");
        List<View> cells = editPhotoGrid(a);
        assertEquals(4, cells.size()); // three photos and the add cell

        // the star of the second photo makes it the head photo
        ((ViewGroup) cells.get(1)).getChildAt(2).performClick();
        // The server is checked only once the local recipe shows the change. Both flags then flip
        // on the server, leaving exactly one head photo.
        TestSupport.idleMainUntil(() -> RecipeHelper.getImageList(ItemDetailActivity.getRecipe(a)).get(1).contains("\"head_image\":\"1\""), 10000);
        JSONArray images = server.recipe("106").getJSONArray("images");
        assertEquals("0", images.getJSONObject(0).getString("head_image"));
        assertEquals("1", images.getJSONObject(1).getString("head_image"));

        // the cross of the first photo deletes it
        cells = photoCells(a);
        ((ViewGroup) cells.get(0)).getChildAt(1).performClick();
        // Waits until the local list has shrunk from three entries to two.
        TestSupport.idleMainUntil(() -> RecipeHelper.getImageList(ItemDetailActivity.getRecipe(a)).size() == 2, 10000);
        images = server.recipe("106").getJSONArray("images");
        assertEquals(2, images.length());
        // p2 moving to index 0 shows that the first photo, p1, was removed rather than another
        // one.
        assertEquals("p2", images.getJSONObject(0).getString("storageID"));
    }

    private PhotoViewerActivity openViewer(ItemDetailActivity a) {
        // With photos present, clicking view 811 starts the viewer for a result. With no photos,
        // the tests above get the edit grid instead.
        a.findViewById(811).performClick();
        Intent viewerIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Robolectric records started activities without launching them, so the viewer is built
        // from the recorded intent.
        return start(PhotoViewerActivity.class, viewerIntent);
    }

    @Test
    public void tappedPhotoOpensTheViewerTitledByItsPlaceAndKeepingTheScreenOn() throws Exception {
        seedPhotos();
        ItemDetailActivity a = openRecipe("106");
        // Index 1 of the grid is the second photo, hence the title "Foto 2 van 3".
        editPhotoGrid(a).get(1).performClick();
        PhotoViewerActivity v = start(PhotoViewerActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
        assertEquals("Foto 2 van 3", ((TextView) v.findViewById(UiHelper.titleViewId)).getText().toString());
        List<View> pages = new ArrayList<>();
        // Counts the pages whose loaded HTML points at p2's 400x300 image URL on the server.
        // Exactly one page must match.
        collect(v.findViewById(R.id.photoViewPager), p -> p instanceof ZoomableWebView
                && shadowOf((ZoomableWebView) p).getLastLoadDataWithBaseURL().data.contains("src=\"" + server.baseUrl() + "photos/p2/400x300/image.jpg\""), pages);
        assertEquals(1, pages.size());
        assertTrue((v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ((ImageViewPager) v.findViewById(R.id.photoViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Foto 3 van 3", ((TextView) v.findViewById(UiHelper.titleViewId)).getText().toString());
    }

    @Test
    public void makeBackgroundSetsThePreferenceAndTheMenuBackground() throws Exception {
        seedPhotos();
        Context ctx = ApplicationProvider.getApplicationContext();
        // The menu is started before the viewer, so its background ImageView is live when the
        // preference changes.
        MenuActivity menu = start(MenuActivity.class, new Intent(ctx, MenuActivity.class));
        ImageView background = menu.findViewById(R.id.appBackgroundImage);
        // The drawable shown before the change is kept, so that the wait below can tell a newly
        // loaded bitmap from it by identity.
        Object lines = background.getDrawable();
        PhotoViewerActivity v = openViewer(openRecipe("106"));
        // The viewer opens on the first photo, p1, so p1's URL becomes the background.
        v.findViewById(R.id.makeBackgroundButton).performClick();

        String url = server.baseUrl() + "photos/p1/400x300/image.jpg";
        assertEquals(url, ctx.getSharedPreferences("settings", 0).getString("backgroundImagePath_3", null));
        // the menu loads the red photo instead of its lines
        TestSupport.idleMainUntil(() -> background.getDrawable() instanceof BitmapDrawable && background.getDrawable() != lines, 10000);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The centre pixel is checked with margins (red above 200, green below 60) because JPEG
        // compression shifts the pure red slightly.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }

    @Test
    public void aCachedPhotoIsShownAndUsedFromItsLocalFile() throws Exception {
        seedPhotos();
        Context ctx = ApplicationProvider.getApplicationContext();
        // A local 40x30 copy of p1 is cached. The viewer should then use the path returned by
        // getCachedImagePath with false instead of the server URL.
        RecipeHelper.cacheImage(ctx, jpeg(new File(ctx.getCacheDir(), "p1.jpg"), 40, 30), "p1", true);
        String local = RecipeHelper.getCachedImagePath(ctx, "p1", false);
        PhotoViewerActivity v = openViewer(openRecipe("106"));
        ZoomableWebView page = (ZoomableWebView) ((ViewGroup) v.findViewById(R.id.photoViewPager)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("file://" + local));
        v.findViewById(R.id.makeBackgroundButton).performClick();
        assertEquals(local, ctx.getSharedPreferences("settings", 0).getString("backgroundImagePath_3", null));
    }

    @Test
    public void offlineThePhotoViewerDoesNotOpen() throws Exception {
        seedPhotos();
        ItemDetailActivity a = openRecipe("106");
        // A null active network makes the device look offline to the activity.
        shadowOf((android.net.ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(811).performClick();
        // Offline, no viewer is started; the user sees an alert that mentions being offline
        // instead.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("offline"));
    }
}
