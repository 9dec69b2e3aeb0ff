/*
 * Shows a list of inspiration themes fetched from the server, plus a search field; either one
 * opens SearchActivity. onCreate sets up insets and the toolbar, then loadInspiratie posts a
 * getInspiratie request on a new thread, with this activity as the ResponseCallback and request
 * type 1. onResponse for that type rebuilds the list through showInspiratieItems, or shows an
 * error view whose retry calls loadInspiratie again. loadInspiratie and onResponse switch
 * loadingContainer and progressContainer in opposite directions, so a progress indicator shows
 * while a request is pending.
 */
package nl.brivilio.receptenmaker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.joanzapata.iconify.Iconify;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspiratieActivity
        extends AppCompatActivity
        implements OnClickListener, ResponseCallback {

    /**
     * Builds one button row per item, each preceded by a 1dp divider, and adds a last divider
     * after the list, so three items give three rows and four dividers. A null array stands for a
     * failed request and shows an error view with a retry action instead.
     */
    private void showInspiratieItems(JSONArray items, LinearLayout wrapper) {
        // Clearing first keeps a reload or a retry from appending a second copy of the list or
        // leaving an old error view in place.
        wrapper.removeAllViews();

        // check if there are items
        if (items != null) {
            // loop through the items
            for (int i = 0; i < items.length(); i++) {
                // add a divider
                addDivider(wrapper);

                // get the item
                final JSONObject item = items.optJSONObject(i);

                // add a button
                LinearLayout itemButton = new LinearLayout(this);
                itemButton.setMinimumHeight(RecipeHelper.pxFromDp(this, 40));
                itemButton.setOrientation(LinearLayout.HORIZONTAL);
                itemButton.setBackgroundColor(Color.WHITE);

                // add the button to the list
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, RecipeHelper.pxFromDp(this, 4), 0, RecipeHelper.pxFromDp(this, 4));
                wrapper.addView(itemButton, lp);

                // add another inner layout to get margins to work inside of itemButton
                LinearLayout itemButtonInner = new LinearLayout(this);
                itemButtonInner.setOrientation(LinearLayout.HORIZONTAL);

                // center the label
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                // The inner layout is centred vertically in the row, so when the row is held at
                // its 40dp minimum the text and arrow sit in the middle rather than at the top.
                itemButton.addView(itemButtonInner, lp);

                // add the text
                TextView itemButtonText = new TextView(this);
                RecipeHelper.setTextSizeAndFont(this, itemButtonText, 20f, false);
                itemButtonText.setTextColor(RecipeHelper.getBlackColor());

                // read the text
                String title = item.optString("title");
                String subtitle = item.optString("subtitle");
                String text;
                // optString returns "" for a missing key, so an item without a subtitle shows only
                // its title.
                if (!subtitle.equals("")) {
                    text = title + " " + subtitle;
                } else {
                    text = title;
                }

                // format the text
                Spannable textSpan = new SpannableString(text);
                // The title keeps full size, and everything from its end onward (the separating
                // space and the subtitle) is drawn at 75%. For title "Pasta" and subtitle "snel",
                // text is "Pasta snel": the first span covers 0 to 5 and the second 5 to 10. With
                // no subtitle the second span is empty, running from the title length to the title
                // length.
                textSpan.setSpan(new RelativeSizeSpan(1), 0, title.length(), 0);
                textSpan.setSpan(new RelativeSizeSpan(0.75f), title.length(), text.length(), 0);

                // add text to button
                itemButtonText.setText(textSpan);
                itemButtonText.setIncludeFontPadding(false);

                // add the text
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp.leftMargin = RecipeHelper.pxFromDp(this, 25);
                lp.rightMargin = RecipeHelper.pxFromDp(this, 10);
                // Width 0 with weight 8 makes the text take all the width left after the
                // unweighted arrow, so long titles wrap instead of pushing the arrow off the row.
                lp.weight = 8f;
                itemButtonInner.addView(itemButtonText, lp);

                // add the arrow
                TextView itemButtonArrow = new TextView(this);
                itemButtonArrow.setText("{fa-chevron-right}");
                itemButtonArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                itemButtonArrow.setTextColor(RecipeHelper.getAccentColor());
                // addIcons must come after setText, because it renders the {fa-chevron-right}
                // placeholder that is already in the view.
                Iconify.addIcons(itemButtonArrow);

                // add the arrow
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lp.rightMargin = RecipeHelper.pxFromDp(this, 15);
                itemButtonInner.addView(itemButtonArrow, lp);

                // add the event handler
                final String trackingTitle = text;
                // The listener captures item, title and subtitle from this loop iteration, so each
                // row opens its own theme.
                itemButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(InspiratieActivity.this, SearchActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("otherTitle", "Inspiratie");
                        // The id "random" and startWithNoSorting "1" only add flags; every item,
                        // random included, still sends its id as the inspiratieId filter.
                        if (item.optString("id").equals("random")) {
                            extras.putBoolean("isInspirationRandomizer", true);
                        }
                        if (item.optString("startWithNoSorting").equals("1")) {
                            extras.putBoolean("startWithNoSorting", true);
                        }
                        // Here the subtitle goes in parentheses, as in "Pasta (snel)". This string
                        // serves as both the screen subtitle and the analytics content name, while
                        // trackEvent gets the plain row text "Pasta snel".
                        String st = title;
                        if (!subtitle.equals("")) {
                            st = st + " (" + subtitle + ")";
                        }
                        extras.putString("otherSubTitle", st);
                        HashMap<String, String> filter = new HashMap<>();
                        filter.put("inspiratieId", item.optString("id"));
                        extras.putSerializable("filter", filter);
                        app.security.keychain.Analytics.logSelectContent("Inspiration", st);
                        RecipeHelper.trackEvent(InspiratieActivity.this, "Inspiratie", "View", trackingTitle);
                        extras.putInt("type", 290);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                });
            }

            // add a final divider
            addDivider(wrapper);
        } else {
            // show an error message
            UiHelper.addErrorView(this, "Er is tijdelijk een probleem met de verbinding.", wrapper, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry repeats the whole request, which switches the screen back to the
                    // progress indicator.
                    loadInspiratie();
                }
            });
        }
    }

    private void addDivider(LinearLayout wrapper) {
        // add a divider
        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(230, 230, 230));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RecipeHelper.pxFromDp(this, 1));
        wrapper.addView(divider, lp);
    }

    private void handleIntent(Intent intent) {

    }

    /**
     * Changes view visibility first, so it has to be called on the UI thread. The network call
     * runs on its own thread, and its answer arrives in onResponse with type 1.
     */
    private void loadInspiratie() {
        findViewById(R.id.loadingContainer).setVisibility(View.GONE);
        findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);

        // run this code in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setup request
                HashMap arguments = new HashMap();
                arguments.put("function", "getInspiratie");

                // The last argument, 1, is the request type that onResponse checks to recognise
                // this reply; the activity is passed as both context and callback.
                RecipeHelper.postWithDefaults(InspiratieActivity.this, InspiratieActivity.this, arguments, 1);
            }
        }).start();
    }

    private void searchFromInput() {
        TextView search = findViewById(R.id.searchview);
        String filter = search.getText().toString();
        if (filter != null && !filter.equals("")) {
            int minimumLength = 3;
            // Length is checked on the raw text without trimming, so "ab" is rejected while "ab "
            // with a trailing space passes.
            if (filter.length() < minimumLength) {
                RecipeHelper.showMessage(InspiratieActivity.this, "Voer een zoekterm van minimaal " + minimumLength + " karakters in");
            } else {
                // Moves focus away from the search field before the next screen opens.
                findViewById(R.id.rootView).requestFocus();
                Intent intent = new Intent(InspiratieActivity.this, SearchActivity.class);
                Bundle extras = new Bundle();
                extras.putString("otherTitle", "Zoeken in openbare recepten");
                extras.putBoolean("searchRequiresMinimumCharacters", true);
                extras.putBoolean("dismissOnCancelSearch", true);
                HashMap<String, String> inputFilter = new HashMap<>();
                inputFilter.put("textFilter", filter);
                // Both routes into SearchActivity in this class send a HashMap under the "filter"
                // extra, here keyed textFilter and for list items keyed inspiratieId.
                extras.putSerializable("filter", inputFilter);
                extras.putInt("type", 1026);
                intent.putExtras(extras);
                startActivity(intent);
            }
        } else {
            RecipeHelper.showMessage(this, "Voer eerst een zoekterm in");
        }
    }

    @Override
    public void onResponse(HashMap json, int type) {
        // A response that arrives after the activity has started finishing is dropped, so the
        // views of a closing screen are not touched.
        if (!isFinishing()) {
            if (type == 1) {
                LinearLayout wrapper = findViewById(R.id.wrapper);
                // Any status other than "ok" shows the connection error with retry; when the
                // status is ok, the inspiratieItems value is cast to JSONArray.
                if (json.get("status").equals("ok")) {
                    showInspiratieItems((JSONArray) json.get("inspiratieItems"), wrapper);
                } else {
                    showInspiratieItems(null, wrapper);
                }

                // Swaps from the progress indicator back to the content in both outcomes, undoing
                // what loadInspiratie set.
                findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.progressContainer).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == UiHelper.titleViewId) {
            Intent mainIntent = new Intent(this, MenuActivity.class);
            // Asks for an existing MenuActivity in the task to be reused rather than stacked
            // again; finish then removes this screen.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);
            finish();
        } else if (view.getId() == UiHelper.menuButtonId) {
            // The menu button just closes this screen and returns to whatever opened it.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setupStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_zoeken_wrapper);
        // The title bar is padded by the status bar and by any display cutout, so its content is
        // not drawn under them.
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.title));
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.header_line));
        // The root view consumes the navigation bar insets and is padded at the bottom by the
        // keyboard height, keeping the search field and list above the on-screen keyboard.
        Insetter.builder()
                .consume(WindowInsetsCompat.Type.navigationBars())
                .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.rootView));

        // prevent orientation changes
        RecipeHelper.lockPortrait(this);

        // enable the back button
        UiHelper.setupToolbar(this, this, getIntent().getExtras().getBoolean("addHomeBtn"), true, false, "Inspiratie");

        // tracking
        app.security.keychain.Analytics.logScreenView("Inspiration");
        RecipeHelper.trackEvent(this, "ObjectDetailView", "Inspiratie", "open");

        Iconify.addIcons((TextView) findViewById(R.id.searchButton));

        // handle the intent
        handleIntent(getIntent());

        // load the inspiration
        loadInspiratie();

        // use the regular font
        RecipeHelper.applyRegularFont(this, findViewById(R.id.searchview));

        final EditText searchInput = findViewById(R.id.searchview);

        // check for enter presses
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            // Only the key-down of Enter starts a search, so one press gives one search. Returning
            // true consumes that event; other keys return false so the field handles typing
            // normally.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchFromInput();
                    return true;
                }
                return false;
            }
        });

        // search on icon
        findViewById(R.id.searchButton).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                searchFromInput();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
