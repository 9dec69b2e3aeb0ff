/*
 * Shows the photos passed in the launch intent in a swipeable pager and keeps the toolbar title at
 * "Foto n van m" as pages move. It also lets the user make the current photo the menu background.
 * onCreate reads the extras, fills the photo_viewer.html asset template with size values, and
 * hands template, photos, image base and a size string to RecipePagerAdapter. onClick handles the
 * toolbar title, the menu button and the background button; the last stores a per-user image path
 * in the "settings" preferences and announces it by local broadcast. onResume and onPause keep the
 * screen awake while the activity is visible, when the extra asks for it.
 */
package nl.brivilio.receptenmaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.joanzapata.iconify.Iconify;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each element is a JSON string with storageID and image keys, parsed only when that photo is
     * made the background.
     */
    private ArrayList photos;
    private String imageBase;
    /**
     * Read from the preventScreenSleep extra, which defaults to false.
     */
    private boolean preventScreenSleep;

    /**
     * Positions are 0-based, so item 2 of a five-page adapter shows "Foto 3 van 5".
     */
    private void updateTitle() {
        final ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.photoViewPager);

        UiHelper.setupToolbar(this, this, false, true, false, "Foto " + (viewPager.getCurrentItem() + 1) + " van " + viewPager.getAdapter().getCount());
    }

    @Override
    public void onClick(View v) {
        // The title brings MenuActivity forward and closes the viewer, while the menu button only
        // closes it.
        if (v.getId() == UiHelper.titleViewId) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else if (v.getId() == UiHelper.menuButtonId) {
            finish();
        } else if (v.getId() == R.id.makeBackgroundButton) {
            ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.photoViewPager);
            int position = viewPager.getCurrentItem();

            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            String image = (String) photos.get(position);
            try {
                JSONObject imageDict = new JSONObject(image);
                String storageID = imageDict.optString("storageID");
                // A cached file path is preferred. Otherwise a remote URL is built as base + image
                // id + "/" + size + "/image.jpg", so id abc on a small screen ends in
                // "abc/400x300/image.jpg".
                String imagePath = RecipeHelper.getCachedImagePath(this, storageID, false);
                if (imagePath == null) {
                    String imageIdentifier = imageDict.optString("image");
                    String size = RecipeHelper.isSmallScreen(PhotoViewerActivity.this) ? "400x300" : "1024x768";
                    imagePath = RecipeHelper.getImageBaseUrlFor(PhotoViewerActivity.this, this.imageBase) + imageIdentifier + "/" + size + "/image.jpg";
                }
                SharedPreferences.Editor editor = preferences.edit();
                // The key carries the current user, so each user keeps a separate background.
                editor.putString("backgroundImagePath_" + RecipeHelper.getCurrentUser(this), imagePath);
                // commit writes synchronously, so the new path is already stored when the
                // broadcast below reaches its receivers.
                editor.commit();
                RecipeHelper.showMessage(this, "De foto is ingesteld als achtergrond van het menu.");

                // Reaches only receivers registered with LocalBroadcastManager in this process.
                Intent intent = new Intent("background_image_path_user_changed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                RecipeHelper.showMessage(this, "De foto kon helaas niet worden ingesteld als achtergrond van het menu.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setupStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        // The bottom bar takes padding for the status bar and top cutout as well as side cutouts,
        // while the image button row is padded only for side cutouts.
        Insetter.builder()
            .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
            .applyToView(findViewById(R.id.bottombarView));

        Insetter.builder()
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
            .applyToView(findViewById(R.id.imagebuttonsView));

        // Starts with an empty title, which updateTitle fills once the adapter is set.
        UiHelper.setupToolbar(this, this, true, true, false, "");

        ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.photoViewPager);
        RecipePagerAdapter pagerAdapter = new RecipePagerAdapter();

        this.photos = this.getIntent().getExtras().getStringArrayList("images");
        this.preventScreenSleep = this.getIntent().getExtras().getBoolean("preventScreenSleep", false);
        this.imageBase = this.getIntent().getStringExtra("imageBase");
        int initialPosition = this.getIntent().getExtras().getInt("initialPosition");

        Display d = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        int width = metrics.widthPixels;
        // The available height is the display height less 66 dp, in pixels.
        int winH = metrics.heightPixels - RecipeHelper.pxFromDp(this, 66);

        String template = "";

        AssetManager assets = this.getAssets();
        try {
            // Reads the whole asset into memory byte by byte. If that fails, the template stays
            // empty and the pager still receives its data.
            InputStream inputStream = assets.open("photo_viewer.html");
            BufferedInputStream buf = new BufferedInputStream(inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int readByte = buf.read();
            while (readByte != -1) {
                byteArrayOutputStream.write((byte)readByte);
                readByte = buf.read();
            }
            buf.close();
            template = byteArrayOutputStream.toString();
            // A display narrower than it is high counts as portrait, setting widthInput to 100%
            // and heightInput to auto; for example, 1080 wide by 2000 high is portrait. Otherwise
            // the two values are swapped.
            if (width < winH) {
                // image portrait
                template = template.replaceAll("widthInput", "100%");
                template = template.replaceAll("heightInput", "auto");
            } else {
                template = template.replaceAll("widthInput", "auto");
                template = template.replaceAll("heightInput", "100%");
            }

            // The placeholders are case-sensitive, so winWidthInput and winHeightInput survive the
            // earlier widthInput and heightInput replacements. The window sizes go into the
            // template converted back to dp.
            template = template.replaceAll("winHeightInput", String.valueOf(RecipeHelper.pxToDp(this, winH)));
            template = template.replaceAll("winWidthInput", String.valueOf(RecipeHelper.pxToDp(this, width)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Same size rule as the background URL built in onClick.
        String size = RecipeHelper.isSmallScreen(PhotoViewerActivity.this) ? "400x300" : "1024x768";
        pagerAdapter.setData(this, this.photos, template, this.imageBase, size);
        viewPager.setAdapter(pagerAdapter);

        // Called after setAdapter so the position refers to the adapter's pages.
        viewPager.setCurrentItem(initialPosition);
        viewPager.setPageMargin(RecipeHelper.pxFromDp(this, 5));
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
        viewPager.setOffscreenPageLimit(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs during a drag too, so the title changes as soon as the current item does.
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });

        this.updateTitle();

        TextView makeBackgroundButton = (TextView)findViewById(R.id.makeBackgroundButton);
        Iconify.addIcons(makeBackgroundButton);
        makeBackgroundButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the screen is kept awake only while this activity is in front.
        if (this.preventScreenSleep) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.preventScreenSleep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
