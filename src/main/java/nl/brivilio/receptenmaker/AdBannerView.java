/*
 * Shows one ad as a tappable banner inside the inflated ad_banner layout. setAd stores a JSON
 * object and fills the banner from it: the background color, then either an underlined title or an
 * image loaded through Coil. A click on the banner hands the same stored object to clickListener.
 * The ad field is the only state the two share, so the listener always receives whatever setAd
 * last received, null included.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

import org.json.JSONObject;

public class AdBannerView extends RelativeLayout {
    private JSONObject ad;
    protected JsonCallback clickListener;

    public AdBannerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called from the constructor, so the child views that setAd looks up exist before setAd can
     * run.
     */
    private void init(Context context) {
        // Inflate the views from XML
        LayoutInflater.from(context)
                .inflate(R.layout.ad_banner, this, true);

        // pass the ad to the listener when clicked
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickListener is a protected field with no setter here; without one, taps are
                // ignored.
                if (clickListener != null) {
                    clickListener.onJsonLoaded(ad);
                }
            }
        });
    }

    /**
     * Passing null stores it but leaves colors, text and visibility unchanged, so the banner keeps
     * showing the previous ad while clicks report null.
     */
    protected void setAd(JSONObject ad) {
        this.ad = ad;

        // set the ad
        if (ad != null) {
            // set background color
            if (this.ad.has("backgroundColor")) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for text it cannot parse.
                setBackgroundColor(Color.parseColor(this.ad.optString("backgroundColor")));
            } else {
                setBackgroundColor(Color.WHITE);
            }

            // get the text
            TextView adText = (TextView) findViewById(R.id.adBannerText);

            // check if we have text
            if (this.ad.has("title")) {
                // get the text color
                int textColor;
                if (this.ad.has("textColor")) {
                    textColor = Color.parseColor(this.ad.optString("textColor"));
                } else {
                    textColor = RecipeHelper.getBlackColor();
                }

                // set text
                adText.setText(Html.fromHtml("<u>" + this.ad.optString("title") + "</u>"));
                adText.setTextColor(textColor);

                // set regular font
                RecipeHelper.applyRegularFont(getContext(), adText);
            } else {
                // Clearing the text keeps a title from an earlier setAd call from showing for an
                // ad that has none.
                adText.setText(null);
            }

            // get the image
            ImageView adImage = (ImageView) findViewById(R.id.adBannerImage);

            // show the image only if we have one
            if (this.ad.has("imageUrl")) {
                // An image takes priority: whenever imageUrl is present the title is hidden even
                // though it was set above, so a title is visible only for ads without imageUrl;
                // the image loads asynchronously into adImage.
                adText.setVisibility(View.GONE);
                adImage.setVisibility(View.VISIBLE);

                // load the image
                SingletonImageLoader.get(getContext())
                        .enqueue(new ImageRequest.Builder(getContext())
                                .data(this.ad.optString("imageUrl"))
                                .target(new ImageViewTarget(adImage))
                                .build());
            } else {
                adText.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.GONE);
            }
        }
    }
}
