/*
 * Shows a paged, filterable recipe list fetched from a search service, with modes chosen by bit
 * flags in `searchType` that add cookbook editing, recipe selection, deletion and ads. `onCreate`
 * reads the intent extras into `filters`, `searchType` and the titles, then calls `search`.
 * `searchWithOptions` builds a query URL from `filters`, `categories` and the stored sort key, and
 * hands it to `SearchTask` on a new thread. The page comes back to `showResults`, which renders it
 * and advances `startAt`, while `onScrollChanged` asks for further pages. Other server calls pass
 * a numeric kind that `onResponse` switches on, and `responseIgnored` lets the progress helpers
 * drop replies.
 */
package nl.brivilio.receptenmaker;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.security.keychain.Analytics;
import app.security.keychain.SecureKeychain;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.joanzapata.iconify.Iconify;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * One listener object serves every role. `OnClickListener` receives every button, chip and list
 * row, and `onClick` dispatches them by view id. `ResponseCallback` receives server replies by
 * kind, `ScrollViewListener` drives paging, `JsonCallback` receives ad taps from `AdBannerView`,
 * and `SortKeyListener` receives the key chosen in `SortFragment`.
 */
public class SearchActivity extends FragmentActivity implements OnClickListener
        ,ResponseCallback, ScrollViewListener, JsonCallback,
        SortKeyListener {

    /**
     * Debounce timer for the search field. Each text change cancels and replaces it, so only the
     * last edit within 800 ms starts a search. `onDestroy` cancels it.
     */
    private Timer textTimer;
    /**
     * Timer that runs `SearchDelayTask` to show the progress dialog. `dismissProgress` cancels it
     * and clears this field, and `showProgressTimed` replaces it.
     */
    private Timer loadTimer;
    /**
     * True while a page request is outstanding. `onScrollChanged` will not request another page
     * while it is set. `showResults` and the error branch of kind 1 clear it, and `onCreate`
     * starts it as true so scrolling cannot page before the first result arrives.
     */
    private boolean loading;
    /**
     * When true, the next search clears the list and starts from offset 0; when false it appends a
     * page below the existing rows. `loadNextPage` clears it and `showResults` sets it again after
     * every page.
     */
    private boolean reset;
    /**
     * Number of results per request, sent as the `limit` query parameter. `onCreate` sets it to 20
     * and `buildRecipeListView` also receives it.
     */
    private int pageSize;
    /**
     * Search parameters taken from the intent's `filter` extra, or an empty map.
     * `searchWithOptions` reads the keys `startAt`, `name`, `textFilter`, `otherDataUserId`,
     * `kookboekId`, `inspiratieId` and `deviceID`. The map itself is also handed to `SearchTask`.
     * Several broadcast receivers replace it with an empty map before reloading.
     */
    private HashMap filters;
    /**
     * Every local broadcast receiver registered in `onCreate`, so that `onDestroy` can unregister
     * each one.
     */
    private ArrayList receivers;
    /**
     * Total number of matching results as last reported by `buildRecipeListView`. `removeRecipe`
     * decrements it, and `onScrollChanged` pages only while `startAt` is below it.
     */
    private int resultCount;
    /**
     * Offset for the next page. It is taken from `startResultsAt` after each page, decremented
     * when a row is removed, and zeroed on reset.
     */
    private int startAt;
    /**
     * Bit flags from the `type` extra, default 2. Most mode checks test single bits, but the local
     * cache path, the no-recipe popup and `useCache` need the value to equal exactly 2. For
     * example, 1026 is 0x400|2 and 290 is 0x100|0x20|2.
     */
    private int searchType;
    private String kookboekId;
    private String recipeId;
    private String kookboekTitle;
    private String otherTitle;
    private String otherSubTitle;
    /**
     * Category names chosen in the category dialog, or null for none. `searchWithOptions` joins
     * them into the `category` parameter.
     */
    private ArrayList categories;
    /**
     * Set once the user changes the text filter or categories. It suppresses the no-recipe popup
     * and is passed to `buildRecipeListView`.
     */
    private boolean filterChanged;
    /**
     * Object ids marked as selected, taken from the intent's `selectedRecepten` extra. When it is
     * null, row taps in the edit modes (bits 0x200 and 0x800) change nothing. Its order is the
     * order of the save request.
     */
    private ArrayList selectedRecipes;
    /**
     * Chooses between the sorting and saving texts in `saveKookboek`/`saveRecipeList` and the kind
     * 13/18 replies. Each of those replies sets it back to false, including an ignored one.
     */
    private boolean sortingMode;
    /**
     * Set when a row's selection is toggled in an edit mode, so `confirmLeave` offers to save.
     * Kind 13 and 18 replies clear it whether or not the save succeeded.
     */
    private boolean hasChanges;
    private boolean isInspirationRandomizer;
    private boolean startWithNoSorting;
    private boolean requiresMinChars;
    private boolean dismissOnCancel;
    /**
     * Set by `onSortKeySelected` so that a chosen sort is applied even when the list was opened
     * with `startWithNoSorting`.
     */
    private boolean forceSort;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Object id of the recipe marked as the cookbook photo. It comes from the
     * `kookboekReceptHeadId` extra and is replaced by a successful kind 11 reply. `showResults`
     * flags the matching selected row with `head` = "1".
     */
    private String headRecipeId;
    private boolean pendingUpdate;
    /**
     * Remembers that the user answered "Ja" to the simple delete question, so later deletes of
     * recipes that are not in a cookbook skip the dialog.
     */
    private boolean deleteConfirmed;
    /**
     * Cleared by `showProgressTimed` when a new request starts, and set from outside through
     * `setResponseIgnored`. While it is true, replies of kinds 10 to 15, 17 and 18 are dropped
     * unhandled. Kinds 1 and 16 are handled regardless.
     */
    private boolean responseIgnored;
    /**
     * Progress dialog handed in through `setProgressDialog`. `dismissProgress` closes it and sets
     * the field back to null.
     */
    private AlertDialog progressDialog;
    /**
     * False until the first `onResume`, so `checkNotifications` always runs once per activity.
     * Later resumes run it only when the push preferences ask for it.
     */
    private boolean pushHandled;
    /**
     * One-shot receiver for the notification permission result. `onCallbackResult` calls it and
     * then clears it, so a second result is ignored.
     */
    private BooleanCallback callback;
    /**
     * Sort key that a successful sorting-mode save hands to `saveSortKey`.
     */
    private String pendingSortKey;
    // Vraagt systeempermissies aan
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
                // The permission result is passed to `onCallbackResult`, which forwards it to the
                // `callback` set just before the request.
                onCallbackResult(result);
            });

    /**
     * Appends the next page. Clearing `reset` makes `searchWithOptions` keep the current rows and
     * show the "loading more" indicator. `startAt` already holds the offset that `showResults`
     * took from `startResultsAt`.
     */
    private void loadNextPage() {
        reset = false;
        filters.put("startAt", Integer.toString(startAt));
        search(false);
    }

    /**
     * Shows at most one 60 dp ad banner in `adsholder`. It shows none when any of bits 0x400,
     * 0x100, 0x800 or 8 is set, when there is no configuration, or when `showAds` is not "1". The
     * entries are shuffled, and the first entry that is a JSON object and not expired is used.
     */
    private void updateAds() {
        JSONObject config = RecipeHelper.getConfiguration2(this);
        boolean visible = (searchType & 0x400) == 0
                && (searchType & 0x100) == 0
                && (searchType & 0x800) == 0
                && (searchType & 8) == 0
                && config != null
                && config.optString("showAds").equals("1");

        ViewGroup ads = (LinearLayout) findViewById(R.id.adsholder);
        // The holder is emptied before the visibility check, so that repeated calls from
        // `onResume` and the `configurationUpdated` receiver replace the banner instead of
        // stacking banners, and a hidden state removes the old one.
        ads.removeAllViews();

        if (!visible || config == null) {
            return;
        }

        JSONArray array = config.optJSONArray("ads");
        if (array == null) {
            return;
        }

        // Shuffling before the first-match loop makes a different eligible ad likely on each
        // refresh.
        array = UiHelper.randomizeJsonArray(array);

        for (int p = 0; p < array.length(); p++) {
            JSONObject adEntry = array.optJSONObject(p);
            if (adEntry == null) {
                continue;
            }
            // A missing or unparsable `showUntil` stays 0, which means the ad never expires. The
            // parse error is only printed.
            long showUntil = 0;
            if (adEntry.has("showUntil")) {
                String until = adEntry.optString("showUntil");
                try {
                    showUntil = Long.parseLong(until);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (showUntil != 0) {
                GregorianCalendar cal = new GregorianCalendar();
                long now = cal.getTimeInMillis();
                // `showUntil` is in seconds and is scaled to milliseconds before the comparison.
                // For example, `showUntil` 1000 expires once the clock reaches 1,000,000 ms.
                if (now >= showUntil * 1000) { continue; }
            }
            AdBannerView holder = new AdBannerView(this);
            // A tap on the banner reaches `onJsonLoaded` with this ad's JSON.
            holder.clickListener = this;
            holder.setAd(adEntry);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    RecipeHelper.pxFromDp(this, 60));
            ads.addView(holder, params2);
            // Stops after the first banner is added, so at most one ad is shown.
            break;
        }
    }

    /**
     * Finds the first list row (view id 800) whose tagged recipe has the same `objectID`, swaps in
     * the new map as its tag and rebinds the row. Nothing happens when no row matches.
     * `changedObj` must contain an `objectID`, because `equals` is called on it.
     */
    private void replaceRecipeTag(HashMap changedObj) {

        ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
        View recipeLine;
        RelativeLayout recipeTag;

        for (int m = 0; m < scrollable.getChildCount(); m++) {
            recipeLine = scrollable.getChildAt(m);
            if (recipeLine.getId() == 800) {
                recipeTag = (RelativeLayout) recipeLine;
                HashMap ingevuldeRecipe = (HashMap) recipeTag.getTag();
                if (changedObj.get("objectID").equals(ingevuldeRecipe.get("objectID"))) {
                    recipeTag.setTag(changedObj);
                    RecipeHelper.bindRecipeView(this, recipeTag);
                    return;
                }
            }
        }

    }


    /**
     * Full refresh from the first page: the offset goes back to 0, the list scrolls to the top and
     * is emptied, and the spinner is shown. `search(true)` means that for type 2 the request goes
     * through the file-cache broadcast first.
     */
    private void reload() {
        startAt = 0;
        filters.put("startAt", "0");

        ObservableScrollView scroller = (ObservableScrollView) findViewById(R.id.scroller);
        scroller.scrollTo(0, 0);

        ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
        scrollable.removeAllViews();
        findViewById(R.id.loading_feedback).setVisibility(View.VISIBLE);
        search(true);
    }

    private void popBackStack() {
        // `POP_BACK_STACK_INCLUSIVE` removes the sort fragment's entry and any entries above it.
        // The back stack listener then fades the overlay out once the stack is empty.
        getSupportFragmentManager().popBackStack(SortFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Removes a recipe row after deletion. It drops the cached images, decrements `startAt` (when
     * above 0) and `resultCount`, removes the row and its date header (id 814, tagged with the
     * object id), and rewrites the count label. It returns after the first matching row; no match
     * leaves everything unchanged.
     */
    private void removeRecipe(String objectId) {
        ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
        View recipeLine;
        RelativeLayout recipeTag;

        for (int m = 0; m < scrollable.getChildCount(); m++) {
            recipeLine = scrollable.getChildAt(m);
            if (recipeLine.getId() == 800) {
                recipeTag = (RelativeLayout) recipeLine;
                HashMap ingevuldeRecipe = (HashMap) recipeTag.getTag();
                if (objectId.equals(ingevuldeRecipe.get("objectID"))) {
                    // delete field images
                    ArrayList imageList = RecipeHelper.getImageList(ingevuldeRecipe);
                    if (imageList != null && imageList.size() > 0) {
                        for (int i = 0; i < imageList.size(); i++) {
                            String jsonString = (String) imageList.get(i);
                            try {
                                JSONObject image = new JSONObject(jsonString);
                                String imageId = image.optString("storageID");
                                // The images listed in the recipe are stored as JSON strings, and
                                // each `storageID` names a cached file. An entry that cannot be
                                // parsed is skipped, so the others are still deleted.
                                RecipeHelper.deleteCachedImage(this, imageId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // tellers bijwerken
                    if (startAt > 0) {
                        // The server list shrinks by one, so the next page offset moves back by
                        // one to avoid skipping a result.
                        startAt--;
                    }
                    resultCount--;
                    CustomTextView recepten_count = (CustomTextView) findViewById(R.id.count_text);
                    scrollable.removeView(recipeTag);

                    // verwijder ook de date if needed
                    for (int i = 0; i < scrollable.getChildCount(); i++) {
                        View child = scrollable.getChildAt(i);
                        // Date header rows carry the object id of the recipe below them as their
                        // tag. Only the first matching header is removed.
                        if (child.getId() == 814 && child.getTag().equals(objectId)) {
                            scrollable.removeView(child);
                            break;
                        }
                    }

                    // update receptenaantal
                    recepten_count.setVisibility(View.VISIBLE);
                    // For example, `resultCount` 21 becomes "21 recepten", 1 becomes "1 recept",
                    // and 0 becomes "geen recepten".
                    recepten_count.setText(resultCount == 0 ? "geen recepten" : resultCount == 1 ? "1 recept" : resultCount + " recepten");
                    recepten_count.applyFormatting();

                    // Deleting the last recipe of an unfiltered main list (type exactly 2) shows
                    // the no-recipe popup, just as an empty first result does.
                    if (resultCount == 0 && searchType == 2 && !filterChanged) {
                        showNoRecipePopup();
                    }

                    return;
                }
            }
        }
    }

    /**
     * Stops progress feedback and is safe to call repeatedly. Cancelling the timer prevents a
     * `SearchDelayTask` that has not yet run, and the dialog is closed and forgotten. Both fields
     * end as null.
     */
    private void dismissProgress() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fades the sort overlay from opaque to transparent over 200 ms, then hides both the overlay
     * and the round holder. Nothing happens when the activity is finishing.
     */
    private void hideOverlayAnimated() {
        if (isFinishing()) { return; }
        final View overlay = findViewById(R.id.holder);
        final View roundView = findViewById(R.id.roundholder);
        ObjectAnimator animator = ObjectAnimator.ofFloat(overlay, View.ALPHA, 1f, 0f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility(View.GONE);
                roundView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animator.start();
    }

    private void confirmLeave() {
        // Without unsaved changes the screen closes at once. "Ja" saves instead of closing, and
        // the screen finishes only after a successful kind 13 or 18 reply. With neither bit 0x200
        // nor 0x800 set, "Ja" sends nothing.
        if (hasChanges) {
            Context ctx = RecipeHelper.unwrapContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Wil je de wijzigingen opslaan?");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // save changes in background
                            if ((searchType & 0x200) != 0) {
                                saveKookboek();
                            }
                            else if ((searchType & 0x800) != 0) {
                                saveRecipeList();
                            }
                        }
                    }).start();
                }
            });
            builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
        else {
            finish();
        }
    }

    /**
     * Sends the selected recipe ids for cookbook `kookboekId` as a multipart `setKookboek` request
     * on a new thread. It adds the stored password when the keychain has one, and the current
     * user. The reply arrives in `onResponse` as kind 13, with a 30000 timeout.
     */
    private void saveKookboek() {

        if (sortingMode) {
            showProgressMessage("Sortering wordt toegepast..");
        }
        else {
            showProgressMessage("Kookboek wordt opgeslagen..");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap obj = new HashMap();
                obj.put("function", "setKookboek");
                obj.put("kookboekID", kookboekId);

                JSONArray recipeList = new JSONArray();
                // The JSON array keeps the order of `selectedRecipes`, which is the order in which
                // rows were toggled on.
                for (Object recipeObjectId : selectedRecipes) {
                    recipeList.put((String) recipeObjectId);
                }
                obj.put("selectedRecepten", recipeList);

                if (!obj.containsKey("password") && SecureKeychain.hasKey("password")) {
                    obj.put("password", SecureKeychain.read("password"));
                }
                if (!obj.containsKey("user")) {
                    obj.put("user", RecipeHelper.getCurrentUser(SearchActivity.this));
                }

                String url = RecipeHelper.getFunctionsUrl(SearchActivity.this);
                RecipeHelper.sendMultipartRequest(SearchActivity.this, SearchActivity.this,
                        SearchActivity.this, 13, url, null, false, 30000, obj);
            }
        }).start();
    }

    /**
     * Same shape as `saveKookboek`, but it sends `setRecipesMatching` with `recipeId`, and the
     * reply comes back as kind 18. On success that reply returns the selected ids to the caller
     * through `setResult`.
     */
    private void saveRecipeList() {

        if (sortingMode) {
            showProgressMessage("Sortering wordt toegepast..");
        }
        else {
            showProgressMessage("Lijst wordt opgeslagen..");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap obj = new HashMap();
                obj.put("function", "setRecipesMatching");
                obj.put("recipeId", recipeId);

                JSONArray recipeList = new JSONArray();
                for (Object recipeObjectId : selectedRecipes) {
                    recipeList.put((String) recipeObjectId);
                }
                obj.put("selectedRecepten", recipeList);

                if (!obj.containsKey("password") && SecureKeychain.hasKey("password")) {
                    obj.put("password", SecureKeychain.read("password"));
                }
                if (!obj.containsKey("user")) {
                    obj.put("user", RecipeHelper.getCurrentUser(SearchActivity.this));
                }

                String url = RecipeHelper.getFunctionsUrl(SearchActivity.this);
                RecipeHelper.sendMultipartRequest(SearchActivity.this, SearchActivity.this,
                        SearchActivity.this, 18, url, null, false, 30000, obj);
            }
        }).start();
    }

    /**
     * Rebuilds the toolbar, subtitle and action chips for the current mode. The toolbar flag is
     * true only when bits 0x100, 0x400 and 0x800 are all clear. The chips come from the first
     * matching bit in the order 0x200, 0x800, 0x80, so for example 0x280 gets the 0x200 set.
     */
    private void refreshActions() {
        UiHelper.setupToolbar(this, this, (searchType & 0x100) == 0
                        && (searchType & 0x400) == 0
                        && (searchType & 0x800) == 0,
                    true, false,
                    otherTitle);

        CustomTextView title = (CustomTextView) findViewById(R.id.headline_text2);
        // A null or empty subtitle hides the second headline instead of leaving a blank line.
        if (otherSubTitle == null || otherSubTitle.equals("")) {
            title.setVisibility(View.GONE);
        }
        else {
            title.setText(otherSubTitle);
            title.applyFormatting();
            title.setVisibility(View.VISIBLE);
        }

        LinearLayout filterOptions = (LinearLayout) findViewById(R.id.filter_options);
        // Both containers are emptied first, so the rename dialog can call this again without
        // duplicating chips.
        filterOptions.removeAllViews();

        LinearLayout actionList = (LinearLayout) findViewById(R.id.action_list);
        actionList.removeAllViews();

        if ((searchType & 0x200) != 0) {
            findViewById(R.id.action_settings_view).setVisibility(View.VISIBLE);
            // The chip keys given here are the tags that the `349034` branch of `onClick` compares
            // against: `btn_edit_name`, `btn_delete`, `btn_save` and `btn_cancel`.
            addActionButton("btn_edit_name", "naam wijzigen", actionList);
            addActionButton("btn_delete", (RecipeHelper.hasTabletLayout(this) ? "kookboek verwijderen" : "verwijderen"), actionList);
            addActionButton("btn_save", "opslaan", actionList);
        }
        else if ((searchType & 0x800) != 0) {
            addActionButton("btn_cancel", "annuleren", actionList);
            addActionButton("btn_save", "opslaan", actionList);
        }
        else if ((searchType & 0x80) != 0) {
            findViewById(R.id.action_settings_view).setVisibility(View.VISIBLE);
            addActionButton("btn_delete", "kookboek verwijderen", actionList);
        }
        else {
            findViewById(R.id.action_settings_view).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a multi-choice dialog of category names. Items are pre-checked when a name matches a
     * stored category, ignoring case. Each tap adds or removes the name, closes the dialog and
     * starts a fresh search at once. "wissen" sets `categories` to null so no category parameter
     * is sent.
     */
    private void showCategoryDialog(JSONArray options) {

        // categories
        final ArrayList names = new ArrayList();
        for (int i = 0; i < options.length(); i++) {
            String name = options.optString(i);
            names.add(name);
        }

        if (this.categories == null) {
            // A null list means no filter, but the tap handler adds to it directly, so an empty
            // list is created first.
            this.categories = new ArrayList();
        }

        boolean[] checkedItems = new boolean[names.size()];
        ArrayList displayNames = new ArrayList();

        int index = 0;

        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (this.categories != null) {
                for (Iterator it2 = this.categories.iterator(); it2.hasNext();) {
                    String cat = (String) it2.next();
                    if (cat.equalsIgnoreCase(name)) {
                        checkedItems[index] = true;
                        break;
                    }
                }
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(name);
            displayNames.add(buffer.toString());
            index++;
        }

        Context ctx = RecipeHelper.unwrapContext(SearchActivity.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMultiChoiceItems((CharSequence[]) displayNames.toArray(new CharSequence[names.size()]),
                checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        String name = (String) names.get(which);

                        if (isChecked) {
                            SearchActivity.this.categories.add(name);
                        } else {
                            SearchActivity.this.categories.remove(name);
                        }
                        dialog.dismiss();
                        // `reset` and `filterChanged` are set before searching, so results restart
                        // from offset 0 and the no-recipe popup stays suppressed.
                        reset = true;
                        filterChanged = true;
                        search(false);
                    }
                });
        builder.setTitle("Categorie");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reset = true;
                filterChanged = true;
                search(false);
            }
        });

        builder.setNeutralButton("wissen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reset = true;
                filterChanged = true;
                categories = null;
                search(false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists the candidate words in a dialog without a title. Tapping a word opens a new search
     * screen of type 1026 (0x400|2) with that word as `textFilter`. That screen requires at least
     * 3 characters and closes when its search is cancelled.
     */
    private void showSimilarRecipes(final ArrayList bits) {

        final Dialog dialog = new Dialog(this);

        LinearLayout main = new LinearLayout(this);
        main.setBackgroundColor(Color.WHITE);
        main.setOrientation(LinearLayout.VERTICAL);

        CustomTextView tmpView = new CustomTextView(this);
        tmpView.styledFlag = true;
        tmpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tmpView.setText("Zoek vergelijkbare recepten");
        tmpView.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
        tmpView.applyFormatting();

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        main.addView(tmpView, params2);

        for (Iterator it = bits.iterator(); it.hasNext();) {

            final String word = (String) it.next();

            tmpView = new CustomTextView(this);
            tmpView.styledFlag = false;
            tmpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            tmpView.setText(word);
            tmpView.underlineAll = true;
            tmpView.setMinHeight(RecipeHelper.pxFromDp(this, 40));
            tmpView.setGravity(Gravity.CENTER_VERTICAL);
            tmpView.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 15), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 15));
            tmpView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();

                    Intent intent = new Intent(SearchActivity.this, SearchActivity.class);

                    Bundle extras = new Bundle();
                    extras.putString("otherTitle", "Zoeken in openbare recepten");
                    extras.putBoolean("searchRequiresMinimumCharacters", true);
                    extras.putBoolean("dismissOnCancelSearch", true);

                    HashMap filter = new HashMap();
                    filter.put("textFilter", word);
                    extras.putSerializable("filter", filter);
                    extras.putInt("type", 1026);

                    intent.putExtras(extras);
                    startActivity(intent);

                }
            });
            tmpView.applyFormatting();

            params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            main.addView(tmpView, params2);

        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(main);
        dialog.show();
    }

    /**
     * The 0.5 is passed on, but the dialog is scheduled with no delay either way.
     */
    private void showProgressMessage(String text) {
        showProgressTimed(text, 0.5);
    }

    /**
     * Replaces any previous progress and clears `responseIgnored`, so the reply to the request
     * about to be sent will be handled. `SearchDelayTask` then runs on the timer's thread with
     * delay 0.
     */
    private void showProgressTimed(String localText, double msAutoDismiss) {
        dismissProgress();
        responseIgnored = false;
        loadTimer = new Timer();
        loadTimer.schedule(new SearchDelayTask(SearchActivity.this, localText),
                0);
    }

    /**
     * Stores the sort key in the `settings` preferences, where null removes it so no sort is sent.
     * It then restarts the list from offset 0. The search reads `sortKey` back from the same
     * preferences, so the write must come first.
     */
    private void saveSortKey(String value) {

        SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        if (value == null) {
            edit.remove("sortKey");
        }
        else {
            edit.putString("sortKey", value);
        }
        edit.commit();

        reset = true;
        startAt = 0;
        search(false);
    }

    private void search(final boolean checkLocal) {
        searchWithOptions(checkLocal, false);
    }

    /**
     * Builds the search URL from the configured `search` base plus `os`, `version`, `limit`, the
     * offset, the user, the filters, the categories and the sort. It then runs `SearchTask` on a
     * new thread. For example, type 2 on the first page gives
     * `...?os=android&version=27&limit=20&startAt=0&function=recepten&user=...`. `semiOffline` and
     * `filters` are passed on to the task.
     */
    private void searchWithOptions(final boolean checkLocal, final boolean semiOffline) {

        // verberg receptenaantal
        findViewById(R.id.count_text).setVisibility(View.GONE);

        App app = (App) getApplication();

        JSONObject config = app.getConfigUrlMap();

        String query = config.optString("search") + "?os=android&version=27&limit=" + pageSize;

        findViewById(R.id.geen_recepten_message).setVisibility(View.GONE);


        // A reset clears the rows and the offset before the request; otherwise only the bottom
        // "loading more" indicator appears and the rows stay.
        if (reset) {
            startAt = 0;
            filters.put("startAt", "0");
            ObservableScrollView scroller = (ObservableScrollView) findViewById(R.id.scroller);
            scroller.scrollTo(0, 0);
            ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
            scrollable.removeAllViews();
            findViewById(R.id.loading_feedback).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.loading_more_feedback).setVisibility(View.VISIBLE);
        }

        // For the main list (type exactly 2), a local request first asks for the file cache to be
        // refreshed and returns. The `didUpdateFileCacheForSearchResults` receiver calls back with
        // `checkLocal` false, so the second pass builds the query.
        if (checkLocal && searchType == 2) {
            Intent intent = new Intent("retrieveObjectsForFileCacheAndSearchResults");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        boolean useCache = (searchType == 2);

        String value = (String) filters.get("startAt");
        if (value != null) {
            query += "&startAt=" + value;
        }
        if ((searchType & 2) != 0) {
            query += "&function=" + "recepten";
        }

        String user = RecipeHelper.getCurrentUser(this);
        try {
            // On an encoding failure the raw user string is sent; only the stack trace is printed.
            user = URLEncoder.encode(user, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        query += "&user=" + user;

        String text = (String) filters.get("name");
        if (text != null && !text.equals("")) {
            try {
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            query += "&name=" + text;
        }

        ArrayList cats = this.categories;
        if (cats != null && cats.size() > 0) {
            text = "";
            int i = 0;
            for (Iterator it = cats.iterator(); it.hasNext();) {
                // Category names have "&" replaced by "__" and are joined with ";", then the whole
                // string is URL-encoded. For example, ["Soep", "Vis & Schaal"] becomes "Soep;Vis
                // __ Schaal" and is sent as "Soep%3BVis+__+Schaal".
                String category = ((String) it.next()).replaceAll("&", "__");
                if (i > 0) {
                    text += ";";
                }
                text += category;
                i++;
            }
            try {
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            query += "&category=" + text;
        }

        text = (String) filters.get("textFilter");
        if (text != null && !text.equals("")) {
            // The search is logged with the text before URL encoding.
            Analytics.logSearch(text);
            try {
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            query += "&textFilter=" + text;
        }

        String userId = (String) filters.get("otherDataUserId");
        if (userId != null && !userId.equals("")) {
            // These ids are appended exactly as stored, with no URL encoding.
            query += "&otherDataUserId=" + userId;
        }

        String filterKookboekId = (String) filters.get("kookboekId");
        if (filterKookboekId != null && !filterKookboekId.equals("")) {
            query += "&kookboekId=" + filterKookboekId;
        }

        String inspiratieId = (String) filters.get("inspiratieId");
        if (inspiratieId != null && !inspiratieId.equals("")) {
            query += "&inspiratieId=" + inspiratieId;
        }

        if ((searchType & 0x400) != 0) {
            query += "&searchInInspiratie=1";
        }

        value = (String) filters.get("deviceID");
        if (value != null) {
            query += "&device_id=" + value;
        }
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        String sortKey = settings.getString("sortKey","");

        // Sorting is skipped for lists opened with `startWithNoSorting` until the user picks a
        // key. An empty or unknown key adds nothing. The two selection sorts also need
        // `kookboekId`; without it they add nothing.
        if (!startWithNoSorting || forceSort) {
            if (sortKey == null || sortKey.equals("")) {
                // geen sortering
            }
            else if (sortKey.equals("sortNameAsc")) {
                query += "&sortNameAsc=1";
            }
            else if (sortKey.equals("sortNameDesc")) {
                query += "&sortNameDesc=1";
            }
            else if (sortKey.equals("sortBereidingstijdAsc")) {
                query += "&sortBereidingstijdAsc=1";
            }
            else if (sortKey.equals("sortBereidingstijdDesc")) {
                query += "&sortBereidingstijdDesc=1";
            }
            else if (sortKey.equals("sortTimeAsc")) {
                query += "&sortTimeAsc=1";
            }
            else if (sortKey.equals("sortTimeDesc")) {
                query += "&sortTimeDesc=1";
            }
            else if (sortKey.equals("sortViewedAsc")) {
                query += "&sortViewedAsc=1";
            }
            else if (sortKey.equals("sortViewedDesc")) {
                query += "&sortViewedDesc=1";
            }
            else if (sortKey.equals("sortKookstandAsc")) {
                query += "&sortKookstandAsc=1";
            }
            else if (sortKey.equals("sortKookstandDesc")) {
                query += "&sortKookstandDesc=1";
            }
            else if (sortKey.equals("sortSelectionAsc") && kookboekId != null) {
                query += "&sortSelectionAsc=1&kookboekIdForSort=" + kookboekId;
            }
            else if (sortKey.equals("sortSelectionDesc") && kookboekId != null) {
                query += "&sortSelectionDesc=1&kookboekIdForSort=" + kookboekId;
            }
        }

        String name = (String) filters.get("name");
        if (name == null) {
            name = "";
        }
        String start = (String) filters.get("startAt");
        if (start == null) {
            start = "";
        }
        // Tracks the name filter and the offset joined by "#". For example, no name on the second
        // page of 20 gives "#20".
        RecipeHelper.trackEvent(this, "Search", "Fields", name + "#" + start);

        if (useCache) {
            DebugLogger.logInfo("will use cache when getting results");
        }

        new Thread(new SearchTask(SearchActivity.this, useCache, filters, semiOffline, query)).start();
    }

    /**
     * Reports whether the recipe's `field` holds a String that, after `TextNormalizer.normalize`
     * and lower-casing on both sides, contains the keywords. It returns false when the field is
     * missing or not a String. Empty keywords match any present String field.
     */
    static boolean matchesText(String keywordsStr, HashMap recipe, String field) {
        if (recipe.containsKey(field) && recipe.get(field) instanceof String) {
            String objectValStr = TextNormalizer.normalize((String) recipe.get(field));
            String keywords = TextNormalizer.normalize(keywordsStr);
            if (objectValStr.toLowerCase().contains(keywords.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends an HTML notice from the configuration's `noRecipePopupText` to the list in a
     * `WebView` with 20 dp margins, and fades it in. Link taps never navigate inside the view.
     */
    private void showNoRecipePopup() {

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20));
        webView.setBackgroundResource(R.drawable.rounded_button);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("receptenmaker://")) {
                    HashMap params = RecipeHelper.parseDeepLink(url);
                    if (params.get("appSpecificType") != null && params.get("appSpecificId") != null) {
                        if (((String) params.get("appSpecificType")).equals("action")) {
                            if (((String) params.get("appSpecificId")).equals("showAddRecipe")) {
                                Intent intent = new Intent("showAddRecipe");
                                LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(intent);

                                finish();

                                return true;
                            }
                            else if (((String) params.get("appSpecificId")).equals("addOwnRecipe")) {
                                Intent intent = new Intent("addOwnRecipe");
                                LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(intent);
                                return true;
                            }
                            else if (((String) params.get("appSpecificId")).equals("openReceptensites")) {
                                Intent intent = new Intent("openReceptensites");
                                LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(intent);
                                return true;
                            }
                            else if (((String) params.get("appSpecificId")).equals("openInspiratie")) {
                                Intent intent = new Intent("openInspiratie");
                                LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(intent);
                                return true;
                            }
                        }
                    }
                }
                // Any other URL, including an unknown action id, is opened in an external viewer.
                // Returning true keeps the `WebView` on the notice.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        App app = (App) getApplication();
        String text = app.getConfigUrlMap().optString("noRecipePopupText");
        DebugLogger.logWithValue("text", text);
        webView.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");

        ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = RecipeHelper.pxFromDp(this, 20);
        params.rightMargin = RecipeHelper.pxFromDp(this, 20);
        params.topMargin = RecipeHelper.pxFromDp(this, 20);
        params.bottomMargin = RecipeHelper.pxFromDp(this, 20);

        scrollable.addView(webView, params);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        anim.setStartOffset(0);
        webView.startAnimation(anim);
    }

    /**
     * Makes a tap on the overlay or the round holder close the sort fragment, then fades the
     * overlay in from alpha 0 to 1 over 200 ms. The round holder appears only when the fade ends.
     * Nothing happens when the activity is finishing.
     */
    private void showOverlay() {
        if (isFinishing()) { return; }
        final View overlay = findViewById(R.id.holder);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        final View roundView = findViewById(R.id.roundholder);
        roundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        // Alpha is zeroed before the view becomes visible, so the overlay does not flash at full
        // opacity for one frame.
        overlay.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(overlay, View.ALPHA, 0f, 1f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                roundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animator.start();
    }

    private void addActionButton(String fieldKey, String displayName, LinearLayout targetRoot) {
        UiHelper.addCategoryChip(this, this, fieldKey, displayName, targetRoot);
    }

    /**
     * Asks the server for pending notifications as kind 16. It is skipped when any of bits 0x100,
     * 0x800, 4 or 0x400 is set. A pending `handlePush` flag is cleared first, together with the
     * rest of the `push` preferences, so the next `onResume` does not trigger another check.
     */
    private void checkNotifications() {

        if ((searchType & 0x100) != 0 || (searchType & 0x800) != 0 || (searchType & 4) != 0
                || (searchType & 0x400) != 0) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("push", Context.MODE_PRIVATE);
        if (prefs.getBoolean("handlePush", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap();
                map.put("function", "checkForNotifications");

                RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, map, 16);
            }
        }).start();
    }

    /**
     * Deletion needs the network, so offline it only shows a message. A recipe with `inKookboek` =
     * "1" always gets a confirmation that names its cookbooks. The text is plural unless
     * `kookboekenCount` is "1" or missing.
     */
    private void confirmDeleteRecipe(final HashMap recipe) {
        // confirm
        if (!RecipeHelper.isNetworkAvailable(this)) {
            RecipeHelper.showMessage(this, "Je kunt het recept niet verwijderen omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
            return;
        }

        boolean recipeInKookboek = false;
        if (recipe.get("inKookboek") != null && recipe.get("inKookboek").equals("1")) {
            recipeInKookboek = true;
        }


        if (recipeInKookboek) {
            boolean inMultipleKookboeken = false;
            if (recipe.get("kookboekenCount") != null && !recipe.get("kookboekenCount").equals("1")) {
                inMultipleKookboeken = true;
            }

            Context ctx = RecipeHelper.unwrapContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Het recept is toegevoegd aan " + (inMultipleKookboeken ? "de kookboeken" : "het kookboek") + ":\n\n" + recipe.get("kookboekenForDisplay") + "\n\nWil je dit recept verwijderen? Het recept zal dan ook uit " + (inMultipleKookboeken ? "deze kookboeken" : "dit kookboek") + " verdwijnen");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteConfirmed = true;
                    deleteRecipe(recipe);
                }
            });
            builder.setNegativeButton("Nee", null);
            builder.create().show();
            return;
        }

        // Otherwise only the first delete asks. deleteConfirmed is set once "Ja" is chosen, and
        // stays set for this activity.
        if (!deleteConfirmed) {
            Context ctx = RecipeHelper.unwrapContext(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("Wil je dit recept verwijderen?");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteConfirmed = true;
                    deleteRecipe(recipe);
                }
            });
            builder.setNegativeButton("Nee", null);
            builder.create().show();
        }
        else {
            deleteRecipe(recipe);
        }
    }

    /**
     * Sends `deleteObjectRequest` as kind 10 on a new thread after showing progress. The row is
     * removed only when the ok reply arrives.
     */
    private void deleteRecipe(final HashMap recipe) {

        showProgressMessage("Bezig met verwijderen...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap obj = new HashMap();
                obj.put("function", "deleteObjectRequest");
                obj.put("objectID", (String) recipe.get("objectID"));

                RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, obj, 10);
            }
        }).start();
    }

    /**
     * Hides the search bar, brings the ads back, drops `textFilter` and searches again. The bar is
     * hidden before the text is cleared, so the text watcher sees a hidden bar and does not start
     * a second, debounced search for the empty string.
     */
    private void closeSearchBar() {
        findViewById(R.id.searchbar_holder).setVisibility(View.GONE);
        ViewGroup adsHolder = (LinearLayout) findViewById(R.id.adsholder);
        adsHolder.setVisibility(View.VISIBLE);
        filters.remove("textFilter");
        search(false);
        ((EditText) findViewById(R.id.searchtext)).setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.searchtext).getWindowToken(), 0);
    }

    /**
     * Asks for a cookbook name. Accepting updates the title and subtitle and redraws the actions
     * at once, before the server confirms. It then sends `setKookboekTitle` as kind 12.
     */
    private void showRenameDialog() {
        TextInputDialogBuilder editNameHelper = new TextInputDialogBuilder(this);
        editNameHelper.callback = new StringCallback() {
            @Override
            public void accept(String enteredName) {
                kookboekTitle = enteredName;
                otherSubTitle = kookboekTitle;
                refreshActions();

                showProgressMessage("Naam wordt gewijzigd..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap obj = new HashMap();
                        obj.put("function", "setKookboekTitle");
                        obj.put("kookboekID", kookboekId);
                        obj.put("title", enteredName);

                        RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, obj, 12);
                    }
                }).start();
            }
        };
        editNameHelper.setTitle("Naam kookboek:").setPositiveButton("Opslaan", null)
                .setNegativeButton("Annuleren", null);
        editNameHelper.showInput(kookboekTitle);
    }

    /**
     * Handles a banner tap. It reports `adTapped` with the ad id on a new thread, without a
     * response callback, and opens the ad's `url` when one is present.
     */
    @Override
    public void onJsonLoaded(final JSONObject adEntry) {
        if (adEntry != null) {
            // Update server asynchronously
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap params2 = new HashMap();
                    params2.put("function", "adTapped");
                    params2.put("adId", adEntry.optString("id"));
                    RecipeHelper.postWithDefaults(SearchActivity.this, null, params2, 0);
                }
            }).start();

            if (adEntry.has("url")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adEntry.optString("url"))));
            }
        }
    }

    /**
     * Renders a page of results. Rows whose ids are in `selectedRecipes` are flagged `selected`,
     * and the head recipe among them is flagged `head`. An offline banner is shown above the first
     * page when offline. `buildRecipeListView` then lays out the rows and returns the counters
     * that drive paging.
     */
    void showResults(ArrayList results, boolean isOfflineOrSemioffline) {

        if (selectedRecipes != null) {

            for (Object item : results) {
                HashMap recipe = (HashMap) item;
                if (selectedRecipes.contains(recipe.get("objectID"))) {
                    recipe.put("selected", "1");

                    if (headRecipeId != null) {
                        if (recipe.get("objectID").equals(headRecipeId)) {
                            recipe.put("head", "1");
                        }
                    }
                }
            }
        }

        // On a reset the offset is zeroed before the list is built, so `buildRecipeListView`
        // treats the page as the first one.
        if (reset) {
            startAt = 0;
        }

        LinearLayout scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
        if (reset) {
            scrollable.removeAllViews();
        }

        // toon ook een bericht indien offline
        if (isOfflineOrSemioffline && startAt == 0) {
            TextView tv = new TextView(this);

            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append("Geen verbinding mogelijk met de server. Offline recepten worden getoond. ");
            span.setSpan(new ForegroundColorSpan(RecipeHelper.getAccentColor()), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int pos = span.length();
            span.append("Probeer verbinding te maken");
            span.setSpan(new ForegroundColorSpan(Color.WHITE), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new UnderlineSpan(), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(span);
            tv.setBackgroundColor(Color.BLACK);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setPadding(RecipeHelper.pxFromDp(this, 8), 0, RecipeHelper.pxFromDp(this, 8), 0);
            tv.setMinimumHeight(RecipeHelper.pxFromDp(this, 50));
            // Tapping the offline banner runs a full reload, which goes through the cache path
            // again for type 2.
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
            RecipeHelper.applyFont(this, tv,false);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            scrollable.addView(tv, params1);

        }

        Hashtable result = RecipeHelper.buildRecipeListView(this, this,
                scrollable, results, reset, startAt,
                pageSize, R.id.count_text, searchType, false,
                filterChanged);

        // Both counters come back as decimal strings and must be present, since `parseInt` throws
        // on null.
        resultCount = Integer.parseInt((String) result.get("resultCount"));
        startAt = Integer.parseInt((String) result.get("startResultsAt"));
        // The popup appears only for the unfiltered main list (type exactly 2) while online with
        // zero results. On an offline first page it is left out, because the offline banner is
        // already shown there.
        if (resultCount == 0 && RecipeHelper.isNetworkAvailable(this) && searchType == 2 && !filterChanged) {
            if (!isOfflineOrSemioffline || startAt != 0) {
                // show geen recepten popup
                showNoRecipePopup();
            }
        }

        loading = false;
        // Every finished page sets reset back to true, so any later search starts a fresh list.
        // Only the scroll handler clears it, through loadNextPage, to append a page.
        reset = true;

        findViewById(R.id.loading_feedback).setVisibility(View.GONE);
        findViewById(R.id.loading_more_feedback).setVisibility(View.GONE);
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setRefreshing(false);
    }

    /**
     * Creates the listener once, so the same instance is registered in `onCreate`. The overlay is
     * faded out only when the last back-stack entry is gone.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener() {
        if (backStackListener == null) {
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm != null && fm.getBackStackEntryCount() > 0) {
                        return;
                    }
                    hideOverlayAnimated();
                }
            };
        }
        return backStackListener;
    }

    private void onCallbackResult(Boolean value) {
        if (callback != null) {
            callback.onToggled(value);
            callback = null;
        }
    }

    /**
     * Hides the keyboard, then opens the recipe either in the web viewer or in
     * `ItemDetailActivity`. The detail screen receives the cookbook id, the current `type` flags,
     * any title and the object id.
     */
    private void openRecipe(HashMap ingevuldeRecipe) {

        UiHelper.hideKeyboard(this);

        String bron = null;
        if (ingevuldeRecipe.containsKey("bronURL")) {
            bron = (String) ingevuldeRecipe.get("bronURL");
        }

        // `&&` binds tighter than `||`, so this is (bit 0x20, and a non-empty `bronURL`) or
        // `loadObjectInWebView` = "1". For example, with bit 0x20 clear but the flag "1", the web
        // viewer still opens, using whatever `bronURL` holds.
        if ((searchType & 0x20) != 0 && bron != null && bron.length() > 0
            || ingevuldeRecipe.get("loadObjectInWebView") != null && ingevuldeRecipe.get("loadObjectInWebView").equals("1")) {

            Intent intent = new Intent(SearchActivity.this, ReceptensitesActivity.class);

            Bundle extras = new Bundle();
            extras.putBoolean("addBackBtn", true);
            extras.putBoolean("addHomeBtn", false);
            extras.putBoolean("fromKookboek", true);
            extras.putString("currentWebsite", (String) ingevuldeRecipe.get("bronURL"));

            intent.putExtras(extras);
            startActivity(intent);
        }
        else {

            Intent intent = new Intent(this, ItemDetailActivity.class);

            Bundle extras = new Bundle();

            if (kookboekId != null) {
                extras.putString("kookboekID", kookboekId);
            }

            extras.putInt("type", searchType);

            if (otherTitle != null && !otherTitle.equals("")) {
                extras.putString("otherTitle", otherTitle);
            }

            extras.putString("objectID", (String) ingevuldeRecipe.get("objectID"));

            intent.putExtras(extras);

            startActivityForResult(intent, 0);
        }

    }

    /**
     * Dispatches server replies by the kind given when the request was sent. Only kind 1 switches
     * to the UI thread itself; the other branches update views and show dialogs on whatever thread
     * delivers the reply. Every handled branch calls `equals` on `status`, so a reply must include
     * it.
     */
    @Override
    public void onResponse(final HashMap map, int kind) {

        if (kind == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A failed search shows the tappable "no recipes" message and stops the
                    // loading indicators. `reset` keeps its current value here.
                    if (map.get("status").equals("ok")) {
                        ArrayList results = (ArrayList) map.get("list");
                        showResults(results, false);

                    } else {
                        // toon geen recepten melding
                        findViewById(R.id.geen_recepten_message).setVisibility(View.VISIBLE);

                        loading = false;

                        findViewById(R.id.loading_feedback).setVisibility(View.GONE);
                        findViewById(R.id.loading_more_feedback).setVisibility(View.GONE);
                        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setRefreshing(false);
                    }

                }
            });
        } else if (kind == 12) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();
                if (map.get("status").equals("ok")) {
                    RecipeHelper.showToastShort(this, "Naam opgeslagen");
                } else {
                    RecipeHelper.showMessage(this, "De naam van het kookboek kon niet worden opgeslagen. Probeer het later nog eens.");
                }
            }
        } else if (kind == 14) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();
                if (map.get("status").equals("ok")) {
                    Intent intent2 = new Intent("kookboek_edited");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

                    RecipeHelper.showToastShort(this, "Verwijderd");

                    finish();

                } else {
                    RecipeHelper.showMessage(this, "Het kookboek kon niet worden verwijderd. Probeer het later nog eens.");
                }
            }

        } else if (kind == 16) {

            if (map.get("status").equals("ok")) {

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancelAll();

                if (map.containsKey("notificationMessage")) {
                    String message = (String) map.get("notificationMessage");
                    String title = (String) map.get("notificationTitle");

                    if (map.get("containsOneKookboek") != null && map.get("containsOneKookboek").equals("1") && map.get("notificationInfo") != null) {

                        final String info = (String) map.get("notificationInfo");

                        Context ctx = RecipeHelper.unwrapContext(SearchActivity.this);
                        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                        alert.setTitle(title);
                        alert.setMessage(message);

                        alert.setPositiveButton("Toon kookboek", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                showProgressMessage("Kookboek wordt opgehaald..");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap map = new HashMap();
                                        map.put("function", "getKookboekInfo");
                                        map.put("kookboekId", info);

                                        RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, map, 15);
                                    }
                                }).start();

                            }
                        });

                        alert.setNegativeButton("Annuleren", null);
                        alert.create().show();

                    } else {
                        RecipeHelper.showDialog(this, title, message);
                    }

                }
            }

        } else if (kind == 17) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();

                if (map.get("status").equals("ok")) {

                    // Kept in RecipeHelper.categoryArray, so the categories button later shows the
                    // dialog without a new request.
                    RecipeHelper.categoryArray = (JSONArray) map.get("list");   // hoef je niet nog een keer op te halen

                    showCategoryDialog(RecipeHelper.categoryArray);

                } else {
                    RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het ophalen van de categorieën. Probeer het later nog eens.");
                }
            }
        } else if (kind == 15) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();
                if (map.get("status").equals("ok")) {

                    JSONObject kookboek = (JSONObject) map.get("kookboek");

                    Intent intent = new Intent(SearchActivity.this, SearchActivity.class);

                    Bundle extras = new Bundle();
                    extras.putString("otherTitle", kookboek.optString("title"));
                    extras.putString("kookboekTitle", kookboek.optString("subtitle"));
                    extras.putString("otherSubTitle", kookboek.optString("subtitle"));
                    extras.putString("otherBackgroundImageUrl", kookboek.optString("backgroundImageUrl"));

                    Analytics.logSelectContent("Cookbooks", kookboek.optString("title") + " " + kookboek.optString("subtitle"));

                    RecipeHelper.trackEvent(SearchActivity.this, "Kookboeken", "View", kookboek.optString("title") + " " + kookboek.optString("subtitle"));

                    HashMap filter = new HashMap();
                    filter.put("otherDataUserId", kookboek.optString("userId"));
                    extras.putSerializable("filter", filter);
                    extras.putInt("type", 290);

                    intent.putExtras(extras);
                    startActivity(intent);

                } else {
                    RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het ophalen van het kookboek. Probeer het later nog eens.");
                }
            }
        } else if (kind == 13) {
            if (responseIgnored) {
                sortingMode = false;
                return;
            } else {
                dismissProgress();

                hasChanges = false;

                if (map.get("status").equals("ok")) {

                    if (sortingMode) {
                        // alleen de sortering veranderd
                        saveSortKey(pendingSortKey);
                    } else {
                        Intent intent2 = new Intent("kookboek_edited");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

                        RecipeHelper.showToastShort(this, "Opgeslagen");

                        finish();
                    }
                } else {
                    if (sortingMode) {
                        RecipeHelper.showMessage(this, "De sortering kon niet worden toegepast. Probeer het later nog eens.");
                    } else {
                        RecipeHelper.showMessage(this, "De wijzigingen konden niet worden opgeslagen. Probeer het later nog eens.");
                    }
                }

                sortingMode = false;
            }
        } else if (kind == 18) {
            if (responseIgnored) {
                sortingMode = false;
                return;
            } else {
                dismissProgress();

                hasChanges = false;

                if (map.get("status").equals("ok")) {

                    if (sortingMode) {
                        // alleen de sortering veranderd
                        saveSortKey(pendingSortKey);
                    } else {
                        Intent intent2 = new Intent("kookboek_edited");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

                        RecipeHelper.showToastShort(this, "Opgeslagen");

                        String[] result;

                        result = new String[selectedRecipes.size()];
                        for (int i = 0; i < selectedRecipes.size(); i++) {
                            result[i] = (String) selectedRecipes.get(i);
                        }

                        Intent returnIntent2 = new Intent();
                        returnIntent2.putExtra("selectedRecepten", result);
                        setResult(Activity.RESULT_OK, returnIntent2);

                        finish();

                    }
                } else {
                    if (sortingMode) {
                        RecipeHelper.showMessage(this, "De sortering kon niet worden toegepast. Probeer het later nog eens.");
                    } else {
                        RecipeHelper.showMessage(this, "De wijzigingen konden niet worden opgeslagen. Probeer het later nog eens.");
                    }
                }

                sortingMode = false;
            }
        } else if (kind == 11) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();
                if (map.get("status").equals("ok")) {

                    final String objectID = headRecipeId = (String) map.get("objectID");

                    ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
                    View recipeLine;
                    RelativeLayout recipeTag;

                    for (int m = 0; m < scrollable.getChildCount(); m++) {
                        recipeLine = scrollable.getChildAt(m);
                        if (recipeLine.getId() == 800) {
                            recipeTag = (RelativeLayout) recipeLine;
                            HashMap ingevuldeRecipe = (HashMap) recipeTag.getTag();
                            if (objectID.equals(ingevuldeRecipe.get("objectID"))) {
                                ingevuldeRecipe.put("head", "1");
                            } else {
                                ingevuldeRecipe.put("head", "0");
                            }
                            RecipeHelper.bindRecipeView(this, recipeTag);
                        }
                    }


                    RecipeHelper.showToastShort(this, "Foto van recept ingesteld als foto kookboek");
                } else {
                    RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het instellen. Probeer het later nog eens.");
                }
            }
        } else if (kind == 10) {
            if (responseIgnored) {
                return;
            } else {
                dismissProgress();
                if (map.get("status").equals("ok")) {
                    // pas lokaal aan nav recepten verwijderen data
                    final String objectID = (String) map.get("objectID");
                    removeRecipe(objectID);

                    // verwijder lokale cache files
                    RecipeHelper.deleteCacheFile(this, objectID);


                    // verwijder ook server side
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap map = new HashMap();
                            map.put("function", "performDeleteObjectRequest");
                            map.put("objectID", objectID);
                            RecipeHelper.postWithDefaults(SearchActivity.this, null, map, 0);
                        }
                    }).start();
                } else {
                    RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het verwijderen. Probeer het later nog eens.");
                }
            }
        }
    }

    @Override
    public void onSortKeySelected(String sortKey) {
        // The sort fragment is closed before the search restarts. A chosen sort also applies on
        // a list opened with startWithNoSorting.
        forceSort = true;
        popBackStack();
        saveSortKey(sortKey);
    }

    /**
     * Dispatches every click by view id. The numeric ids are 800 for a recipe row, 813 for its
     * delete button, 815 for "similar", 809 for the set-as-photo button and 349034 for the action
     * chips. Rows and buttons carry their recipe map as the tag, and chips carry their key.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == UiHelper.titleViewId) {
            Intent intent = new Intent(this, MenuActivity.class);
            // `CLEAR_TOP` with `REORDER_TO_FRONT` brings the menu forward, and this screen
            // finishes without the save prompt.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        else if (v.getId() == UiHelper.menuButtonId) {
            confirmLeave();
        }
        else if (v.getId() == 349034) {

            String tag = (String) v.getTag();
            if (tag.equals("btn_edit_name")) {
                showRenameDialog();
            } else if (tag.equals("btn_save")) {

                if ((searchType & 0x200) != 0) {
                    saveKookboek();
                } else if ((searchType & 0x800) != 0) {
                    saveRecipeList();
                }
            } else if (tag.equals("btn_cancel")) {
                confirmLeave();
            } else if (tag.equals("btn_delete")) {

                String bericht = "Wil je dit kookboek verwijderen?";

                // With bit 0x40 set, the question adds that the recipes themselves remain.
                if ((searchType & 0x40) != 0) {
                    bericht += " Alle recepten blijven behouden in je receptenmaker";
                }
                Context ctx = RecipeHelper.unwrapContext(SearchActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(bericht);
                builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressMessage("Kookboek wordt verwijderd..");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HashMap obj = new HashMap();
                                obj.put("function", "deleteKookboek");
                                obj.put("kookboekID", kookboekId);

                                RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, obj, 14);
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton("Nee", null);
                builder.create().show();
            }
        }
        else if (v.getId() == R.id.closebtn) {
            if (dismissOnCancel) {
                finish();
            }
            else {
                closeSearchBar();
            }
        }
        else if (v.getId() == R.id.searchbtn) {

            // The search button toggles the bar. Opening it hides the ads, focuses the field and
            // shows the keyboard after a delay; closing it runs `closeSearchBar`.
            if (findViewById(R.id.searchbar_holder).getVisibility() == View.VISIBLE) {
                closeSearchBar();
            }
            else {
                findViewById(R.id.searchbar_holder).setVisibility(View.VISIBLE);

                findViewById(R.id.searchtext).requestFocus();

                // verberg adsholder
                View adsHolder = findViewById(R.id.adsholder);
                adsHolder.setVisibility(View.GONE);

                UiHelper.showKeyboardDelayed(this, findViewById(R.id.searchtext));
            }

        }
        else if (v.getId() == R.id.btn_reload) {

            reload();

        }
        else if (v.getId() == R.id.categoriesbtn) {

            // show lijst met alle categorieën
            if (RecipeHelper.categoryArray != null)
            {
                showCategoryDialog(RecipeHelper.categoryArray);
            } else {
                showProgressMessage("Categorieën worden opgehaald..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap map = new HashMap();
                        map.put("function", "getCategoryList");

                        RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, map, 17);
                    }
                }).start();

            }

        }
        else if (v.getId() == R.id.sortbtn) {

            // Opens the sort panel over the list. The arguments tell it which options to offer
            // from the mode bits, and which key is active. Adding it to the back stack under its
            // tag lets back, the overlay tap and `onSortKeySelected` remove it with
            // `popBackStack`.
            showOverlay();
            Fragment sortFragment = new SortFragment();

            Bundle args = new Bundle();

            if ((searchType & 0x100) == 0 && (searchType & 0x400) == 0) {
                args.putBoolean("showKookstandSort", true);
            }

            if ((searchType & 0x200) != 0) {
                args.putBoolean("kookboekOwnEditMode", true);
            }

            if ((searchType & 0x800) != 0) {
                args.putBoolean("recipesMatchingEditMode", true);
            }

            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            String activeSortKey = settings.getString("sortKey","");
            args.putString("activeSortKey", activeSortKey);

            sortFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.holder, sortFragment, SortFragment.TAG);
            transaction.addToBackStack(SortFragment.TAG);
            transaction.commit();

        }
        else if (v.getId() == UiHelper.photoViewId) {

            String objectID = (String) v.getTag();
        }
        else if (v.getId() == 813) {

            HashMap recipe = (HashMap) v.getTag();

            confirmDeleteRecipe(recipe);   // bevestig eerst

        }
        else if (v.getId() == 800) {   // KLIK OP RECEPT UIT LIJST

            HashMap recipe = (HashMap) v.getTag();

            // In the edit modes (bits 0x200 or 0x800), a row tap toggles membership in
            // `selectedRecipes` and the `selected` flag, and redraws only that row. In other modes
            // it opens the recipe.
            if ((searchType & 0x200) != 0 || (searchType & 0x800) != 0) {
                if (selectedRecipes != null) {
                    hasChanges = true;
                    if (!selectedRecipes.contains(recipe.get("objectID"))) {
                        recipe.put("selected", "1");
                        selectedRecipes.add((String) recipe.get("objectID"));
                    } else {
                        recipe.put("selected", "0");
                        selectedRecipes.remove((String) recipe.get("objectID"));
                    }
                    replaceRecipeTag(recipe);
                }
            } else {
                openRecipe(recipe);
            }
        }
        else if (v.getId() == 815) {

            // Builds search words from the recipe name. The name is split on spaces, commas and
            // colons are stripped, the words are lower-cased, and only words of at least 3
            // characters other than "met", "van" and "uit" are kept. For example, "Pasta met kip,
            // spinazie" gives pasta, kip, spinazie. Repeated words are kept.
            HashMap object = (HashMap) v.getTag();

            String recipeName = RecipeHelper.getRecipeName(object);

            ArrayList uniqueBits = new ArrayList();
            String[] bits = recipeName.split(" ");

            for (int i = 0; i < bits.length; i++) {
                recipeName = bits[i];
                recipeName = recipeName.replaceAll(",", "");
                recipeName = recipeName.replaceAll(":", "");
                recipeName = recipeName.toLowerCase();

                if (recipeName.length() >= 3 && !recipeName.equals("met") && !recipeName.equals("van") && !recipeName.equals("uit")) {
                    uniqueBits.add(recipeName);
                }
            }

            if (uniqueBits.size() == 0) {
                RecipeHelper.showMessage(this, "Voer een langere receptnaam in om te kunnen zoeken op vergelijkbare recepten.");
            } else {
                showSimilarRecipes(uniqueBits);
            }

        }
        else if (v.getId() == 809) {   // stel recept in als foto kookboek

            HashMap object = (HashMap) v.getTag();

            final String objectID = (String) object.get("objectID");

            // Nothing is sent when the tapped recipe is already the cookbook photo.
            if (headRecipeId == null || !headRecipeId.equals(objectID)) {
                showProgressMessage("Wordt ingesteld..");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap map = new HashMap();
                        map.put("function", "setKookboekReceptAsHead");
                        map.put("objectID", objectID);
                        map.put("kookboekID", kookboekId);

                        RecipeHelper.postWithDefaults(SearchActivity.this, SearchActivity.this, map, 11);
                    }
                }).start();
            }

        }
        else if (v.getId() == R.id.geen_recepten_message) {
            reload();
        }
    }

    /**
     * Sets up the screen and starts the first search. The intent must carry extras, because `type`
     * is read from them. `search(true)` runs before the receivers and `selectedRecipes` are set
     * up, and the results arrive later on another thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setupStatusBar(this);
        super.onCreate(savedInstanceState);

        RecipeHelper.lockPortrait(this);

        RecipeHelper.refreshIfNeeded(this);

        setContentView(R.layout.activity_search);

        // Back always goes through this callback: it first closes an open sort panel, and
        // otherwise goes through `confirmLeave` so unsaved selections are offered for saving.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // An open sort panel closes first.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    popBackStack();
                    return;
                }
                confirmLeave();
            }
        });

        // The background takes the status bar and the cutout insets. Each strip below takes only
        // the side cutouts. The results holder consumes the navigation bar and pads for the
        // keyboard, so the list stays above it.
        Insetter.builder().padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.main_background));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.header_line));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.filter_holder));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.buttons_holder));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.searchbar_holder));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.headline_text2));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.count_holder));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.adsholder));

        Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.action_settings_view));

        Insetter.builder().consume(WindowInsetsCompat.Type.navigationBars())
                .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.results_holder));

        UiHelper.emptyHook(this);

        ObservableScrollView scroller = (ObservableScrollView) findViewById(R.id.scroller);
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reload();
            }

        });

        scroller.setScrollViewListener(this);

        RecipeHelper.applyRegularFont(this, findViewById(R.id.sort_label), findViewById(R.id.search_label));

        // Starting with `loading` true keeps `onScrollChanged` from paging before the first page
        // has arrived.
        loading = true;
        reset = true;
        pageSize = 20;

        startAt = 0;

        otherTitle = getIntent().getStringExtra("otherTitle");
        otherSubTitle = getIntent().getStringExtra("otherSubTitle");
        kookboekTitle = getIntent().getStringExtra("kookboekTitle");
        headRecipeId = getIntent().getStringExtra("kookboekReceptHeadId");
        isInspirationRandomizer = getIntent().getBooleanExtra("isInspirationRandomizer",false);
        startWithNoSorting = getIntent().getBooleanExtra("startWithNoSorting",false);
        requiresMinChars = getIntent().getBooleanExtra("searchRequiresMinimumCharacters",false);
        dismissOnCancel = getIntent().getBooleanExtra("dismissOnCancelSearch",false);

        CustomTextView tmpView = (CustomTextView) findViewById(R.id.cat);
        if (RecipeHelper.hasTabletLayout(this)) {
            tmpView.setText("Cat.");
            tmpView.underlineAll = true;
            tmpView.applyFormatting();
        }

        TextView categoriesButton = (TextView) findViewById(R.id.categories_icon);
        TextView sortButton = (TextView) findViewById(R.id.sort_icon);
        TextView searchButton = (TextView) findViewById(R.id.search_icon);
        Iconify.addIcons(categoriesButton, sortButton, searchButton);

        Bundle extras = getIntent().getExtras();

        // A missing `type` means the main list, 2, which is the only value that uses the file
        // cache.
        searchType = extras.getInt("type", 2);

        kookboekId = extras.getString("kookboekID");
        recipeId = extras.getString("recipeId");

        filters = (HashMap) extras.getSerializable("filter");
        if (filters == null) {
            filters = new HashMap();
        }

        final EditText searchText = (EditText) findViewById(R.id.searchtext);
        // A preset `textFilter` opens the search bar with that text, so the first search and the
        // field agree.
        if (filters.containsKey("textFilter")) {
            searchText.setText((CharSequence) filters.get("textFilter"));
            findViewById(R.id.searchbar_holder).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.searchbtn).setOnClickListener(this);
        findViewById(R.id.btn_reload).setOnClickListener(this);

        if ((searchType & 0x400) != 0) {
            findViewById(R.id.searchbtn).setVisibility(View.GONE);
        }

        // The inspiration randomizer shows only the reload button. Every other list hides reload
        // and keeps search, sort and categories, apart from the search button that bit 0x400
        // already hid.
        if (this.isInspirationRandomizer) {
            findViewById(R.id.searchbtn).setVisibility(View.GONE);
            findViewById(R.id.sortbtn).setVisibility(View.GONE);
            findViewById(R.id.categoriesbtn).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.btn_reload).setVisibility(View.GONE);
        }

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // filter listview with string
                if (findViewById(R.id.searchbar_holder).getVisibility() == View.VISIBLE) {

                    if (textTimer != null) {
                        textTimer.cancel();
                        textTimer = null;
                    }
                    textTimer = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        String text = searchText.getText().toString();
                                        if ((requiresMinChars == false && text.length() == 0) || text.length() >= 3) {
                                            filterChanged = true;
                                            reset = true;
                                            filters.put("textFilter", text);
                                            search(false);
                                        }
                                    }
                                }
                            });

                        }

                    };
                    textTimer.schedule(tt, 800);
                }
            }
        });

        searchText.setOnKeyListener(new OnKeyListener() {
            // Enter searches at once under the same length rule as typing, and consumes the key so
            // no newline is added. Too short a term shows a message and lets the key through.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // empty text = clear filter
                    String text = searchText.getText().toString();
                    if ((requiresMinChars == false && text.length() == 0) || text.length() >= 3) {
                        filterChanged = true;
                        reset = true;
                        filters.put("textFilter", text);
                        search(false);

                        // return true so that no newline wil be added
                        return true;
                    } else {
                        RecipeHelper.showMessage(SearchActivity.this, "Voer een zoekterm van minimaal 3 karakters in");
                    }
                }
                return false;
            }
        });

        findViewById(R.id.closebtn).setOnClickListener(this);
        findViewById(R.id.sortbtn).setOnClickListener(this);
        findViewById(R.id.categoriesbtn).setOnClickListener(this);
        findViewById(R.id.geen_recepten_message).setOnClickListener(this);

        // The offset is written into `filters` before the first search, because the query reads
        // `startAt` from there.
        filters.put("startAt", Integer.toString(startAt));

        search(true);

        // register receivers
        receivers = new ArrayList();

        // Swaps in a changed recipe from an `objectChanged` broadcast. The broadcast must carry an
        // `object` map with an `objectID`.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                final HashMap object = (HashMap) extras.getSerializable("object");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // vervang object in lijst
                        replaceRecipeTag(object);
                    }
                });
            }
        };
        receivers.add(receiver);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("objectChanged"));

        // The following receivers are registered only when the opener asks for them. The
        // filter-resetting ones drop every filter, including the text and the offset, before
        // reloading.
        if (getIntent().getBooleanExtra("registerAddedNewReceptReceiver",false)) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // reset filter en reload
                    filters = new HashMap();

                    reload();

                }
            };
            receivers.add(receiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("added_new_recept"));
        }

        if (getIntent().getBooleanExtra("registerKookboekEditedReceiver",false)) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // reset filter en reload
                    filters = new HashMap();

                    reload();

                }
            };
            receivers.add(receiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("kookboek_edited"));
        }

        if (getIntent().getBooleanExtra("registerDeletedReceptReceiver",false)) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    removeRecipe(intent.getStringExtra("objectID"));
                }
            };
            receivers.add(receiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("deleted_recept"));
        }

        if (getIntent().getBooleanExtra("registerBoughtProductReceiver",false)) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // leeg en reload
                    reset = true;
                    filters = new HashMap();

                    reload();
                }
            };
            receivers.add(receiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("bought_product"));

        }

        // The main list listens for the cache refresh it requested. A failed refresh runs the
        // search in semi-offline mode.
        if (searchType == 2) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean success = intent.getBooleanExtra("success", false);

                    searchWithOptions(false, !success);
                }
            };
            receivers.add(receiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("didUpdateFileCacheForSearchResults"));
        }

        // A configuration update may change the `ads` and `showAds` values, so the banner is
        // rebuilt.
        BroadcastReceiver configurationUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAds();
            }
        };
        receivers.add(configurationUpdated);
        LocalBroadcastManager.getInstance(this).registerReceiver(configurationUpdated,
                new IntentFilter("configurationUpdated"));

        selectedRecipes = (ArrayList) getIntent().getSerializableExtra("selectedRecepten");

        // A cookbook opened in edit mode without a title asks for a name immediately.
        if ((searchType & 0x200) != 0) {
            if (kookboekTitle == null || kookboekTitle.equals("")) {
                showRenameDialog();
            }
        }

        refreshActions();

        if ((searchType & 0x100) != 0 || (searchType & 0x800) != 0 || (searchType & 4) != 0
                || (searchType & 0x400) != 0) {
            // geen actieknoppen via swipe
        }
        else {
            // Swipe gestures toggle the delete button (id 813) of the row under the finger. The
            // swipe's y offset plus the scroll position gives a content coordinate, which is
            // matched against each row's top and bottom. Only the first row containing it is
            // changed.
            scroller.setCallback(new SelectionCallback() {
                @Override
                public void onItemSelected(StateBase item) {

                    if (item.isSwipeLeft() || item.isSwipeRight() || item.isClosing() || item.isDone()) {

                        float swipeY = item.offsetY + scroller.getScrollY();

                        ViewGroup scrollable = (LinearLayout) findViewById(R.id.actual_scrollable);
                        View recipeLine;
                        RelativeLayout recipeTag;

                        for (int m = 0; m < scrollable.getChildCount(); m++) {
                            recipeLine = scrollable.getChildAt(m);
                            if (recipeLine.getId() == 800) {
                                if (recipeLine.getTop() < swipeY && recipeLine.getBottom() > swipeY) {
                                    recipeTag = (RelativeLayout) recipeLine;

                                    // toggle de actieknop
                                    View v2;
                                    for (int n = 0; n < recipeTag.getChildCount(); n++) {
                                        v2 = recipeTag.getChildAt(n);
                                        if (v2.getId() == 813) {
                                            if (v2.getVisibility() == View.VISIBLE) {
                                                v2.setVisibility(View.GONE);
                                            } else {
                                                v2.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            });

            // The push token is registered only in modes that allow swipe actions, the same set
            // that allows `checkNotifications`.
            NotificationHelper.registerPushToken(this);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());

    }

    /**
     * Stops the debounce and progress timers, closes the progress dialog and unregisters every
     * receiver. Clearing `receivers` avoids a second pass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (textTimer != null) {
            textTimer.cancel();
            textTimer = null;
        }

        dismissProgress();

        if (receivers != null) {
            for (Object receiver : receivers) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver((BroadcastReceiver) receiver);
            }
            receivers = null;
        }
    }

    /**
     * On each resume it shows either the update notice or the rating and notification prompts,
     * then checks push notifications and refreshes the ad.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppRater.recordUseIfDue(this);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // update dialog
        int oldValue= settings.getInt("updatedNoticeShownVersion", 0);
        // The update notice is tied to notice version 18. It is shown only when the stored version
        // is lower and the `userStartedAppFirstTime` flag is not set. The version is stored either
        // way, so the notice appears at most once.
        if (oldValue < 18) {
            if (!settings.getBoolean("userStartedAppFirstTime",false)) {


                RecipeHelper.showDialog(this, "Nieuw in Receptenmaker!" , "We hebben weer mooie vernieuwingen voor je klaargezet:\n\n"
                        + "- Bijpassende recepten koppelen\n"
                        + "Koppel eenvoudig recepten aan elkaar – van een saus bij je dessert tot een frisse komkommersalade bij je hoofdgerecht. Jij bepaalt wat bij elkaar hoort!\n\n"
                        + "Zoals je van ons gewend bent: snel en overzichtelijk. Tijdens het koken klik je moeiteloos tussen gekoppelde recepten, zodat je alles bij de hand hebt. Meer overzicht, meer gemak, meer kookplezier!\n\n"
                        + "- Recepten inscannen\n"
                        + "Scan je favoriete recepten uit kookboeken, tijdschriften of vanaf websites. Razendsnel toegevoegd aan je collectie!\n\n"
                        + "- Receptenmaker voor Mac\n"
                        + "Gebruik Receptenmaker nu ook op je Mac! Ideaal voor als je graag kookt met een laptop erbij.\n\n"
                        + "Veel plezier met deze update en bedankt voor jullie support!\n\n"
                        + "— Het Receptenmaker Team");

            }
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("updatedNoticeShownVersion", 18);
            edit.apply();
        }
        else {
            AppRater.feedbackEmail = "support@mail.example";
            AppRater.feedbackSubject = "Receptenmaker";
            AppRater.showRatingDialogIfNeeded(this);

            // The notification question is asked only once. The flag is stored as soon as the
            // dialog is shown, whatever the answer.
            if (!settings.getBoolean("didRequestPermissionForNotifications",false)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Wil je op de hoogte blijven van Receptenmaker? Bij nieuwe kookboeken en ontwikkelingen zullen we je een alert sturen.");
                alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback = toggled -> {
                            // Do nothing
                        };

                        NotificationHelper.requestNotificationPermission(SearchActivity.this,permissionLauncher, callback);
                    }
                });
                alert.setNegativeButton("Nee", null);
                alert.create().show();

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("didRequestPermissionForNotifications", true);
                edit.apply();
            }
        }

        SharedPreferences prefs = getSharedPreferences("push", Context.MODE_PRIVATE);

        // The first resume always checks for notifications. Later resumes check only when the push
        // preferences still have `handlePush` set.
        if (!pushHandled || prefs.getBoolean("handlePush", false)) {
            pushHandled = true;
            checkNotifications();
        }

        // refresh ads
        updateAds();
    }

    /**
     * Loads the next page once the scroll position is within 800 px of the bottom and more results
     * remain. For example, with 5000 px of content in an 1800 px viewport, the threshold is 2400.
     * `loading` is set before the request, so further scroll events do not send it again.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scroller, int x, int y, int oldx, int oldy) {
        // laad de volgende pagina zodra het einde van de lijst nadert
        if (startAt < resultCount && !loading) {

            int bottomDataReached = scroller.getChildAt(0).getHeight() - scroller.getHeight() - 800;
            if (y >= bottomDataReached) {
                loading = true;
                loadNextPage();

            }

        }
    }

    // Accessors for the search helpers (SearchTask, SearchDelayTask and its dialog listener).
    int getType() {
        return searchType;
    }

    void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    ArrayList getCategories() {
        return categories;
    }

    int getPageSize() {
        return pageSize;
    }

    void setProgressDialog(AlertDialog progressDialog) {
        // Records the dialog that `SearchDelayTask` shows, so `dismissProgress` can close it.
        this.progressDialog = progressDialog;
    }

    void setResponseIgnored(boolean responseIgnored) {
        // When set, the pending reply for the current progress-guarded request is dropped by
        // `onResponse`.
        this.responseIgnored = responseIgnored;
    }

}
