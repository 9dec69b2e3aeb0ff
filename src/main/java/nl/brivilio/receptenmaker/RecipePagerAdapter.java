package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zoomable page per recipe photo. Each photo is a JSON string with "storageID" and "image";
 * the page shows it through the HTML template (assets/photo_viewer.html).
 */
public class RecipePagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList photos;
    private String htmlTemplate;
    private String imageBase;
    private String size;

    /**
     * size is the server's photo size, such as "1024x768".
     */
    public void setData(Activity activity, ArrayList photos, String htmlTemplate, String imageBase, String size) {
        this.activity = activity;
        this.photos = photos;
        this.htmlTemplate = htmlTemplate;
        this.imageBase = imageBase;
        this.size = size;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomableWebView webView = new ZoomableWebView(activity);
        webView.setBackgroundColor(Color.BLACK);
        // A cached photo is a local file.
        webView.getSettings().setAllowFileAccess(true);
        String html = htmlTemplate.replace("imageUrlInput", getImageUrl((String) photos.get(position)));
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        ((ZoomableWebView) object).destroy();
    }

    /**
     * The cached copy when there is one, else the server's photo in the asked size.
     */
    private String getImageUrl(String photo) {
        try {
            JSONObject imageDict = new JSONObject(photo);
            String imagePath = RecipeHelper.getCachedImagePath(activity, imageDict.optString("storageID"), false);
            if (imagePath != null) {
                return "file://" + imagePath;
            }
            return RecipeHelper.getImageBaseUrlFor(activity, imageBase) + imageDict.optString("image") + "/" + size + "/image.jpg";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
