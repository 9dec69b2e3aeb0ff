/*
 * Shows a grid of cookbooks in three tabs: general, own, and those shared by other users. Requests
 * go to the server through RecipeHelper.postWithDefaults on new threads, and the replies come back
 * to onResponse, which dispatches on the RequestTypes code. A list reply replaces the cached
 * cookbooks array and calls renderCookbooks, but only if its tab is still selected. Tapping a
 * cookbook opens SearchActivity, while a long press on an own cookbook offers sharing and editing;
 * both run behind a progress dialog tied to the shared cancelled flag. When launched with
 * addToKookboekObjectID, the screen becomes a picker: the own tab is forced, and tapping or
 * creating an own cookbook adds that recipe and closes the screen on success.
 */
package nl.brivilio.receptenmaker;

import app.security.keychain.Analytics;

import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import coil3.ImageLoader;
import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KookboekenActivity extends FragmentActivity implements View.OnClickListener, ResponseCallback, SortKeyListener {
    /**
     * Progress dialog currently on screen. ShowProgressDialogTask sets it on the UI thread;
     * dismissPending or the dialog's own button clears it.
     */
    private AlertDialog progressDialog = null;
    /**
     * Set when the user presses the progress dialog's button. Replies to create, fetch, sharing
     * and add requests are then dropped. showProgress resets it to false for each new request.
     */
    private boolean cancelled = false;
    /**
     * Timer that posts the progress dialog. It is replaced on every showProgress, and
     * dismissPending cancels it, which stops a task that has not run yet.
     */
    private Timer progressTimer = null;
    /**
     * Recipe id taken from the addToKookboekObjectID extra. When it is non-null and non-empty,
     * tapping or creating an own cookbook adds this recipe instead of opening the cookbook.
     * handleIntent reassigns it for every intent, so an intent without the extra ends picker mode.
     */
    private String pendingObjectId = null;
    /**
     * Own cookbook chosen through "Wijzigen". It is set before the getKookboek request so the
     * reply can attach selectedRecepten to it and open it. While it is null, a getKookboek reply
     * only closes the progress dialog.
     */
    private JSONObject pendingCookbook = null;
    /**
     * Created on the first reachedLimit reply and reused after that.
     */
    private LimitReachedDialog limitDialog = null;

    /**
     * Request codes passed to postWithDefaults and echoed back to onResponse, which uses them to
     * tell replies apart, so the values must stay distinct. The list codes 1, 2 and 5 are checked
     * against selectedTab so that a late list reply for another tab is discarded.
     */
    interface RequestTypes {
        int getKookboeken_kb = 1;
        int getKookboeken_user = 2;
        int getKookboek = 3;
        int createNewKookboek = 4;
        int getKookboeken_otherUser = 5;
        int setKookboekOpenbaarValue = 6;
        int putReceptIntoKookboek = 7;
    }

    /**
     * Cookbooks of the tab loaded last, as sent by the server; null until the first successful
     * load. renderCookbooks draws this list, and the sharing code finds and updates entries in it
     * by id.
     */
    private JSONArray cookbooks = null;

    /**
     * Also decides which list request loadCookbooks sends and which list reply onResponse accepts.
     */
    private int selectedTab = 0; // 0 = general, 1 = own, 2 = other users

    @Override
    public void onResponse(HashMap data, int requestCode) {
        if (isFinishing()) {
            return;
        }

        if (requestCode == RequestTypes.createNewKookboek) {
            // The user dismissed the progress dialog, so the newly created cookbook is neither
            // opened nor used.
            if (cancelled) {
                return;
            }

            // Stops the progress timer and closes the dialog before any follow-up dialog or screen
            // appears.
            dismissPending();

            if (data.get("status").equals("ok")) {
                // Builds the cookbook locally instead of fetching it again. It has type own, the
                // stored username as title, an empty subtitle and an empty recipe list, with id
                // and userId taken from the reply.
                JSONObject cookbookJSON = new JSONObject();
                try {
                    cookbookJSON.put("selectedRecepten", new JSONArray());
                    cookbookJSON.put("title", RecipeHelper.getStoredUsername(this));
                    cookbookJSON.put("subtitle", "");
                    cookbookJSON.put("id", data.get("kookboekID"));
                    cookbookJSON.put("userId", data.get("userId"));
                    cookbookJSON.put("type", "own");
                    // Outside picker mode, the new cookbook opens with fromPending true, so
                    // openCookbook passes its empty selectedRecepten list and uses type 770 | 0x40
                    // = 834.
                    if (pendingObjectId == null || pendingObjectId.equals("")) {
                        openCookbook(cookbookJSON, true);
                    }
                    else {
                        // In picker mode, the pending recipe goes into the new cookbook; that
                        // request shows its own progress dialog.
                        addRecipeToCookbook(cookbookJSON.optString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.");
                }
            }
            else if (data.get("status").equals("reachedLimit")) {
                if (limitDialog == null) {
                    limitDialog = new LimitReachedDialog(this);
                }
                // The server refused because the limit on own cookbooks is reached, so the
                // subscription dialog for that limit is shown.
                limitDialog.showSubscriptionDialog(LimitReachedDialog.TYPE_OWN_COOKBOOKS);
            }
            else {
                RecipeHelper.showMessage(this, "Een nieuwe kookboek kon niet worden aangemaakt. Probeer het later nog eens.");
            }
        }
        else if (requestCode == RequestTypes.getKookboek) {
            if (cancelled) {
                return;
            }

            dismissPending();

            if (!data.get("status").equals("ok")) {
                RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.");
            }
            else {
                // Acts only after a "Wijzigen" choice has set pendingCookbook. The reply carries
                // selectedRecepten as a JSON string, which is parsed into an array and stored on
                // that cached object.
                if (pendingCookbook != null) {
                    try {
                        JSONArray selectedRecepten = new JSONArray((String) data.get("selectedRecepten"));
                        pendingCookbook.put("selectedRecepten", selectedRecepten);
                    } catch (JSONException e) {
                        // A parse failure is only logged, and the cookbook is still opened below
                        // with whatever selectedRecepten it already held.
                        e.printStackTrace();
                    }
                    // fromPending true makes openCookbook pass the recipe list and head recipe
                    // instead of a filter.
                    openCookbook(pendingCookbook, true);
                }
            }
        }
        else if (requestCode == RequestTypes.setKookboekOpenbaarValue) {
            if (cancelled) {
                return;
            }

            dismissPending();

            if (!data.get("status").equals("ok")) {
                RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het veranderen van de instelling. Probeer het later nog eens.");
            }
            else {
                // The reply names the cookbook that changed, which is matched against the cached
                // entries by its string id.
                String cookbookId = (String) data.get("kookboekID");

                // The cached entry is updated in place because showSharedDialog and getCookbookShareLink
                // read openbaar and kookboekCode from this list. It breaks out of the loop only
                // after both puts succeed.
                for (int i = 0; i < cookbooks.length(); i++) {
                    JSONObject cookbook = cookbooks.optJSONObject(i);
                    if (cookbook.optString("id").equals(cookbookId)) {
                        try {
                            cookbook.put("openbaar", (String) data.get("openbaar"));
                            cookbook.put("kookboekCode", (String) data.get("kookboekCode"));
                            break;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // openbaar "1" means sharing was just turned on, so the share dialog opens; it
                // needs the fresh kookboekCode stored above. "0" only shows a toast, and any other
                // value shows nothing.
                if (data.get("openbaar").equals("1")) {
                    showSharedDialog(cookbookId);
                }
                else if (data.get("openbaar").equals("0")) {
                    RecipeHelper.showToastShort(this, "Delen uitgeschakeld");
                }

                // Announces the change through LocalBroadcastManager under the action
                // kookboek_edited.
                Intent intent = new Intent("kookboek_edited");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        else if (requestCode == RequestTypes.putReceptIntoKookboek) {
            if (cancelled) {
                return;
            }

            dismissPending();

            if (data.get("status").equals("ok")) {
                RecipeHelper.showToastShort(this, "Recept toegevoegd");

                Intent intent = new Intent("kookboek_edited");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // When the reply includes kookboekenForDisplay, a second broadcast
                // (kookboekForDisplayChanged) forwards it together with objectID, both as the raw
                // strings from the reply.
                if (data.get("kookboekenForDisplay") != null) {
                    Intent intent3 = new Intent("kookboekForDisplayChanged");
                    intent3.putExtra("objectID", (String) data.get("objectID"));
                    intent3.putExtra("kookboekenForDisplay", (String) data.get("kookboekenForDisplay"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
                }

                // Picker mode ends here: the activity closes once the recipe is added. On failure
                // it stays open and shows a message.
                finish();
            }
            else {
                RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het toevoegen van het recept aan het kookboek. Probeer het later nog eens.");
            }
        }
        else if ((requestCode == RequestTypes.getKookboeken_kb && selectedTab == 0) || (requestCode == RequestTypes.getKookboeken_user && selectedTab == 1) ||
                (requestCode == RequestTypes.getKookboeken_otherUser && selectedTab == 2)) {

            // Reached only for a list reply that matches the tab still selected. For example, a
            // getKookboeken_kb reply (code 1) that arrives after the user switched to tab 1 fails
            // every test and is dropped silently, so the newer request fills the screen.
            if (data.get("status").equals("ok")) {
                try {
                    // The list arrives as a JSON string. A parse error leads to the same
                    // connection-error view as a status other than ok.
                    cookbooks = new JSONArray((String) data.get("kookboeken"));
                    renderCookbooks();
                    // Reverses what loadCookbooks set up: the list is shown and the spinner and
                    // error view are hidden.
                    findViewById(R.id.view_cookbooks).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.layout_error).setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showConnectionError();
                }
            }
            else {
                showConnectionError();
            }
        }
    }

    @Override
    public void onSortKeySelected(String sortKey) {
        // Popping the fragment empties the back stack, so the back stack listener fades the
        // overlay out. saveSortKey then stores the key and reloads the list.
        popSortFragment();
        saveSortKey(sortKey);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the current tab each time the screen returns, so the list reflects changes made
        // while another screen was on top.
        loadCookbooks();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Android calls onResume after onNewIntent, so the tab chosen here is loaded by the reload
        // in onResume.
        handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setupStatusBar(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kookboeken);

        // Window inset padding; sides are bit flags (1 = left, 2 = top, 4 = right, 8 = bottom)
        Insetter.builder().padding(WindowInsetsCompat.Type.statusBars(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.titleBar));
        // The button bar, the sort bar and the tab bar are kept clear of display cutouts on the
        // left and right only.
        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.layout_buttons));
        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.layout_sort));
        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.layout_tabs));
        // The main grid consumes the navigation bar insets and is padded at the bottom by the
        // keyboard (IME) inset, plus cutouts on either side.
        Insetter.builder().consume(WindowInsetsCompat.Type.navigationBars()).padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.mainLayout));

        RecipeHelper.lockPortrait(this);

        // Iconify turns icon markup in the sort label's text into icon glyphs.
        Iconify.addIcons(((TextView) findViewById(R.id.icon_sort)));

        TextView newCookbookButton = (TextView) findViewById(R.id.view_addCookbook);
        newCookbookButton.setOnClickListener(this);

        TextView infoButton = (TextView) findViewById(R.id.helpButton);
        infoButton.setOnClickListener(this);

        findViewById(R.id.button_sort).setOnClickListener(this);

        RecipeHelper.applyRegularFont(this, newCookbookButton, infoButton, findViewById(R.id.textview_sort));

        // getExtras() is dereferenced without a check, so the launching intent must carry extras.
        // addHomeBtn defaults to false when absent.
        UiHelper.setupToolbar(this, this, getIntent().getExtras().getBoolean("addHomeBtn"), true, false, "Kookboeken");

        findViewById(R.id.view_tab1).setOnClickListener(this);
        findViewById(R.id.view_tab2).setOnClickListener(this);
        findViewById(R.id.view_tab3).setOnClickListener(this);

        // Colours the tabs for the default general tab; handleIntent may then switch to another
        // tab.
        updateTabColors();

        // handleIntent only picks the tab; the first load happens in onResume.
        handleIntent(getIntent());

        // The listener fades out the sort overlay once the back stack is empty.
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The column count in renderCookbooks depends on the current screen width, so the grid is
        // rebuilt from the cached list without a new request.
        renderCookbooks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a waiting progress timer and closes an open progress dialog so neither outlives
        // the activity.
        dismissPending();
    }

    @Override
    public void onClick(View v) {
        // The title view returns to MenuActivity using the CLEAR_TOP and REORDER_TO_FRONT flags,
        // then closes this screen.
        if (v.getId() == UiHelper.titleViewId) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        else if (v.getId() == UiHelper.menuButtonId) {
            // The menu button acts as back and simply closes this screen.
            finish();
        }
        else if (v.getId() == R.id.view_tab1) { // general
            // Each tab handler sets the tab first, then recolours, then loads, because
            // loadCookbooks reads selectedTab on its worker thread to choose the request.
            selectedTab = 0;
            updateTabColors();
            loadCookbooks();
        }
        else if (v.getId() == R.id.view_tab2) { // own
            selectedTab = 1;
            updateTabColors();
            loadCookbooks();
        }
        else if (v.getId() == R.id.view_tab3) { // other user
            selectedTab = 2;
            updateTabColors();
            loadCookbooks();
        }
        else if (v.getId() == R.id.view_addCookbook) {
            createCookbook();
        }
        else if (v.getId() == R.id.helpButton) {
            RecipeHelper.showMessage(this, "Houd je vinger ingedrukt op een kookboek en je kunt het eenvoudig aanpassen of delen!");
        }
        else if (v.getId() == R.id.button_sort) {
            showOverlay();

            SortFragment fragment = new SortFragment();
            Bundle args = new Bundle();
            args.putBoolean("isSortKookboeken", true);
            // Passed to the fragment as activeSortKey; it is an empty string when no key has been
            // stored.
            String activeSort = getSharedPreferences("settings", MODE_PRIVATE).getString("sortKookboekenUserKey", "");
            args.putString("activeSortKey", activeSort);
            fragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.overlay, fragment, SortFragment.TAG);
            // Putting the fragment on the back stack under SortFragment.TAG lets popSortFragment
            // remove exactly this entry and lets the back button close it.
            fragmentTransaction.addToBackStack(SortFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Reads the mode extras in this order: showOtherUsersTabOnOpen, then showOwnTabOnOpen, then a
     * recipe to add. The first match wins, and with none the current tab stays. pendingObjectId is
     * always taken from the extra first, so picker mode is active even when one of the tab flags
     * wins.
     */
    private void handleIntent(Intent intent) {
        pendingObjectId = intent.getStringExtra("addToKookboekObjectID");

        if (intent.getBooleanExtra("showOtherUsersTabOnOpen", false)) {
            selectedTab = 2;
            updateTabColors();
        }
        else if (intent.getBooleanExtra("showOwnTabOnOpen", false)) {
            selectedTab = 1;
            updateTabColors();
        }
        else if (pendingObjectId != null && !pendingObjectId.equals("")) {
            // Picker mode hides the tabs and forces the own tab, because handleCookbookTap adds
            // the recipe only to cookbooks of type own.
            findViewById(R.id.layout_tabs).setVisibility(View.GONE);
            selectedTab = 1;
            updateTabColors();
        }
    }

    /**
     * Sends the pending recipe id together with the chosen cookbook id. On success, the
     * putReceptIntoKookboek reply broadcasts the change and finishes the activity. pendingObjectId
     * is read on the worker thread, when the request is built.
     */
    private void addRecipeToCookbook(final String cookbookId) {
        showProgress("Recept wordt toegevoegd aan kookboek..");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> postVals = new HashMap<String, String>();
                postVals.put("function", "putReceptIntoKookboek");
                postVals.put("objectID", pendingObjectId);
                postVals.put("kookboekID", cookbookId);
                RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.putReceptIntoKookboek);
            }
        }).start();
    }

    /**
     * Asks the server for a new own cookbook. The reply opens it, adds the pending recipe to it,
     * or shows the limit dialog.
     */
    private void createCookbook() {
        showProgress("Kookboek wordt aangemaakt..");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> postVals = new HashMap<String, String>();
                postVals.put("function", "createNewKookboek");
                RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.createNewKookboek);
            }
        }).start();
    }

    /**
     * A null key removes the stored sort, so the own tab is then requested without sortKey.
     * apply() updates the in-memory preferences at once, so the reload below already sees the new
     * value.
     */
    private void saveSortKey(String sortKey) {
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        if (sortKey == null) {
            editor.remove("sortKookboekenUserKey");
        }
        else {
            editor.putString("sortKookboekenUserKey", sortKey);
        }
        editor.apply();
        loadCookbooks();
    }

    /**
     * Gives the selected tab the accent colour and removes its click listener, so tapping the
     * active tab does not reload it. The other two tabs get black text and this activity back as
     * their listener.
     */
    private void updateTabColors() {
        TextView tabView = (TextView) findViewById(R.id.view_tab1);
        if (selectedTab == 0) {
            tabView.setTextColor(RecipeHelper.getAccentColor());
            tabView.setOnClickListener(null);
        }
        else {
            tabView.setTextColor(RecipeHelper.getBlackColor());
            tabView.setOnClickListener(this);
        }

        tabView = (TextView) findViewById(R.id.view_tab2);
        if (selectedTab == 1) {
            tabView.setTextColor(RecipeHelper.getAccentColor());
            tabView.setOnClickListener(null);
        }
        else {
            tabView.setTextColor(RecipeHelper.getBlackColor());
            tabView.setOnClickListener(this);
        }

        tabView = (TextView) findViewById(R.id.view_tab3);
        if (selectedTab == 2) {
            tabView.setTextColor(RecipeHelper.getAccentColor());
            tabView.setOnClickListener(null);
        }
        else {
            tabView.setTextColor(RecipeHelper.getBlackColor());
            tabView.setOnClickListener(this);
        }
    }

    /**
     * Switches to the spinner view, then sends the list request for the selected tab on a new
     * thread. Each tab uses its own request code, which onResponse checks against selectedTab when
     * the reply arrives.
     */
    private void loadCookbooks() {
        findViewById(R.id.view_cookbooks).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_error).setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> postVals = new HashMap<String, String>();

                if (selectedTab == 0) { // general
                    Analytics.logScreenView("Cookbooks general");

                    postVals.put("function", "getKookboeken");
                    RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.getKookboeken_kb);
                }
                else if (selectedTab == 1) { // own
                    Analytics.logScreenView("Cookbooks user");

                    postVals.put("function", "getKookboekenUser");
                    // Only the own tab is sorted. The key comes from saveSortKey and is left out
                    // of the request when it is empty.
                    String activeSort = getSharedPreferences("settings", MODE_PRIVATE).getString("sortKookboekenUserKey", "");
                    if (activeSort != null && !activeSort.isEmpty()) {
                        postVals.put("sortKey", activeSort);
                    }
                    RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.getKookboeken_user);
                }
                else if (selectedTab == 2) { // other users
                    Analytics.logScreenView("Cookbooks other users");

                    postVals.put("function", "getKookboekenOtherUser");
                    RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.getKookboeken_otherUser);
                }
            }
        }).start();
    }

    /**
     * Replaces the error layout's content with a fresh error view whose retry action calls
     * loadCookbooks. Clearing it first stops repeated failures from stacking error views.
     */
    private void showConnectionError() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_error);
        mainLayout.removeAllViews();
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.layout_error).setVisibility(View.VISIBLE);

        UiHelper.addErrorView(this, "Er is tijdelijk een probleem met de verbinding.", mainLayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCookbooks();
            }
        });
    }

    /**
     * Adds a horizontal row, centred in the grid and exactly numColumns * cellWidth wide, so cells
     * line up from the left inside a centred block. For example, 2 columns of 510 px give a 1020
     * px row. The top padding is 5 dp when requested, otherwise 0.
     */
    private LinearLayout addRow(LinearLayout mainLayout, boolean _addTopPadding, int numColumns, int cellWidth) {
        LinearLayout row = new LinearLayout(KookboekenActivity.this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, (_addTopPadding ? RecipeHelper.pxFromDp(KookboekenActivity.this, 5) : 0), 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth * numColumns, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.addView(row, params);
        return row;
    }

    /**
     * Rebuilds the whole grid from the cached cookbooks. It clears the grid, scrolls to the top
     * and shows the sort bar only on the own tab. Cells are then laid out in rows holding as many
     * of them as fit in the screen width, each 150 dp of image plus 20 dp.
     */
    private void renderCookbooks() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mainLayout.removeAllViews();

        ((ScrollView)findViewById(R.id.view_cookbooks)).scrollTo(0, 0);

        ViewGroup sortLayout = (ViewGroup) findViewById(R.id.layout_sort);
        if (selectedTab == 1) {
            sortLayout.setVisibility(View.VISIBLE);
        }
        else {
            sortLayout.setVisibility(View.GONE);
        }

        // The hint appears only on the other-users tab after a load that succeeded but returned
        // nothing. A null list, meaning nothing has loaded yet, shows no hint.
        if (selectedTab == 2 && cookbooks != null && cookbooks.length() == 0) {
            CustomTextView tv = new CustomTextView(this);
            tv.setText("Je hebt nog geen kookboeken van andere gebruikers toegevoegd. Vraag aan je vrienden of ze hun kookboeken met je delen!");
            tv.styledFlag = true;
            tv.setPadding(RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 10));
            RecipeHelper.setTextSizeAndFont(this, tv, 17, false);
            tv.applyFormatting();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            mainLayout.addView(tv, params);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        KookboekenActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        final int cellMarginBottom = RecipeHelper.pxFromDp(this, 10);
        final int cellMarginWidth = RecipeHelper.pxFromDp(this, 10);
        final int imageWidth = RecipeHelper.pxFromDp(this, 150);
        final int cellWidth = imageWidth + RecipeHelper.pxFromDp(this, 20);
        // Integer division; for example, a width of 1080 px and a cellWidth of 510 px give 2
        // columns.
        final int numColumns = width / cellWidth;

        if (cookbooks != null) {
            ViewGroup row = null;
            int itemsOnRow = 0;

            for (int i = 0; i < cookbooks.length(); i++) {
                // A new row starts for the first item and whenever the previous row was marked
                // full by resetting itemsOnRow to 0.
                if (row == null || itemsOnRow == 0) {
                    row = addRow(mainLayout, true, numColumns, cellWidth);
                }

                // Final so the listeners below capture this entry. They act on the object held in
                // the cached list, which is the same object the sharing code updates.
                final JSONObject cookbook = cookbooks.optJSONObject(i);

                LinearLayout imageTextLayout = new LinearLayout(this);
                imageTextLayout.setOrientation(LinearLayout.VERTICAL);
                imageTextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCookbookTap(cookbook);
                    }
                });
                // Only own cookbooks get the long-press menu; every cell gets the tap handler.
                if (cookbook.optString("type").equals("own")) {
                    imageTextLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showCookbookMenu(cookbook);
                            return true;
                        }
                    });
                }

                ImageView imageView = new ImageView(this);

                String imageUrl = cookbook.optString("imageUrl");
                Object resourceOrUrl = imageUrl;

                // Own and other-user cookbooks that have an image get a centre-cropped, sized URL
                // built from their entry. General cookbooks use imageUrl as given.
                if ((cookbook.optString("type").equals("own") || cookbook.optString("type").equals("otherUser")) && !imageUrl.equals("")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    imageUrl = RecipeHelper.buildSizedImageUrlFromJson(this, imageUrl, cookbook, true);
                    resourceOrUrl = imageUrl;
                }

                ImageLoader imageLoader = SingletonImageLoader.get(this);
                int placeholderRes = RecipeHelper.isSmallScreen(this) ? R.drawable.placeholder_small : R.drawable.placeholder;
                int noImageRes = RecipeHelper.isSmallScreen(this) ? R.drawable.no_image_small : R.drawable.no_image;
                ImageRequest.Builder builder = UiHelper.imageRequestBuilder(KookboekenActivity.this, placeholderRes, noImageRes);
                // An empty URL loads the no_image drawable directly instead of a URL, using the
                // small variant on small screens.
                if (imageUrl.equals("")) {
                    resourceOrUrl = (RecipeHelper.isSmallScreen(KookboekenActivity.this) ? R.drawable.no_image_small : R.drawable.no_image);
                }
                imageLoader.enqueue(builder.data(resourceOrUrl).target(new ImageViewTarget(imageView)).build());

                // A fixed 150 dp square, matching the imageWidth used for the column arithmetic.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RecipeHelper.pxFromDp(this, 150), RecipeHelper.pxFromDp(this, 150));
                params.gravity = Gravity.LEFT;
                imageTextLayout.addView(imageView, params);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = cellMarginWidth;
                params.rightMargin = cellMarginWidth;
                params.topMargin = RecipeHelper.pxFromDp(this, 5);
                params.gravity = Gravity.LEFT;
                params.bottomMargin = cellMarginBottom;
                // The 10 dp margins on the left and right are the 20 dp that cellWidth adds to
                // imageWidth.
                row.addView(imageTextLayout, params);

                CustomTextView textView = new CustomTextView(this);
                String titleForFont1 = null;
                String titleForFont2 = null;

                // Own cookbooks show the subtitle as the main line and the title as the accent
                // line; other cookbooks show the title first and the subtitle below. An empty
                // subtitle becomes "(naamloos)". For example, an own cookbook with title T and no
                // subtitle shows "(naamloos)" over T.
                titleForFont2 = cookbook.optString("subtitle");
                if (titleForFont2.equals("")) {
                    titleForFont2 = "(naamloos)";
                }

                titleForFont1 = cookbook.optString("title");

                if (cookbook.optString("type").equals("own")) {
                    textView.setText(titleForFont2);
                }
                else {
                    textView.setText(titleForFont1);
                }

                textView.styledFlag = true;
                RecipeHelper.setTextSizeAndFont(this, textView, 17, false);
                textView.applyFormatting();

                params = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                params.topMargin = RecipeHelper.pxFromDp(this, 10);
                imageTextLayout.addView(textView, params);

                textView = new CustomTextView(this);
                // The accent line is limited to one line and ends with an ellipsis when it is too
                // long.
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                if (cookbook.optString("type").equals("own")) {
                    titleForFont2 = titleForFont1;
                }
                textView.setText(titleForFont2);

                RecipeHelper.setTextSizeAndFont(this, textView, 13, false);
                textView.applyFormatting();

                textView.setTextColor(RecipeHelper.getAccentColor());
                params = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                imageTextLayout.addView(textView, params);

                itemsOnRow++;

                // Marks the row full when no whole cell fits in the remaining width. With a width
                // of 1080 and a cellWidth of 510, after two items 1080 - 1020 = 60 < 510, so the
                // next item opens a new row.
                if (width - (itemsOnRow * cellWidth) < cellWidth) {
                    itemsOnRow = 0;
                }
            }
        }
    }

    /**
     * Builds the share message. A subtitle of "Pasta" gives "Bekijk mijn kookboek! Pasta", and an
     * empty subtitle gives only the prefix.
     */
    private static String buildShareText(JSONObject cookbook) {
        if (!cookbook.optString("subtitle").equals("")) {
            return "Bekijk mijn kookboek! " + cookbook.optString("subtitle");
        }
        else {
            return "Bekijk mijn kookboek!";
        }
    }

    /**
     * Own cookbooks in picker mode receive the pending recipe. Every other tap, on other-user and
     * general cookbooks too, opens the cookbook with fromPending false.
     */
    private void handleCookbookTap(JSONObject cookbook) {
        if (cookbook.optString("type").equals("own")) {
            if (pendingObjectId == null || pendingObjectId.equals("")) {
                openCookbook(cookbook, false);
            }
            else {
                addRecipeToCookbook(cookbook.optString("id"));
            }
        }
        else {
            openCookbook(cookbook, false);
        }
    }

    /**
     * Starts SearchActivity with a bundle holding the titles, the background image and an int type
     * that tells the kinds of cookbook apart. fromPending makes own cookbooks pass their recipe
     * list instead of a filter.
     */
    private void openCookbook(final JSONObject cookbook, boolean fromPending) {
        Intent intent = new Intent(KookboekenActivity.this, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("otherTitle", cookbook.optString("title"));
        bundle.putString("kookboekTitle", cookbook.optString("subtitle"));
        bundle.putString("otherSubTitle", cookbook.optString("subtitle"));
        bundle.putString("otherBackgroundImageUrl", cookbook.optString("backgroundImageUrl"));

        int type;
        HashMap<String, String> filter;

        // General cookbooks, meaning neither own nor otherUser, are logged as viewed and filtered
        // by the owner's userId.
        if (!cookbook.optString("type").equals("own") && !cookbook.optString("type").equals("otherUser")) {
            Analytics.logSelectContent("Cookbooks", cookbook.optString("title") + " " + cookbook.optString("subtitle"));
            RecipeHelper.trackEvent(this, "Kookboeken", "View", cookbook.optString("title") + " " + cookbook.optString("subtitle"));

            filter = new HashMap<String, String>();
            filter.put("otherDataUserId", cookbook.optString("userId"));
            bundle.putSerializable("filter", filter);

            type = 290;
        }
        else {
            if (cookbook.optString("type").equals("own")) {
                // Sends a one-way notice that an own cookbook was opened. It passes a null
                // callback and request code 0, so no reply reaches onResponse.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> postVals = new HashMap<String, String>();
                        postVals.put("function", "openedOwnKookboek");
                        postVals.put("kookboekId", cookbook.optString("id"));
                        RecipeHelper.postWithDefaults(KookboekenActivity.this, null, postVals, 0);
                    }
                }).start();
            }

            // After a create or "Wijzigen" reply, the recipe ids are copied into an ArrayList so
            // they can go into the bundle as a Serializable. A missing headRecept becomes an empty
            // string through optString.
            if (fromPending && cookbook.optString("type").equals("own")) {
                JSONArray recipeIds = cookbook.optJSONArray("selectedRecepten");
                ArrayList<String> recipeIdArray = new ArrayList<String>();
                for (int i = 0; i < recipeIds.length(); i++) {
                    recipeIdArray.add(recipeIds.optString(i));
                }

                bundle.putSerializable("selectedRecepten", recipeIdArray);
                bundle.putString("kookboekReceptHeadId", cookbook.optString("headRecept"));

                type = 770;
            }
            else {
                // Otherwise the cookbook is identified by a kookboekId filter.
                filter = new HashMap<String, String>();
                filter.put("kookboekId", cookbook.optString("id"));
                bundle.putSerializable("filter", filter);

                type = 258;
            }

            bundle.putString("kookboekID", cookbook.optString("id"));

            // Adds the owner kind to the base type. For example, 258 | 0x40 = 322 for an own
            // cookbook opened by a tap, 770 | 0x40 = 834 after a fetch, and 258 | 0x80 = 386 for
            // an other-user cookbook.
            if (cookbook.optString("type").equals("own")) {
                type |= 0x40;
            }
            else if (cookbook.optString("type").equals("otherUser")) {
                type |= 0x80;
            }
        }

        bundle.putInt("type", type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Long-press menu for own cookbooks. When openbaar is "1", the first entry opens the share
     * dialog; otherwise it turns sharing on, and the reply then opens the share dialog. "Wijzigen"
     * fetches the cookbook again before opening it.
     */
    private void showCookbookMenu(final JSONObject cookbook) {
        final boolean isShared = cookbook.optString("openbaar").equals("1");

        final Dialog dialog = new Dialog(KookboekenActivity.this);

        LinearLayout layout = new LinearLayout(KookboekenActivity.this);
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);

        CustomTextView tv = new CustomTextView(this);
        tv.styledFlag = true;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(isShared ? "Delen beheren" : "Delen");
        tv.underlineAll = true;
        tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (isShared) {
                    showSharedDialog(cookbook.optString("id"));
                }
                else {
                    changeSharing(true, true, cookbook);
                }
            }
        });
        tv.applyFormatting();
        layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tv = new CustomTextView(this);
        tv.styledFlag = true;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText("Wijzigen");
        tv.underlineAll = true;
        tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 60), RecipeHelper.pxFromDp(this, 20));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                showProgress("Kookboek wordt opgehaald..");
                // Stored before the request starts so the getKookboek reply finds it.
                pendingCookbook = cookbook;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> postVals = new HashMap<String, String>();
                        postVals.put("function", "getKookboek");
                        postVals.put("kookboekID", cookbook.optString("id"));
                        RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.getKookboek);
                    }
                }).start();
            }
        });
        tv.applyFormatting();
        layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside the menu closes it without any action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Looks the cookbook up in the cached list by id and shows a dialog with its share link and
     * the copy, e-mail, social and disable actions. It returns after the first match, and if no
     * entry matches nothing is shown. The link is built from the cached entry, which is why the
     * openbaar reply writes kookboekCode there first.
     */
    private void showSharedDialog(String cookbookId) {
        for (int i = 0; i < cookbooks.length(); i++) {
            final JSONObject cookbook = cookbooks.optJSONObject(i);
            if (cookbook.optString("id").equals(cookbookId)) {
                final Dialog dialog = new Dialog(KookboekenActivity.this);

                LinearLayout layout = new LinearLayout(KookboekenActivity.this);
                layout.setBackgroundColor(Color.WHITE);
                layout.setOrientation(LinearLayout.VERTICAL);

                CustomTextView tv = new CustomTextView(this);
                tv.styledFlag = true;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                String text = "Het kookboek is nu gedeeld via:\n" + RecipeHelper.getCookbookShareLink(this, cookbook);
                tv.setText(text);
                tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
                tv.applyFormatting();
                layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                tv = new CustomTextView(this);
                tv.styledFlag = true;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text = "Kope\u00ebr adres";
                tv.setText(text);
                tv.underlineAll = true;
                tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // copyToClipboard returns whether the copy succeeded, and the message
                        // reports either outcome.
                        if (RecipeHelper.copyToClipboard(KookboekenActivity.this, "Kookboek", RecipeHelper.getCookbookShareLink(KookboekenActivity.this, cookbook))) {
                            RecipeHelper.showMessage(KookboekenActivity.this, "Het adres is naar je klembord gekopie\u00ebrd");
                        }
                        else {
                            RecipeHelper.showMessage(KookboekenActivity.this, "Het adres kon helaas niet naar je klembord worden gekopie\u00ebrd");
                        }
                    }});
                tv.applyFormatting();
                layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                tv = new CustomTextView(this);
                tv.styledFlag = true;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text = "Delen via e-mail";
                tv.setText(text);
                tv.underlineAll = true;
                tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Analytics.logShare("Cookbook", cookbook.optString("id"));
                        RecipeHelper.trackEvent(KookboekenActivity.this, "ObjectDetailView", "Share kookboek by email", cookbook.optString("id"));

                        // ACTION_SENDTO with a bare mailto: URI targets e-mail apps. The HTML body
                        // is converted with Html.fromHtml into styled text.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Kookboek van mijn Receptenmaker");
                        final String emailBody = "<p>Ik wil dit kookboek graag met je delen:<br/>" + buildShareText(cookbook) + "<br/><br/>" +
                                "<a href=\"" + RecipeHelper.getCookbookShareLink(KookboekenActivity.this, cookbook) + "\">" + RecipeHelper.getCookbookShareLink(KookboekenActivity.this, cookbook) + "</a><br/><br/><br/>" +
                                "Meer informatie: <a href=\"https://www.recipes.example\">https://www.recipes.example</a> / <a href=\"https://www.instagram.com/exampleapp/\">Instagram</a> - <a href=\"http://facebook.com/exampleapp\">Facebook</a> - <a href=\"http://pinterest.com/exampleapp\">Pinterest</a>";
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

                        // With no e-mail app installed, startActivity throws
                        // ActivityNotFoundException, which is turned into a message.
                        try {
                            startActivity(emailIntent);
                        }
                        catch (ActivityNotFoundException ex) {
                            RecipeHelper.showMessage(KookboekenActivity.this, "Er is geen e-mail app gevonden");
                        }
                    }});
                tv.applyFormatting();
                layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                tv = new CustomTextView(this);
                tv.styledFlag = true;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text = "Delen via social media";
                tv.setText(text);
                tv.underlineAll = true;
                tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Analytics.logShare("Cookbook", cookbook.optString("id"));
                        RecipeHelper.trackEvent(KookboekenActivity.this, "ObjectDetailView", "Share kookboek by social media", cookbook.optString("id"));

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The plain-text message is the share text, a space and the link, sent
                        // through the system chooser.
                        final String message = buildShareText(cookbook) + " " + RecipeHelper.getCookbookShareLink(KookboekenActivity.this, cookbook);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(sendIntent, "Kookboek delen via:"));
                    }
                });
                tv.applyFormatting();
                layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                tv = new CustomTextView(this);
                tv.styledFlag = true;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text = "Delen uitschakelen";
                tv.setText(text);
                tv.underlineAll = true;
                tv.setMinHeight(RecipeHelper.pxFromDp(this, 40));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // Turning sharing off sends openbaar "0"; the reply updates the cached
                        // entry and shows a toast.
                        changeSharing(false, false, cookbook);
                    }
                });
                tv.applyFormatting();
                layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(layout);
                dialog.show();
                return;
            }
        }
    }

    /**
     * Shows progress, then posts the new openbaar value ("1" or "0") with the cookbook's current
     * kookboekCode and id. onResponse applies the reply to the cached entry.
     */
    private void changeSharing(final boolean openbaar, final boolean showMessage, final JSONObject cookbook) {
        showProgress("Instelling wordt gewijzigd..");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> postVals = new HashMap<String, String>();
                postVals.put("function", "setKookboekOpenbaarValue");
                postVals.put("openbaar", openbaar ? "1" : "0");
                postVals.put("kookboekCode", cookbook.optString("kookboekCode"));
                postVals.put("kookboekID", cookbook.optString("id"));
                RecipeHelper.postWithDefaults(KookboekenActivity.this, KookboekenActivity.this, postVals, RequestTypes.setKookboekOpenbaarValue);
            }
        }).start();
    }

    private void showProgress(String message) {
        showProgress(message, 0.5);
    }

    /**
     * Replaces any earlier progress: the old timer and dialog are dropped, cancelled is reset, and
     * a new timer task is scheduled that shows the dialog on the UI thread.
     */
    private void showProgress(final String message, double delay) {
        dismissPending();

        cancelled = false;
        progressTimer = new Timer();
        progressTimer.schedule(new DelayedProgressTask(this, message), (int) (0.0 * 1000));
    }

    /**
     * Each part is set to null after it is cancelled or dismissed, so a second call does nothing.
     */
    private void dismissPending() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fades the overlay's alpha from 0 to 1 over 200 ms. The click blocker becomes visible only
     * when the fade ends, and taps on the overlay or the blocker pop the sort fragment.
     */
    private void showOverlay() {
        if (isFinishing()) {
            return;
        }

        final View overlay = findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSortFragment();
            }
        });
        findViewById(R.id.backClickBlocker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSortFragment();
            }
        });
        // Alpha is set to 0 before the view becomes visible, so the overlay does not flash at full
        // opacity before the animation starts.
        overlay.setAlpha(0);
        overlay.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(overlay, View.ALPHA, 0f, 1f);
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.backClickBlocker).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * The reverse fade over 200 ms. Overlay and blocker become GONE only when the animation ends,
     * so the fade stays visible.
     */
    private void hideOverlay() {
        if (isFinishing()) {
            return;
        }

        final View overlay = findViewById(R.id.overlay);
        ObjectAnimator anim = ObjectAnimator.ofFloat(overlay, View.ALPHA, 1f, 0f);
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility(View.GONE);
                findViewById(R.id.backClickBlocker).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    private void popSortFragment() {
        // POP_BACK_STACK_INCLUSIVE removes the SortFragment entry itself, not only the entries
        // above it.
        getSupportFragmentManager().popBackStack(SortFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Creates the listener once and returns the same instance on every call. It ignores changes
     * while entries remain and fades the overlay out when the back stack becomes empty.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener() {
        if (backStackListener == null) {
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                        return;
                    }

                    hideOverlay();
                }
            };
        }
        return backStackListener;
    }

    /**
     * Filled in the first time getBackStackListener is called.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = null;

    /**
     * Runs on the Timer's thread and hands dialog creation to the UI thread through runOnUiThread.
     * It does nothing if the activity is finishing.
     */
    private class DelayedProgressTask extends TimerTask {
        KookboekenActivity activity;
        String message;

        DelayedProgressTask(KookboekenActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            if (!this.activity.isFinishing()) {
                activity.runOnUiThread(new ShowProgressDialogTask(this));
            }
        }

        /**
         * Runs on the UI thread and stores the created dialog in the activity's progressDialog, so
         * dismissPending can close it later.
         */
        private class ShowProgressDialogTask implements Runnable {
            DelayedProgressTask delayedTask;

            ShowProgressDialogTask(DelayedProgressTask delayedTask) {
                this.delayedTask = delayedTask;
            }

            @Override
            public void run() {
                // showProgressDialog returns the dialog, which replaces whatever progressDialog
                // held; its button is handled by DialogOkListener.
                this.delayedTask.activity.progressDialog = RecipeHelper.showProgressDialog(
                        this.delayedTask.activity, "", this.delayedTask.message, new DialogOkListener(this), false, false);
            }

            /**
             * Handles the progress dialog's button. It forgets the dialog and sets cancelled, so
             * the reply to the running request is ignored when it arrives; the request itself
             * keeps running.
             */
            private class DialogOkListener implements DialogInterface.OnClickListener {
                private ShowProgressDialogTask showTask;

                DialogOkListener(ShowProgressDialogTask showTask) {
                    this.showTask = showTask;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    this.showTask.delayedTask.activity.progressDialog = null;
                    this.showTask.delayedTask.activity.cancelled = true;
                }
            }
        }
    }
}
