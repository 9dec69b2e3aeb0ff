/*
 * Drives a five-page (or four-page) recipe edit form in a ViewPager: details, ingredients, steps,
 * related recipes and nutrition. Each page is inflated on first request, filled from the shared
 * recipe map, and cached in a field for reuse. The Back button copies the text of every page built
 * so far into that map and hands it to listener.onSave. The tag and category pickers fetch their
 * lists on a worker thread with request codes 1 and 2. onResponse routes each reply back to the UI
 * thread, where it closes the progress dialog and opens a choice dialog whose picks are written
 * into the details page.
 */
package nl.brivilio.receptenmaker;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * One instance is the click listener for every button and tip icon on all pages, and the
 * ResponseCallback for both list requests. The request code tells the two replies apart.
 */
public class RecipeFormPagerAdapter extends PagerAdapter implements View.OnClickListener, ResponseCallback
{
    private RecipeFormListener listener;
    private Activity activity;
    /**
     * Each page view is null until instantiateItem first builds it, and is reused after that. The
     * save branch of onClick skips null pages, so their keys in recipe keep their old values.
     */
    private View detailsPage;
    private View ingredientsPage;
    private View stepsPage;
    private View relatedPage;
    private View nutritionPage;
    /**
     * Holds the timer that posts the progress dialog. clearLoadingState cancels it and sets it to
     * null.
     */
    private Timer loadingTimer;
    private AlertDialog dialog;
    /**
     * Set to true when the user cancels the progress dialog, so the reply to that request is
     * dropped in onResponse. scheduleLoadingDialog sets it back to false for each new request.
     */
    private boolean loading;
    /**
     * Null until a getTagList reply with status "ok" arrives. After that, btnTag reuses the list
     * without fetching it again.
     */
    private JSONArray tagList;
    /**
     * Taken from the tag-list reply and possibly null. showTagDialog replaces a null value with ",
     * " and keeps it.
     */
    private String tagSeparator;
    private String tagPrefix;
    /**
     * Raw map owned by the caller and shared with it. It is read when pages are built and written
     * on save and on category changes. Every value read from it is cast to String.
     */
    private HashMap recipe;

    /**
     * Only stores its arguments; no page exists until the pager asks for one.
     */
    public RecipeFormPagerAdapter(Activity activity, RecipeFormListener listener, HashMap recipe)
    {
        super();
        this.activity = activity;
        this.listener = listener;
        this.recipe = recipe;
    }

    @Override
    public void onClick(View v)
    {
        // Back acts as save: the fields of each built page are copied into recipe, then the same
        // map instance goes to listener.onSave.
        if (v.getId() == R.id.btnBack)
        {
            if (detailsPage != null)
            {
                recipe.put("naam", ((TextView) detailsPage.findViewById(R.id.naam)).getText().toString());
                recipe.put("soortGerecht", ((TextView) detailsPage.findViewById(R.id.categories)).getText().toString());
                // The ID key gets the categories text with ", " collapsed to ",". For example,
                // "Soep, Vis" is stored as "Soep,Vis", which matches what applyCategorySelection
                // stores.
                recipe.put("soortGerechtID", ((TextView) detailsPage.findViewById(R.id.categories)).getText().toString().replace(", ", ","));
                recipe.put("bron", ((TextView) detailsPage.findViewById(R.id.bron)).getText().toString());
                recipe.put("tags", ((TextView) detailsPage.findViewById(R.id.tags)).getText().toString());
                // With the static cache cleared, the next categoriesButton press takes the fetch
                // branch again.
                RecipeHelper.categoryArray = null; // clear the cached category list

                recipe.put("opmerkingen", ((TextView) detailsPage.findViewById(R.id.opmerkingen)).getText().toString());
                recipe.put("aantalPersonen", ((TextView) detailsPage.findViewById(R.id.aantalPers)).getText().toString());
                recipe.put("aantalStuks", ((TextView) detailsPage.findViewById(R.id.aantalStuk)).getText().toString());
                String voorbereidingstijd = ((TextView) detailsPage.findViewById(R.id.voorbereidingstijd)).getText().toString();
                recipe.put("voorbereidingstijd", voorbereidingstijd);
                String bereidingstijd = ((TextView) detailsPage.findViewById(R.id.bereidingstijd)).getText().toString();
                recipe.put("bereidingstijd", bereidingstijd);
                String oventijd = ((TextView) detailsPage.findViewById(R.id.oventijd)).getText().toString();
                recipe.put("oventijd", oventijd);
                recipe.put("oventemperatuur", ((TextView) detailsPage.findViewById(R.id.oventemperatuur)).getText().toString());

                // The total is the sum of whichever of the three times are non-empty, e.g. "10",
                // "20" and "" give "30". If any of them is not an integer, the parse throws and
                // totalBereidingstijd keeps its previous value. If all three are empty, the total
                // becomes "".
                if (!voorbereidingstijd.equals("") || !bereidingstijd.equals("") || !oventijd.equals(""))
                {
                    try
                    {
                        int totalTime = 0;
                        if (!voorbereidingstijd.equals(""))
                            totalTime += Integer.parseInt(voorbereidingstijd);
                        if (!bereidingstijd.equals(""))
                            totalTime += Integer.parseInt(bereidingstijd);
                        if (!oventijd.equals(""))
                            totalTime += Integer.parseInt(oventijd);

                        recipe.put("totalBereidingstijd", String.valueOf(totalTime));
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    recipe.put("totalBereidingstijd", "");
                }
            }
            // Unbuilt pages are skipped, so a user who never swiped to a page leaves its keys
            // untouched.
            if (ingredientsPage != null)
            {
                recipe.put("ingredienten", ((TextView) ingredientsPage.findViewById(R.id.ingredienten)).getText().toString());
            }
            if (stepsPage != null)
            {
                recipe.put("omschrijving", ((TextView) stepsPage.findViewById(R.id.omschrijving)).getText().toString());
            }
            if (nutritionPage != null)
            {
                recipe.put("energy", ((TextView) nutritionPage.findViewById(R.id.energy)).getText().toString());
                recipe.put("protein", ((TextView) nutritionPage.findViewById(R.id.protein)).getText().toString());
                recipe.put("carbohydrate", ((TextView) nutritionPage.findViewById(R.id.carbohydrate)).getText().toString());
                recipe.put("sugars", ((TextView) nutritionPage.findViewById(R.id.sugars)).getText().toString());
                recipe.put("fat", ((TextView) nutritionPage.findViewById(R.id.fat)).getText().toString());
                recipe.put("saturatedFat", ((TextView) nutritionPage.findViewById(R.id.saturatedFat)).getText().toString());
                recipe.put("natrium", ((TextView) nutritionPage.findViewById(R.id.natrium)).getText().toString());
                recipe.put("dietaryFiber", ((TextView) nutritionPage.findViewById(R.id.dietaryFiber)).getText().toString());
            }
            listener.onSave(recipe);
        }
        else if (v.getId() == R.id.tipIngredients)
        {
            // Each tip icon shows fixed help text for its page through RecipeHelper.showMessage.
            RecipeHelper.showMessage(activity, "Voer regel voor regel de ingrediënten in en zet het aantal vooraan. Bijv. 400 gram appels.\nPlaats -- aan het begin van een regel om kopjes te maken of voer een * in om een opmerking te plaatsen.");
        }
        else if (v.getId() == R.id.tipSteps)
        {
            RecipeHelper.showMessage(activity, "Voer de stappen regel voor regel in, er worden dan automatisch nummertjes voorgezet.\nPlaats -- aan het begin van een regel om kopjes te maken of voer een * in om een opmerking te plaatsen.");
        }
        else if (v.getId() == R.id.tipNutrients)
        {
            RecipeHelper.showMessage(activity, "Voer de voedingswaarden per persoon / portie in. De hoeveelheid zout wordt automatisch berekend als je natrium invoert en vice versa.");
        }
        else if (v.getId() == R.id.tipRelated)
        {
            RecipeHelper.showMessage(activity, "Hier kun je bijpassende recepten invoeren, bijvoorbeeld voorgerechten die goed samen gaan met een hoofdgerecht.");
        }
        else if (v.getId() == R.id.btnCancel)
        {
            // Cancel calls the listener without copying any field back, so edits made on the pages
            // never reach recipe.
            listener.onCancel();
        }
        else if (v.getId() == R.id.btnTag)
        {
            // The first press fetches on a worker thread and waits for onResponse with code 1. If
            // the reply is not "ok", tagList stays null and the next press fetches again.
            if (tagList == null)
            {
                // The loading dialog is scheduled before the thread starts, so loading is already
                // back to false when the reply can arrive.
                startLoading("Taglijst wordt opgehaald..");
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("function", "getTagList");
                        // Code 1 routes the reply to the tag branch of onResponse.
                        RecipeHelper.postWithDefaults(activity, RecipeFormPagerAdapter.this, data, 1);
                    }
                }).start();
            }
            else
            {
                showTagDialog();
            }
        }
        else if (v.getId() == R.id.categoriesButton)
        {
            // The category list is cached in a static field on RecipeHelper shared by all
            // instances. It is filled by the code-2 reply and cleared on save.
            if (RecipeHelper.categoryArray != null)
            {
                showCategoryDialog(RecipeHelper.categoryArray);
            }
            else
            {
                startLoading("Categorieën worden opgehaald..");
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("function", "getCategoryList");
                        RecipeHelper.postWithDefaults(activity, RecipeFormPagerAdapter.this, data, 2);
                    }
                }).start();
            }
        }
    }

    /**
     * The view is only detached from the pager. The cached page field still holds it, so a later
     * instantiateItem re-adds the same view with its unsaved edits.
     */
    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount()
    {
        // With nutrition hidden, position 4 is not requested, nutritionPage stays null, and save
        // leaves the nutrition keys alone.
        return RecipeHelper.isDontShowNutritionInfo(activity) ? 4 : 5;
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        View page;
        if (position == 0)
        {
            if (detailsPage == null)
            {
                // Inflated with no parent; the pager receives it through addView at the end of
                // this method.
                detailsPage = LayoutInflater.from(activity).inflate(R.layout.page_details, null);

                detailsPage.findViewById(R.id.btnBack).setOnClickListener(this);
                detailsPage.findViewById(R.id.btnCancel).setOnClickListener(this);
                detailsPage.findViewById(R.id.categoriesButton).setOnClickListener(this);
                showFieldValue(detailsPage, R.id.naam, "naam");
                // The source shown is bron, falling back to bronURL when bron is missing or empty.
                // On save, the bron field's text is written back to bron even while hidden, so a
                // recipe with only bronURL ends up with that URL stored as bron.
                String source = (String) recipe.get("bron");
                if (source == null || source.equals(""))
                    source = (String) recipe.get("bronURL");
                ((TextView)detailsPage.findViewById(R.id.bron)).setText(source);
                ((TextView)detailsPage.findViewById(R.id.textView)).setText(source);
                // The containsKey check keeps a missing key from reaching equals on null. A value
                // of "1" hides the bron field and shows textView; any other case hides textView
                // instead.
                if (recipe.containsKey("fromOtherUser") && recipe.get("fromOtherUser").equals("1"))
                {
                    detailsPage.findViewById(R.id.bron).setVisibility(View.GONE);
                }
                else
                {
                    detailsPage.findViewById(R.id.textView).setVisibility(View.GONE);
                }
                showFieldValue(detailsPage, R.id.tags, "tags");
                detailsPage.findViewById(R.id.btnTag).setOnClickListener(this);

                showFieldValue(detailsPage, R.id.opmerkingen, "opmerkingen");
                showFieldValue(detailsPage, R.id.aantalPers, "aantalPersonen");
                showFieldValue(detailsPage, R.id.aantalStuk, "aantalStuks");
                showFieldValue(detailsPage, R.id.voorbereidingstijd, "voorbereidingstijd");
                showFieldValue(detailsPage, R.id.bereidingstijd, "bereidingstijd");
                showFieldValue(detailsPage, R.id.oventijd, "oventijd");
                showFieldValue(detailsPage, R.id.oventemperatuur, "oventemperatuur");

                // categoryLabels stays null when the recipe has no soortGerecht, which leaves the
                // categories field empty.
                String categoryLabels = null;
                if (recipe.containsKey("soortGerecht"))
                {
                    // Example: soortGerecht "3,9", where only key "3" is in the list with label
                    // "Soep", gives "Soep, 9". IDs are not trimmed, so "3, 9" yields " 9", which
                    // matches no key.
                    String[] ids = ((String)recipe.get("soortGerecht")).split(",");
                    ArrayList<CategoryItem> totalCategories = RecipeHelper.getCategories(activity);
                    List<String> categories = new ArrayList<>();
                    // show the category label where the id is known, the raw id otherwise
                    for (String id : ids)
                    {
                        boolean found = false;
                        for (CategoryItem item : totalCategories)
                        {
                            // The label is read from the item's table under the name returned by
                            // getKey. The match against the "key" entry is exact and
                            // case-sensitive.
                            Hashtable map = item.getTable();
                            if (((String)map.get("key")).equals(id))
                            {
                                categories.add((String)map.get(item.getKey()));
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            categories.add(id);
                    }
                    categoryLabels = TextUtils.join(", ", categories);
                }

                ((TextView)detailsPage.findViewById(R.id.categories)).setText(Html.fromHtml(categoryLabels != null ? categoryLabels : ""));
            }
            page = detailsPage;
        }
        else if (position == 1)
        {
            if (ingredientsPage == null)
            {
                ingredientsPage = LayoutInflater.from(activity).inflate(R.layout.page_ingredients, null);

                ingredientsPage.findViewById(R.id.btnBack).setOnClickListener(this);
                ingredientsPage.findViewById(R.id.btnCancel).setOnClickListener(this);
                showFieldValue(ingredientsPage, R.id.ingredienten, "ingredienten");
                // On every touch, the parent is allowed to intercept touch events again. Returning
                // false leaves the touch to the field's normal handling.
                ingredientsPage.findViewById(R.id.ingredienten).setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                });
                TextView tipIngredients = (TextView) ingredientsPage.findViewById(R.id.tipIngredients);
                // Iconify turns the icon markup in the tip text into an icon glyph; the tip's
                // click goes to onClick above.
                Iconify.addIcons(tipIngredients);
                tipIngredients.setOnClickListener(this);
            }
            page = ingredientsPage;
        }
        else if (position == 2)
        {
            if (stepsPage == null)
            {
                stepsPage = LayoutInflater.from(activity).inflate(R.layout.page_steps, null);

                stepsPage.findViewById(R.id.btnBack).setOnClickListener(this);
                stepsPage.findViewById(R.id.btnCancel).setOnClickListener(this);
                showFieldValue(stepsPage, R.id.omschrijving, "omschrijving");
                // Same touch handling as the ingredients field.
                stepsPage.findViewById(R.id.omschrijving).setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                });
                TextView tipSteps = (TextView) stepsPage.findViewById(R.id.tipSteps);
                Iconify.addIcons(tipSteps);
                tipSteps.setOnClickListener(this);
            }
            page = stepsPage;
        }
        else if (position == 3)
        {
            if (relatedPage == null)
            {
                relatedPage = LayoutInflater.from(activity).inflate(R.layout.page_related, null);

                relatedPage.findViewById(R.id.btnBack).setOnClickListener(this);
                relatedPage.findViewById(R.id.btnCancel).setOnClickListener(this);
                // The related list is built inside this container from recipe's matchingRecipes at
                // the time the page is first built.
                LinearLayout relatedContainer = (LinearLayout) relatedPage.findViewById(R.id.relatedContainer);
                // A tap anywhere on the related list, not only on "+ Toevoegen", sends the current
                // recipe map to listener.onEditMatchingRecipes.
                buildMatchingRecipesView(activity, activity, relatedContainer).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onEditMatchingRecipes(recipe);
                    }
                });
                TextView tipRelated = (TextView) relatedPage.findViewById(R.id.tipRelated);
                Iconify.addIcons(tipRelated);
                tipRelated.setOnClickListener(this);
            }
            page = relatedPage;
        }
        else if (position == 4)
        {
            if (nutritionPage == null)
            {
                nutritionPage = LayoutInflater.from(activity).inflate(R.layout.page_nutrition, null);

                nutritionPage.findViewById(R.id.btnBack).setOnClickListener(this);
                nutritionPage.findViewById(R.id.btnCancel).setOnClickListener(this);
                showFieldValue(nutritionPage, R.id.energy, "energy");
                showFieldValue(nutritionPage, R.id.protein, "protein");
                showFieldValue(nutritionPage, R.id.carbohydrate, "carbohydrate");
                showFieldValue(nutritionPage, R.id.sugars, "sugars");
                showFieldValue(nutritionPage, R.id.fat, "fat");
                showFieldValue(nutritionPage, R.id.saturatedFat, "saturatedFat");
                showFieldValue(nutritionPage, R.id.natrium, "natrium");
                // Salt is not read from recipe. It is derived from natrium through
                // UiHelper.scaleUp, and save never writes it back; only natrium is stored.
                final String natriumValue = UiHelper.scaleUp((String)recipe.get("natrium"));
                final TextView saltField = nutritionPage.findViewById(R.id.salt);
                saltField.setText(natriumValue);
                // Syncing only while the salt field has focus stops a loop: writing natrium
                // triggers natrium's watcher, but natrium has no focus, so it does not write salt
                // back.
                saltField.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if (saltField.hasFocus())
                            syncNatriumFromSalt();
                    }
                });
                showFieldValue(nutritionPage, R.id.dietaryFiber, "dietaryFiber");
                // The mirror of the salt watcher; it only runs while natrium has focus, for the
                // same reason.
                final TextView natriumField = nutritionPage.findViewById(R.id.natrium);
                natriumField.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if (natriumField.hasFocus())
                            syncSaltFromNatrium();
                    }
                });
                TextView tipNutrients = (TextView) nutritionPage.findViewById(R.id.tipNutrients);
                Iconify.addIcons(tipNutrients);
                tipNutrients.setOnClickListener(this);
            }
            page = nutritionPage;
        }
        else
        {
            // Any other position gets a fresh empty View that is not added to the container.
            return new View(activity);
        }

        ((ViewPager) container).addView(page);

        // The page view itself is the pager's key object, which isViewFromObject compares by
        // identity.
        return page;
    }

    /**
     * Recomputes salt from the current natrium text with UiHelper.scaleUp. It does nothing if the
     * nutrition page was never built.
     */
    private void syncSaltFromNatrium()
    {
        if (nutritionPage != null)
            ((TextView)nutritionPage.findViewById(R.id.salt)).setText(UiHelper.scaleUp(((TextView)nutritionPage.findViewById(R.id.natrium)).getText().toString()));
    }

    /**
     * The inverse of syncSaltFromNatrium, using UiHelper.scaleDown on the salt text.
     */
    private void syncNatriumFromSalt()
    {
        if (nutritionPage != null)
            ((TextView)nutritionPage.findViewById(R.id.natrium)).setText(UiHelper.scaleDown(((TextView)nutritionPage.findViewById(R.id.salt)).getText().toString()));
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void onResponse(final HashMap map, final int requestCode)
    {
        if (requestCode == 1)
        {
            if (!loading && detailsPage != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog and timer are cleared before the status is
                        // inspected, so they close on both success and error.
                        clearLoadingState();
                        Object status = map.get("status");
                        if (status.equals("ok"))
                        {
                            tagSeparator = (String) map.get("tagSeperatorForNewTags");
                            tagPrefix = (String) map.get("tagPrefixNewTags");
                            // The list is cached only on "ok"; an error leaves tagList null so the
                            // next press retries.
                            tagList = (JSONArray) map.get("list");
                            showTagDialog();
                        }
                        else
                        {
                            RecipeHelper.showMessage(activity, "Er is een fout opgetreden bij het ophalen van de taglijst. Probeer het later nog eens.");
                        }
                    }
                });
            }
        }
        else if (requestCode == 2)
        {
            if (!loading && detailsPage != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clearLoadingState();
                        Object status = map.get("status");
                        if (status.equals("ok"))
                        {
                            // The chained assignment fills the shared static cache and the local
                            // in one step, so later presses skip the fetch until a save clears it.
                            JSONArray array = RecipeHelper.categoryArray = (JSONArray) map.get("list");
                            showCategoryDialog(array);
                        }
                        else
                        {
                            RecipeHelper.showMessage(activity, "Er is een fout opgetreden bij het ophalen van de categorieën. Probeer het later nog eens.");
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a cancellable progress dialog titled with the given text for the request about to
     * start.
     */
    private void startLoading(String title)
    {
        double minLoadingTime = 0.5f;
        scheduleLoadingDialog(title, minLoadingTime);
    }

    /**
     * Clearing first leaves at most one timer and one dialog alive; resetting loading re-arms
     * reply handling for this request. The task runs on the Timer thread with no delay and posts
     * the dialog to the UI thread, unless the activity is finishing.
     */
    private void scheduleLoadingDialog(final String title, double minLoadingTime)
    {
        clearLoadingState();

        loading = false;

        loadingTimer = new Timer();
        loadingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!activity.isFinishing())
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The dialog is kept in the field so clearLoadingState can dismiss it
                            // when the reply arrives.
                            dialog = RecipeHelper.showProgressDialog(activity, "", title, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Clearing the field stops clearLoadingState from dismissing
                                    // this dialog again; it still ends the timer. Setting loading
                                    // marks the request as cancelled, so its reply is ignored.
                                    RecipeFormPagerAdapter.this.dialog = null;
                                    clearLoadingState();
                                    loading = true;
                                }
                            }, false, false);
                        }
                    });
            }
        }, 0);
    }

    /**
     * Safe to call repeatedly: each part is released only when present and then set to null. It is
     * called from scheduleLoadingDialog, from the cancel button, and at the start of each posted
     * reply.
     */
    private void clearLoadingState()
    {
        if (loadingTimer != null)
        {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Requires the details page, which holds both the categories field and the button that leads
     * here. Pre-checking compares each list title, ignoring case, with the field's comma-split
     * text. For example, the field "Soep, Vis" and list ["soep","Vis","Dessert"] give checks
     * [true,true,false] and selectedItems ["Soep","Vis"], in the field's own spelling. An empty
     * field splits to a single "", which only checks an empty title.
     */
    private void showCategoryDialog(JSONArray array)
    {

        String[] selectedIds = ((TextView)detailsPage.findViewById(R.id.categories)).getText().toString().replace(", ", ",").split(",");
        final boolean[] catChecked = new boolean[array.length()];

        final List<String> selectedItems = new ArrayList<String>();
        final List<String> items = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
        {
            String title = array.optString(i);

            for (String id : selectedIds)
            {
                if (id.equalsIgnoreCase(title))
                {
                    catChecked[i] = true;
                    selectedItems.add(id);
                    break;
                }
            }
            items.add(title);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(activity));

        // Every toggle applies the selection to recipe and the field at once, so closing the
        // dialog in any way keeps the picks.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]),
            catChecked, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int item, boolean checked)
                {
                    // The toggled entry is the list title at that index; it is added on check and
                    // removed only if already present.
                    String id = items.get(item);
                    if (checked)
                    {
                        selectedItems.add(id);
                    }
                    else if (selectedItems.contains(id))
                    {
                        selectedItems.remove(id);
                    }

                    applyCategorySelection(selectedItems);
                }
            });

        builder.setTitle("Categorieën");

        // The ok button has nothing to do because changes are already applied; the click just
        // closes the dialog.
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // Clearing writes empty category values into recipe and empties the field.
        builder.setNeutralButton("wissen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedItems.clear();
                applyCategorySelection(selectedItems);
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Both values are built from the selected titles in pick order, e.g. ["Soep","Vis"] gives
     * soortGerechtID "Soep,Vis" and soortGerecht "Soep, Vis". A null list gives two empty strings.
     */
    private void applyCategorySelection(List<String> selectedItems)
    {

        String oldCat = "";
        String catIds = "";
        if (selectedItems != null)
        {
            for (String categ : selectedItems)
            {
                if (selectedItems.contains(categ))
                {
                    if (catIds.length() > 0)
                        catIds += ",";
                    catIds += categ;

                    if (oldCat.length() > 0)
                        oldCat += ", ";
                    oldCat += categ;
                }
            }
        }
        recipe.put("soortGerechtID", catIds);
        recipe.put("soortGerecht", oldCat);

        // The field is refreshed from recipe through showFieldValue, so the shown text is parsed
        // as HTML.
        showFieldValue(detailsPage, R.id.categories, "soortGerecht");
    }

    private void showTagDialog()
    {
        // A null or empty list shows an explanatory message instead of a dialog.
        if (tagList == null || tagList.length() == 0)
        {
            RecipeHelper.showMessage(activity, "De taglijst toont je gebruikte tags zodat je deze gemakkelijk opnieuw kunt gebruiken bij andere recepten. Momenteel heb je nog geen tags toegevoegd.");
        }
        else
        {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0;i < tagList.length();i++)
            {
                items.add(tagList.optString(i));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(activity));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, items);

            // -1 starts the list with nothing selected.
            builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]),
                    -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // The picked tag is appended to the existing text after trailing
                            // spaces, commas and hashes are stripped. With separator " " and
                            // prefix "#", the field "#pasta #" and pick "snel" become "#pasta
                            // #snel". With no separator or prefix, "pasta," becomes "pasta, snel".
                            String tag = items.get(item);

                            EditText tagField = (EditText)((detailsPage).findViewById(R.id.tags));
                            String oldTags = tagField.getText().toString();
                            if (oldTags != null && !oldTags.equals(""))
                            {
                                // strip trailing spaces, commas and hashes before appending
                                while (oldTags.length() > 0 && (oldTags.substring(oldTags.length() - 1).equals(" ") || oldTags.substring(oldTags.length() - 1).equals(",") || oldTags.substring(oldTags.length() - 1).equals("#")))
                                {
                                    oldTags = oldTags.substring(0, oldTags.length() - 1);
                                }
                                // Assigning the field, not a local, keeps the ", " default for
                                // later picks.
                                if (tagSeparator == null)
                                    tagSeparator = ", ";

                                if (tagPrefix != null)
                                    tag = tagPrefix + tag;

                                tag = oldTags + tagSeparator + tag;
                            }
                            else if (tagPrefix != null)
                            {
                                tag = tagPrefix + tag;
                            }

                            // The field is replaced with the combined text, and the dialog closes
                            // on the first pick.
                            tagField.setText(tag);
                            dialog.dismiss();
                        }
                    });

            builder.setTitle("Taglijst");

            builder.setNegativeButton("annuleren", null);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    /**
     * A missing key leaves the field as laid out. A present value has its line breaks turned into
     * <br /> before HTML parsing, so "a\nb" shows on two lines, while any tags or entities in the
     * value are interpreted. Reading the field back with getText gives the line breaks again.
     */
    private void showFieldValue(View fragmentView, int fieldId, String key)
    {
        TextView field = fragmentView.findViewById(fieldId);
        if (recipe.containsKey(key))
        {
            String value = (String)recipe.get(key);
            value = value.replaceAll("(\r\n|\n)", "<br />");
            field.setText(Html.fromHtml(value));
        }
    }

    /**
     * Adds a new vertical block to the given container with 10dp side and bottom margins, and a
     * top margin of 20dp on tablet layouts or 10dp otherwise. One row is added per known ID in
     * matchingRecipes, followed by a "+ Toevoegen" label. The block is returned so the caller can
     * attach a click listener to it.
     */
    private LinearLayout buildMatchingRecipesView(final Activity activity, final Context context, LinearLayout container)
    {
        LinearLayout relatedContainer = new LinearLayout(context);
        relatedContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(RecipeHelper.pxFromDp(context, 10), 0, RecipeHelper.pxFromDp(context, 10), RecipeHelper.pxFromDp(context, 10));
        params.topMargin = RecipeHelper.pxFromDp(context, RecipeHelper.hasTabletLayout(context) ? 20 : 10);
        container.addView(relatedContainer, params);

        String recipeIdsStr = (String)recipe.get("matchingRecipes");
        // A missing or empty value adds only the "+ Toevoegen" label.
        if (recipeIdsStr != null && !recipeIdsStr.isEmpty())
        {
            String[] recipeIds = recipeIdsStr.split(",");
            for (String recipeIdStr : recipeIds)
            {
                HashMap map = RecipeHelper.getRecipeById(context, recipeIdStr);
                // IDs that getRecipeById does not resolve get no row.
                if (map != null)
                {
                    LinearLayout relatedRecipe = new LinearLayout(context);
                    relatedRecipe.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.setMargins(0, RecipeHelper.pxFromDp(context, 4), 0, 0);
                    relatedContainer.addView(relatedRecipe, rowParams);

                    ImageView image = new ImageView(context);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    String fullImagePath = RecipeHelper.getRecipeImageUrl(activity, map);
                    ImageRequest imageRequest = new ImageRequest.Builder(context)
                        .data(fullImagePath)
                        .target(new ImageViewTarget(image))
                        .build();
                    // The image is loaded asynchronously by Coil's shared loader straight into the
                    // row's ImageView.
                    SingletonImageLoader.get(context).enqueue(imageRequest);

                    relatedRecipe.addView(image, new LinearLayout.LayoutParams(RecipeHelper.pxFromDp(context, 50), RecipeHelper.pxFromDp(context, 50)));

                    TextView title = new TextView(context);
                    title.setTextColor(RecipeHelper.getBlackColor());
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setText((String)map.get("naam"));
                    title.setGravity(Gravity.CENTER_VERTICAL);
                    RecipeHelper.applyFont(context, title, false);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    // Width 0 with weight 1 lets the title take the row width left after the 50dp
                    // image. Reassigning params does not change the object already passed to the
                    // earlier addView.
                    params = new LinearLayout.LayoutParams(0, RecipeHelper.pxFromDp(context, 50), 1);
                    params.setMargins(RecipeHelper.pxFromDp(context, 16), 0, 0, 0);

                    relatedRecipe.addView(title, params);
                }
            }
        }

        TextView addRecipe = new TextView(context);
        addRecipe.setText("+ Toevoegen");
        addRecipe.setTextColor(RecipeHelper.getBlackColor());
        RecipeHelper.setTextSizeAndFont(context, addRecipe, 15, false);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, RecipeHelper.pxFromDp(context, 16), 0, 0);
        relatedContainer.addView(addRecipe, params);

        return relatedContainer;
    }
}
