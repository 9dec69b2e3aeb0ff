/*
 * Shows a seasonal ingredient calendar. onCreate sets up insets, the toolbar and the listeners,
 * then loadSeasonCalendar fetches the calendar on a background thread as request 1. onResponse
 * parses the reply into seasonData, adds one clickable title view per season and selects the first
 * season. selectSeason colours the titles and picks the month, and showMonth then updates the
 * arrows and the heading before renderIngredients rebuilds the list. The four fields are shared by
 * all of these steps. renderIngredients reads seasonData, so it can only work after a successful
 * response has set it.
 */
package nl.brivilio.receptenmaker;

import app.security.keychain.Analytics;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeizoenskalenderActivity extends AppCompatActivity
    implements View.OnClickListener, ResponseCallback {
   /**
    * Parsed array of season objects. Each has a "title" and a "months" object whose keys are the
    * month names returned by monthName. Only a successful response sets it.
    */
   private JSONArray seasonData;
   /**
    * Title of the season being shown. It is compared with each season's "title" when rendering,
    * and with each title view's tag when colouring.
    */
   private String selectedSeason;
   /**
    * Month on screen, from 1 for January to 12 for December.
    */
   private int currentMonth;

   /**
    * Becomes true on the first arrow tap or swipe. From then on, switching season keeps the chosen
    * month instead of resetting it to today's month.
    */
   private boolean monthChangedByUser;

   /**
    * Empties the list and refills it from every season whose title equals selectedSeason, so two
    * seasons with the same title would both add rows. An ingredient {"name":"X","origin":"Y"}
    * becomes a row showing "•  X" followed by " uit Y" in smaller text.
    */
   private void renderIngredients(int month) {
      LinearLayout layout = findViewById(R.id.groceryList);
      layout.removeAllViews();

      ObservableScrollView scrollView = findViewById(R.id.scrollView);
      // Jumps back to the top so each newly shown month starts at its first row.
      scrollView.scrollTo(0, 0);

      // Set by any added row. It alone decides whether the placeholder text is shown after the
      // loop.
      boolean anyIngredient = false;

      for(int j = 0; j < this.seasonData.length(); ++j) {
         JSONObject season = this.seasonData.optJSONObject(j);
         String title = season.optString("title");
         if (title.equals(this.selectedSeason)) {
            JSONObject months = season.optJSONObject("months");
            // The month number becomes the lookup key, so 3 looks up "Maart". A number outside 1
            // to 12 gives the key "", which would normally find no array.
            JSONArray ings = months.optJSONArray(monthName(month));
            // A season without an array for this month adds nothing. If no season adds any, the
            // placeholder below covers the empty month.
            if (ings == null) {
               continue;
            }

            for(int k = 0; k < ings.length(); ++k) {
               JSONObject ingredient = ings.optJSONObject(k);
               // optString returns "" for a missing name, so such an entry still shows as a bare
               // bullet.
               String text = "•  " + ingredient.optString("name");
               LinearLayout linearLayout = new LinearLayout(this);
               // Horizontal, so the optional origin text sits on the same line as the name.
               linearLayout.setOrientation(LinearLayout.HORIZONTAL);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                   LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               layoutParams.gravity = Gravity.LEFT;
               layoutParams.leftMargin = RecipeHelper.pxFromDp(this, 20);
               layoutParams.rightMargin = RecipeHelper.pxFromDp(this, 20);
               layoutParams.topMargin = RecipeHelper.pxFromDp(this, 2);
               layoutParams.bottomMargin = RecipeHelper.pxFromDp(this, 0);
               layout.addView(linearLayout, layoutParams);
               TextView textView = new TextView(this);
               textView.setText(text);
               textView.setTextColor(Color.parseColor("#333333"));
               // Tablets get text two units larger: 17 against 15 for the name, and 13 against 11
               // for the origin below.
               RecipeHelper.setTextSizeAndFont(this, textView, RecipeHelper.hasTabletLayout(this) ? 17.0F :
                                                                          15.0F, false);
               linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
               String origin = ingredient.optString("origin");
               // optString gives "" when "origin" is absent, so the second text view is added only
               // for a non-empty origin.
               if(!origin.equals("")) {
                  TextView textView2 = new TextView(this);
                  textView2.setText(" uit " + origin);
                  textView2.setPadding(RecipeHelper.pxFromDp(this,0), 0, 0, 0);
                  textView2.setTextColor(Color.parseColor("#333333"));
                  RecipeHelper.setTextSizeAndFont(this, textView2, RecipeHelper.hasTabletLayout(this) ? 13.0F :
                                                                          11.0F, false);
                  linearLayout.addView(textView2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
               }
               anyIngredient = true;
            }
         }
      }

      // Also covers a selectedSeason that matches no season at all, which leaves the list empty
      // apart from this text.
      if(!anyIngredient) {
         TextView textView = new TextView(this);
         textView.setText("Er zijn nog geen ingrediënten opgegeven voor deze maand.");
         textView.setTextColor(Color.parseColor("#333333"));
         RecipeHelper.setTextSizeAndFont(this, textView, RecipeHelper.hasTabletLayout(this) ? 17.0F : 15.0F,
                            false);
         LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
             LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         linearLayoutParams.leftMargin = RecipeHelper.pxFromDp(this, 20);
         layout.addView(textView, linearLayoutParams);
      }
   }

   /**
    * Expects 1 to 12. The arrows are made INVISIBLE rather than GONE at the ends, so the
    * layout does not shift. Previous is hidden in January and next in December.
    */
   private void showMonth(int month) {
      // Stored first, because the arrow and swipe handlers step from currentMonth on their next
      // call.
      this.currentMonth = month;
      if(month > 1)
         findViewById(R.id.previousButton).setVisibility(View.VISIBLE);
      else
         findViewById(R.id.previousButton).setVisibility(View.INVISIBLE);
      if(this.currentMonth < 12)
         findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
      else
         findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
      ((CustomTextView)findViewById(R.id.monthTitle)).setText(monthName(month).toUpperCase());
      renderIngredients(month);
   }

   /**
    * The returned name serves as both the visible heading and the key into each season's "months"
    * object.
    */
   private static String monthName(int month) {
      switch (month) {
         case 1:
            return "Januari";
         case 2:
            return "Februari";
         case 3:
            return "Maart";
         case 4:
            return "April";
         case 5:
            return "Mei";
         case 6:
            return "Juni";
         case 7:
            return "Juli";
         case 8:
            return "Augustus";
         case 9:
            return "September";
         case 10:
            return "Oktober";
         case 11:
            return "November";
         case 12:
            return "December";
         default:
            return "";
      }
   }

   /**
    * Only the season title views are recoloured here. The other children of seasonsLayout carry a
    * different id and are skipped.
    */
   private void selectSeason(String selectedSeason) {
      this.selectedSeason = selectedSeason;

      LinearLayout layout = findViewById(R.id.seasonsLayout);

      for(int i = 0; i < layout.getChildCount(); ++i) {
         View view = layout.getChildAt(i);
         // 0x16fdb is the id shared by all season title views
         if (view.getId() == 0x16fdb) {
            // The tag holds the season title set in onResponse, so exactly the views whose tag
            // equals the chosen title get the accent colour.
            if (view.getTag() != null && view.getTag().equals(selectedSeason)) {
               ((TextView)view).setTextColor(RecipeHelper.getAccentColor());
            } else {
               ((TextView)view).setTextColor(RecipeHelper.getBlackColor());
            }
         }
      }

      // Calendar.MONTH counts from 0, so adding 1 maps January (0) to 1 and December (11) to 12.
      if(!this.monthChangedByUser)
         this.currentMonth = (new GregorianCalendar()).get(Calendar.MONTH) + 1;

      // Runs on every selection, so changing season redraws the list for the same month or for
      // today's month.
      showMonth(this.currentMonth);
   }

   /**
    * Shows only the loading view and hides the main and error panels. The retry button in the
    * error panel calls this again.
    */
   private void loadSeasonCalendar() {
      findViewById(R.id.mainPanel).setVisibility(View.GONE);
      findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
      findViewById(R.id.errorPanel).setVisibility(View.GONE);

      (new Thread(new Runnable() {
         public void run() {
            // The body names the server function. The id 1 passed along is the value onResponse
            // checks before it handles a reply.
            HashMap postData = new HashMap();
            postData.put("function", "getSeizoenskalender");
            RecipeHelper.postWithDefaults(SeizoenskalenderActivity.this,
                SeizoenskalenderActivity.this, postData, 1);
         }
      })).start();
   }

   /**
    * Acts only on replies with request id 1 and branches on the "status" field: "ok" builds the
    * season titles, and anything else shows the retry panel.
    */
   @Override public void onResponse(HashMap data, int requestId) {
      if(requestId == 1) {
         if(data.get("status").equals("ok")) {
            LinearLayout layout = findViewById(R.id.seasonsLayout);
            try {
               // The calendar arrives as a JSON string inside the reply map. A malformed string
               // throws JSONException, which is caught below.
               this.seasonData = new JSONArray((String)data.get("seizoenskalender"));

               // One title view is added per season, in array order. The views are appended to
               // whatever seasonsLayout already contains.
               for(int i = 0; i < this.seasonData.length(); ++i) {
                  JSONObject season = this.seasonData.optJSONObject(i);
                  String title = season.optString("title");
                  TextView textView = new TextView(this);
                  textView.setText(title);
                  // Every title view gets the same id so that onClick and selectSeason can
                  // recognise them. The tag on the next lines tells them apart.
                  textView.setId(0x16fdb);
                  textView.setOnClickListener(this);
                  textView.setMinHeight(RecipeHelper.pxFromDp(this, 40));
                  // Centred vertically within the 40dp minimum height. The gravity below aligns
                  // the title to the right.
                  textView.setGravity(Gravity.CENTER_VERTICAL);
                  textView.setPadding(RecipeHelper.pxFromDp(this, 15), 0, RecipeHelper.pxFromDp(this, 15),
                                      0);
                  textView.setTag(title);
                  textView.setTextColor(RecipeHelper.getBlackColor());
                  RecipeHelper.setTextSizeAndFont(this, textView, RecipeHelper.hasTabletLayout(this) ? 20.0F : 18.0F,
                                     false);
                  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                  layoutParams.gravity = Gravity.RIGHT;
                  layout.addView(textView, layoutParams);
               }

               // The first season is selected by default. An empty array leaves no season selected
               // and no list rendered.
               if(this.seasonData.length() > 0) {
                  selectSeason(this.seasonData.optJSONObject(0).optString("title"));
               }

               findViewById(R.id.mainPanel).setVisibility(View.VISIBLE);
               findViewById(R.id.loadingView).setVisibility(View.GONE);
            } catch(org.json.JSONException e) {
               // A parse error is only printed; no panel visibility is changed on this path.
               e.printStackTrace();
            }
         } else {
            LinearLayout errorLayout = findViewById(R.id.errorPanel);
            // The old error views are removed first, so repeated failures do not stack several
            // error messages.
            errorLayout.removeAllViews();
            findViewById(R.id.loadingView).setVisibility(View.GONE);
            findViewById(R.id.errorPanel).setVisibility(View.VISIBLE);

            UiHelper.addErrorView(this, "Er is tijdelijk een probleem met de verbinding.",
                errorLayout, new View.OnClickListener() {
                   @Override public void onClick(View v) {
                      loadSeasonCalendar();
                   }
                });
         }
      }
   }

   /**
    * Routes every click by view id: the toolbar title, the menu button, the season titles and the
    * two month arrows.
    */
   @Override public void onClick(View view) {
      if(view.getId() == UiHelper.titleViewId) {
         Intent intent = new Intent(this, MenuActivity.class);
         // With these flags an existing menu activity is brought forward instead of a new one
         // being stacked. This screen then finishes.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         startActivity(intent);
         finish();
      } else if(view.getId() == UiHelper.menuButtonId) {
         finish();
      } else if(view.getId() == 0x16fdb) {
         selectSeason((String)view.getTag());
      } else if(view.getId() == R.id.previousButton) {
         // showMonth hides the previous arrow in January and the next arrow in December, so these
         // steps stay within 1 to 12.
         this.monthChangedByUser = true;
         showMonth(this.currentMonth - 1);
      } else if(view.getId() == R.id.nextButton) {
         this.monthChangedByUser = true;
         showMonth(this.currentMonth + 1);
      }
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      UiHelper.setupStatusBar(this);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_seizoenskalender);

      // The title view is padded for the status bar and the cutout. The other views below only get
      // cutout padding at the sides.
      Insetter.builder()
          .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.titleView));

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.headerBar));

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.seasonsLayout));

      Insetter.builder()
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.dateLayout));

      // The list and the error panel consume the navigation-bar insets and take bottom padding
      // equal to the keyboard height.
      Insetter.builder()
          .consume(WindowInsetsCompat.Type.navigationBars())
          .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.groceryList));

      Insetter.builder()
          .consume(WindowInsetsCompat.Type.navigationBars())
          .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
          .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
          .applyToView(findViewById(R.id.errorPanel));

      RecipeHelper.lockPortrait(this);
      UiHelper.setupToolbar(this, this, true, true, false, "Seizoenskalender");
      // Starts the fetch. Nothing can be rendered until the reply sets seasonData.
      loadSeasonCalendar();

      findViewById(R.id.previousButton).setOnClickListener(this);
      findViewById(R.id.nextButton).setOnClickListener(this);

      ObservableScrollView scrollView = findViewById(R.id.scrollView);
      // Scroll gestures step through the months too. A left swipe goes forward and a right
      // swipe goes back. Unlike the arrows, they wrap around, so December goes to January and
      // January goes to December.
      scrollView.setCallback(new SelectionCallback() {
         @Override public void onItemSelected(StateBase baseState) {
            if(baseState.isSwipeLeft()) {
               if(currentMonth < 12) {
                  monthChangedByUser = true;
                  showMonth(currentMonth + 1);
               } else {
                  monthChangedByUser = true;
                  showMonth(1);
               }
            } else if(baseState.isSwipeRight()) {
               if(currentMonth > 1) {
                  monthChangedByUser = true;
                  showMonth(currentMonth - 1);
               } else {
                  monthChangedByUser = true;
                  showMonth(12);
               }
            }
         }
      });

      // Both the screen view and the tracking event are logged on every creation of the activity.
      Analytics.logScreenView("Seasonal calendar");
      RecipeHelper.trackEvent(this, "ObjectDetailView", "Seizoenskalender", "open");
   }
}
