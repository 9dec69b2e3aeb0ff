/*
 * Robolectric tests drive the recipe detail screen, the edit form and the daily-intake overlay
 * against a local StandInServer, logged in as user 3 through keychain values written in setUp.
 * setUp also copies the server's config items and its getConfiguration reply into the app, so
 * every test starts from the same configuration; tearDown winds down each activity whose
 * controller is kept in controllers and then stops the server. Tests open screens with open or
 * start, drive them with action, press, dialogWith and findText, then check both the text gathered
 * by texts and the records the server now holds. Server replies arrive asynchronously, so each
 * check that depends on one polls the main looper through TestSupport.idleMainUntil.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** Recipe detail jobs (ItemDetailActivity, EditObjectActivity, AdhFragment) against the stand-in server as user demo. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailJobsTest {
    /**
     * Started fresh in each setUp and stopped in tearDown; tests read and change its recipe,
     * account and cookbook records directly to set up a case or check an outcome.
     */
    private StandInServer server;
    private Context ctx;
    /**
     * Holds the controller of every activity built through start, plus any other controller a test
     * adds by hand, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The keychain entries below make the app act as the logged-in user with id 3; the
        // password is stored as its MD5 hex, the form the request code sends.
        server = TestSupport.startServer();
        ctx = ApplicationProvider.getApplicationContext();
        SecureKeychain.write("user", "3");
        SecureKeychain.write("password", RecipeHelper.md5Hex("demo1234"));
        SecureKeychain.write("username", "demo");
        SecureKeychain.write("loggedIn", "1");
        // what LoadingScreenActivity and MenuActivity keep: config.php's items and getConfiguration's reply
        JSONObject map = new JSONObject();
        for (Iterator<String> it = server.configItems().keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, server.configItems().get(k));
        }
        ((App) ctx).setConfigUrlMap(map);
        // The configuration comes through the app's own request path via call, so it matches
        // exactly what the server answers for this user.
        RecipeHelper.setConfiguration(ctx, (JSONObject) call("function", "getConfiguration").get("configuration"));
        // Marks the persons help as already shown, so no help overlay appears over the detail
        // screen and gets in the way of the dialogs the tests look for.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("didShowAantalPersonenHelp", true).commit();
        // FileProvider keeps its roots in a static map; each test has its own data directory
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is static, so get(null) reads the shared map; clearing it makes FileProvider
        // rebuild its roots from the current test's data directory, which the pdf test's URI check
        // depends on.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Destroying the activities before the server stops keeps their pending requests from
        // hitting a closed server, and idling the looper runs any callbacks queued during
        // shutdown.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void recipeOpensFromTheServerAndFromTheCache() throws Exception {
        // Type 4 is what most tests pass; open waits until the content area has been filled, so
        // the text is already rendered here.
        ItemDetailActivity a = open("106", 4);
        String shown = String.join("|", texts(a));
        assertTrue(shown, shown.contains("Pasta pesto") && shown.contains("250 g pasta") && shown.contains("2 personen"));
        // With automatic steps on, each preparation line gets a number and two spaces, and steps
        // are separated by a line holding a single space.
        assertTrue(shown, shown.contains("|1  Kook de pasta beetgaar.\n \n2  Rooster"));
        // Opening the recipe makes the app report a view to the server, and that request is
        // asynchronous, so the counter is polled rather than read once.
        TestSupport.idleMainUntil(() -> "1".equals(server.recipe("106").optString("viewedCounter")), 10000);

        HashMap<String, Object> cached = recipeMap("107");
        cached.put("naam", "Omelet uit de cache");
        // Recipe 107 is written to the cache under a changed name; the test expects that cached
        // name to be shown, so for 107 the screen renders the cache copy.
        RecipeHelper.saveMapToFile(cached, RecipeHelper.getRecipeFileCacheDir(ctx));
        assertTrue(String.join("|", texts(open("107", 4))).contains("Omelet uit de cache"));
    }

    @Test
    public void personsPickerRescalesTheIngredientsAndTellsTheServer() throws Exception {
        // With 4 persons set, a later choice of 8 doubles every amount: 200 g becomes 400 g, ½ ui
        // becomes 1 ui, and a line without a number such as zout stays as it is.
        server.recipe("106").put("aantalPersonen", "4").put("ingredienten", "200 g bloem\n½ ui\nzout");
        ItemDetailActivity a = open("106", 4);
        a.findViewById(293230).performClick();
        // The persons picker is found by its NumberPicker rather than by any title, and dialogWith
        // waits until it is showing.
        AlertDialog picker = dialogWith(v -> v instanceof NumberPicker);
        ((NumberPicker) find(picker.getWindow().getDecorView(), v -> v instanceof NumberPicker)).setValue(8);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        String shown = String.join("|", texts(a));
        assertTrue(shown, shown.contains("400 g bloem") && shown.contains("1 ui") && shown.contains("zout") && shown.contains("8 personen"));
        // The new person count is stored on the server as changeAantalPersonenTo, sent
        // asynchronously.
        TestSupport.idleMainUntil(() -> "8".equals(server.recipe("106").optString("changeAantalPersonenTo")), 10000);

        a.findViewById(293230).performClick();
        // The negative button brings back the recipe's own count: the list returns to 200 g and
        // the server's changeAantalPersonenTo is cleared to null.
        press(dialogWith(v -> v instanceof NumberPicker), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(String.join("|", texts(a)).contains("200 g bloem"));
        TestSupport.idleMainUntil(() -> server.recipe("106").isNull("changeAantalPersonenTo"), 10000);

        // a recipe with another person count but no ingredients yet
        server.recipe("107").put("aantalPersonen", "2").put("changeAantalPersonenTo", "3").remove("ingredienten");
        ItemDetailActivity empty = open("107", 4);
        assertTrue(String.join("|", texts(empty)).contains("3 personen"));
        empty.collectIngredients();
        assertEquals("Er zijn nog geen ingredi\u00ebnten opgegeven.", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void anEditSavedThroughTheEditFormReachesTheServer() throws Exception {
        ItemDetailActivity a = open("106", 4);
        action(a, "recept bewerken");
        ((View) findText(a.findViewById(R.id.content_wrapper), "BEREIDEN").getParent()).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(2, edit.getIntExtra("tab", 0));
        EditObjectActivity form = Robolectric.buildActivity(EditObjectActivity.class, edit).setup().get();
        form.findViewById(R.id.btnCancel).performClick();
        // The form's result is fed back by hand, as Robolectric does not deliver it; after a
        // cancel the normal bottom bar shows again.
        shadowOf(a).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar).getVisibility());

        action(a, "recept bewerken");
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar_edit_mode).getVisibility());
        // The view with id 800 in edit mode starts the full edit form.
        a.findViewById(800).performClick();
        edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditObjectActivity.class.getName(), edit.getComponent().getClassName());
        form = Robolectric.buildActivity(EditObjectActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.naam)).setText("Pasta pesto rosso");
        ((EditText) form.findViewById(R.id.ingredienten)).setText("300 g pasta");
        // btnBack finishes the form with the edited map as its result, which the detail screen
        // then sends as saveEdits.
        form.findViewById(R.id.btnBack).performClick();
        assertTrue(form.isFinishing());
        shadowOf(a).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        TestSupport.idleMainUntil(() -> "Pasta pesto rosso".equals(server.recipe("106").optString("naam")), 10000);
        // The saveEdits request is asserted to carry 27 fields, and afterwards the local copy from
        // getRecipeById holds the new name too.
        assertEquals(27, server.lastRequest("saveEdits").size());
        assertEquals("300 g pasta", server.recipe("106").getString("ingredienten"));
        TestSupport.idleMainUntil(() -> "Opgeslagen".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar).getVisibility());
        assertEquals("Pasta pesto rosso", RecipeHelper.getRecipeById(ctx, "106").get("naam"));
    }

    @Test
    public void relatedRecipesPickedInSearchReachTheServerAndCancelRestores() throws Exception {
        server.setPaid("3", true);
        // After the user is marked paid, the configuration is fetched again so the app sees the
        // subscription; without paying, the same tap shows the subscription message instead, as a
        // later test checks.
        RecipeHelper.setConfiguration(ctx, (JSONObject) call("function", "getConfiguration").get("configuration"));
        // Recipe 107 is cached so the search screen can list it as Omelet.
        RecipeHelper.saveMapToFile(recipeMap("107"), RecipeHelper.getRecipeFileCacheDir(ctx));
        ItemDetailActivity a = open("106", 4);
        action(a, "recept bewerken");
        ((View) findText(a.findViewById(R.id.content_wrapper), "BIJPASSENDE RECEPTEN").getParent().getParent()).performClick();
        Intent matching = shadowOf(a).getNextStartedActivityForResult().intent;
        // The search screen is started with the type extra asserted as it stands; its result
        // carries the picked related recipes.
        assertEquals(0x802, matching.getIntExtra("type", 0));
        ActivityController<SearchActivity> sc = Robolectric.buildActivity(SearchActivity.class, matching).setup();
        controllers.add(sc);
        SearchActivity search = sc.get();
        TestSupport.idleMainUntil(() -> findText(search.getWindow().getDecorView(), "Omelet") != null, 10000);
        View row = findText(search.getWindow().getDecorView(), "Omelet");
        while (row.getId() != 800) row = (View) row.getParent();
        row.performClick();
        // Leaving the search with back asks for confirmation; the positive button saves the pick
        // to the server as matchingRecipes "107" and finishes the search.
        search.getOnBackPressedDispatcher().onBackPressed();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.idleMainUntil(search::isFinishing, 10000);
        assertEquals("107", server.recipe("106").getString("matchingRecipes"));
        shadowOf(a).receiveResult(matching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(texts(a).contains("Omelet"));

        // Cancel leaves edit mode and drops the related recipe from the screen, even though the
        // server already stores it.
        a.findViewById(R.id.cancel_btn).performClick();
        assertFalse(texts(a).contains("Omelet"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar).getVisibility());
        // With itemIsNew set, cancel closes the screen instead of only leaving edit mode.
        ItemDetailActivity fresh = open(new Intent(ctx, ItemDetailActivity.class).putExtra("objectID", "107").putExtra("itemIsNew", true));
        fresh.findViewById(R.id.cancel_btn).performClick();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void tagAndCategoryDialogsWriteTheirFields() throws Exception {
        HashMap<String, Object> recipe = recipeMap("106");
        recipe.put("tags", "pasta");
        EditObjectActivity form = Robolectric.buildActivity(EditObjectActivity.class,
                new Intent(ctx, EditObjectActivity.class).putExtra("object", recipe).putExtra("tab", 0)).setup().get();
        form.findViewById(R.id.btnTag).performClick();
        // The tag dialog is told apart from other dialogs by holding an option with the text snel.
        AlertDialog tags = dialogWith(v -> v instanceof TextView && "snel".contentEquals(((TextView) v).getText()));
        shadowOf(tags.getListView()).performItemClick(0);
        // A picked tag is appended after the existing tags as #snel, separated by a comma and a
        // space.
        assertEquals("pasta, #snel", ((TextView) form.findViewById(R.id.tags)).getText().toString());

        form.findViewById(R.id.categoriesButton).performClick();
        AlertDialog categories = dialogWith(v -> v instanceof TextView && "Soep".contentEquals(((TextView) v).getText()));
        // Position 6 of the category list is Soep; on screen the categories are joined with ", ",
        // while the result map stores them in soortGerechtID joined with bare commas.
        shadowOf(categories.getListView()).performItemClick(6);
        assertEquals("Hoofdgerecht, Vegetarisch, Soep", ((TextView) form.findViewById(R.id.categories)).getText().toString());
        form.findViewById(R.id.btnBack).performClick();
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(form).getResultIntent().getSerializableExtra("object");
        assertEquals("pasta, #snel", result.get("tags"));
        assertEquals("Hoofdgerecht,Vegetarisch,Soep", result.get("soortGerechtID"));
    }

    @Test
    public void sharingGivesACodeAnotherUserCanImportAndCanBeTurnedOff() throws Exception {
        ItemDetailActivity a = open("106", 4);
        a.findViewById(R.id.share_btn).performClick();
        // The share text reaches the test inside a chooser intent, under its EXTRA_INTENT, once
        // the server has answered.
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        String text = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Bekijk mijn recept! Pasta pesto "));
        // LoadingScreenActivity reads a shared link as receptenmaker://host/object/CODE
        String code = RecipeHelper.parseDeepLink(text.substring(text.lastIndexOf(' ') + 1).replace("http://", "receptenmaker://")).get("appSpecificId");
        assertEquals(server.recipe("106").getString("receptCode"), code);

        // A second account is created through the app's request code, and the code is imported for
        // it with receivedObject, giving a new recipe object with the same name.
        HashMap<String, Object> other = call("function", "createNewUser", "username", "gast", "email", "gast@example.com", "password", "x");
        HashMap<String, Object> received = call("function", "receivedObject", "receptCode", code, "user", other.get("user"), "password", "x");
        assertEquals("ok", received.get("status"));
        assertEquals("Pasta pesto", server.recipe((String) received.get("objectID")).getString("naam"));

        a.findViewById(807).performClick();
        // Tapping the view with id 807 and then the neutral button sets openbaar to "0" on the
        // server and hides that view.
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        TestSupport.idleMainUntil(() -> "0".equals(server.recipe("106").optString("openbaar")), 10000);
        TestSupport.idleMainUntil(() -> a.findViewById(807).getVisibility() == View.GONE, 10000);
    }

    @Test
    public void deleteRemovesTheRecipeFromServerAndCache() throws Exception {
        RecipeHelper.saveMapToFile(recipeMap("106"), RecipeHelper.getRecipeFileCacheDir(ctx));
        List<String> deleted = new ArrayList<>();
        // The receiver is registered before the screen opens, so the deleted_recept broadcast sent
        // on delete is caught; the list must end with "106" and nothing else.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { deleted.add(i.getStringExtra("objectID")); }
        }, new IntentFilter("deleted_recept"));
        ItemDetailActivity a = open("106", 4);
        action(a, "recept bewerken");
        a.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = latestDialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // After the confirmed delete the screen closes, the server drops the record, and the
        // cached copy written at the start is gone too.
        TestSupport.idleMainUntil(a::isFinishing, 10000);
        TestSupport.idleMainUntil(() -> server.recipe("106") == null, 10000);
        assertEquals(List.of("106"), deleted);
        assertNull(RecipeHelper.getRecipeById(ctx, "106"));
    }

    @Test
    public void thePdfReplyIsAPdfFileOfferedToShare() throws Exception {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers an app for ACTION_SEND of application/pdf; without one the app shows a
        // no-printer message instead, as a later test checks.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), viewer);
        ItemDetailActivity a = open("106", 4);
        action(a, "PDF delen/printen");
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        // The send intent is wrapped in a chooser intent; its stream is a FileProvider URI for
        // recept.pdf in the share directory.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("Pasta pesto", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("nl.brivilio.receptenmaker.fileprovider", uri.getAuthority());
        File pdf = new File(RecipeHelper.getShareDir(ctx), "recept.pdf");
        assertEquals(FileProvider.getUriForFile(ctx, uri.getAuthority(), pdf), uri);
        // The file is opened with PDFBox to check its text really names the recipe, the person
        // count and an ingredient.
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.startsWith("Pasta pesto") && text.contains("Voor 2 personen") && text.contains("250 g pasta"));
        }
        // The current person count, 2, is sent with getRecipePDF as persons.
        assertEquals("2", server.lastRequest("getRecipePDF").get("persons"));
    }

    @Test
    public void theRecipeGoesIntoACookbookPickedFromTheCookbooksScreen() throws Exception {
        // The first cookbook of user 3 starts holding only 107, so 106 is in none of the user's
        // cookbooks before the add.
        server.cookbooks("3").get(0).put("recipes", new JSONArray().put("107"));
        ItemDetailActivity a = open("106", 4);
        assertEquals(View.GONE, a.findViewById(812).getVisibility());
        action(a, "in kookboek zetten");
        // The cookbook screen is started with the recipe id in addToKookboekObjectID; tapping a
        // cookbook then adds the recipe and closes that screen.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("106", pick.getStringExtra("addToKookboekObjectID"));
        KookboekenActivity books = Robolectric.buildActivity(KookboekenActivity.class, pick).setup().get();
        TestSupport.idleMainUntil(() -> findText(books.getWindow().getDecorView(), "Doordeweeks") != null, 10000);
        View tile = findText(books.getWindow().getDecorView(), "Doordeweeks");
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        TestSupport.idleMainUntil(books::isFinishing, 10000);
        assertTrue(server.cookbooks("3").get(0).getJSONArray("recipes").toString().contains("106"));
        // After the add, the view with id 812 opens a dialog naming the cookbook the recipe was
        // added to.
        a.findViewById(812).performClick();
        assertEquals("Het recept is toegevoegd aan:\n\nDoordeweeks", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void aSharedRecipeIsSavedToMineAndAskedAgainWhenAlreadyAdded() throws Exception {
        // Type 0x100 opens recipe 104 with the public action bar, where the recipe can be added to
        // the user's own list.
        ItemDetailActivity a = open("104", 0x100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar_public_mode).getVisibility());
        a.findViewById(R.id.add_recipe_to_mine_btn).performClick();
        TestSupport.idleMainUntil(a::isFinishing, 10000);
        assertEquals("Toegevoegd!", ShadowToast.getTextOfLatestToast());
        // User 3 has 2 recipes before the add, so one add makes 3.
        assertEquals(3, server.recipes("3").size());

        ItemDetailActivity again = open("104", 0x100);
        again.findViewById(R.id.add_recipe_to_mine_btn).performClick();
        // Adding the same recipe again asks whether to add it anyway; yes sends ignoreDuplicate
        // "1" and makes 4.
        TestSupport.idleMainUntil(() -> latestDialog() != null && "Dit recept heb je al! Wil je het toch toevoegen?".equals(shadowOf(latestDialog()).getMessage().toString()), 10000);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.idleMainUntil(again::isFinishing, 10000);
        assertEquals("1", server.lastRequest("saveObjectFromKookboek").get("ignoreDuplicate"));
        assertEquals(4, server.recipes("3").size());
    }

    @Test
    public void savingTheDailyIntakeChangesThePercentageShown() throws Exception {
        server.recipe("106").put("energy", "500");
        ItemDetailActivity a = open("106", 4);
        // An energy of 500 shows as 25%, which is 500 of 2000; the saved intake of 1000 later
        // turns it into 50%.
        assertTrue(texts(a).contains("25%"));
        // a tap on the dimmed recipe around the form closes it without saving
        String account = server.accountById("3").toString();
        findText(a.findViewById(R.id.content_wrapper), "ADH").performClick();
        // A short idle lets the overlay fragment be added and laid out before its form is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View form = a.getSupportFragmentManager().findFragmentByTag(AdhFragment.fragmentTag).getView();
        ((EditText) form.findViewById(R.id.inputEnergy)).setText("1000");
        int[] at = new int[2];
        a.findViewById(R.id.overlay_fragment).getLocationInWindow(at);
        // The point lies halfway between the overlay's corner and the form's top-left, which is on
        // the dimmed area outside the form, so the tap closes the overlay.
        float x = at[0] + form.getLeft() / 2f, y = at[1] + form.getTop() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the queued work lets the fragment removal finish before the tag lookup must
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(AdhFragment.fragmentTag));
        assertEquals(account, server.accountById("3").toString());

        findText(a.findViewById(R.id.content_wrapper), "ADH").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdhFragment adh = (AdhFragment) a.getSupportFragmentManager().findFragmentByTag(AdhFragment.fragmentTag);
        assertNotNull(adh);
        ((EditText) adh.getView().findViewById(R.id.inputEnergy)).setText("1000");
        // A tap on the title saves the form: the value reaches the app's configuration and the
        // account's adh object on the server.
        adh.getView().findViewById(R.id.tvADHTitle).performClick();
        TestSupport.idleMainUntil(() -> texts(a).contains("50%"), 10000);
        assertEquals("1000", RecipeHelper.getConfiguration2(ctx).getString("energyADH"));
        assertEquals("1000", server.accountById("3").getJSONObject("adh").getString("energyADH"));
    }

    @Test
    public void calendarAndShoppingListCarryTheIngredients() throws Exception {
        ItemDetailActivity a = open("106", 4);
        action(a, "in agenda zetten");
        Intent event = shadowOf(a).getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Pasta pesto", event.getStringExtra(CalendarContract.Events.TITLE));
        // The event description starts with the recipe's page under the server base URL, a blank
        // line, and then the ingredients.
        assertTrue(event.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith(server.baseUrl() + "app/recept.php?id=106\n\n250 g pasta"));

        action(a, "ingrediënten verzamelen");
        // Collecting ingredients asks first; the positive button shares the list, headed by the
        // name and person count.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        String list = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(list, list.startsWith("Pasta pesto voor 2 personen:\n\n250 g pasta\n1 potje pesto"));
    }

    @Test
    public void aMatchingRecipeOpensOnTapAndTheSourceOpensInTheWebView() throws Exception {
        server.recipe("106").put("matchingRecipes", "107").put("bron", "www.example.org");
        RecipeHelper.saveMapToFile(recipeMap("107"), RecipeHelper.getRecipeFileCacheDir(ctx));
        ItemDetailActivity a = open("106", 4);
        ((View) findText(a.findViewById(R.id.content_wrapper), "Omelet").getParent()).performClick();
        assertEquals("107", shadowOf(a).getNextStartedActivity().getStringExtra("objectID"));
        findText(a.findViewById(R.id.content_wrapper), "Bron: www.example.org").performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(ctx, WebViewActivity.class), web.getComponent());
        assertEquals("http://www.example.org", web.getStringExtra("currentWebsite"));
    }

    // ---- rules and error paths ----

    @Test
    public void aMissingRecipeOrNoConnectionSaysSoAndCloses() throws Exception {
        // start is used here, since an error leaves the content area empty and open would wait for
        // it in vain.
        ItemDetailActivity gone = start(new Intent(ctx, ItemDetailActivity.class).putExtra("objectID", "9999"));
        // dialogShowing waits for an alert with a non-empty message, as the error arrives after
        // the request fails.
        assertEquals("Dit recept kon niet worden gevonden en bestaat mogelijk niet meer.", message(dialogShowing()));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(gone.isFinishing());

        // With the server stopped, loading gives a connection error; with no active network as
        // well, the app reports the recipe as not offline, since 106 is not cached in this test.
        server.stop();
        start(new Intent(ctx, ItemDetailActivity.class).putExtra("objectID", "106"));
        assertEquals("Er kon geen verbinding worden gemaakt met de server", message(dialogShowing()));

        shadowOf(ctx.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(new Intent(ctx, ItemDetailActivity.class).putExtra("objectID", "106"));
        assertTrue(message(dialogShowing()).startsWith("Het recept is niet offline beschikbaar."));
    }

    @Test
    public void editingNeedsAConnectionAFailedSaveStaysInEditModeAndBackSavesAndCloses() throws Exception {
        ItemDetailActivity a = open("106", 4);
        android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app act offline; the saved network info is put back so
        // the next screens can load.
        shadowOf(cm).setActiveNetworkInfo(null);
        action(a, "recept bewerken");
        assertTrue(message(latestDialog()).startsWith("Je kunt het recept niet bewerken omdat je offline bent."));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);

        ItemDetailActivity other = open("101", 4);
        action(other, "recept bewerken");
        // The test expects the save of recipe 101 to fail; the edit-mode bar stays, so unsaved
        // edits are not thrown away.
        other.findViewById(R.id.save_btn).performClick();
        TestSupport.idleMainUntil(() -> "Er is een fout opgetreden bij het opslaan. Probeer het later nog eens.".equals(message(latestDialog())), 10000);
        assertEquals(View.VISIBLE, other.findViewById(R.id.bottom_action_bar_edit_mode).getVisibility());

        ItemDetailActivity back = open("107", 4);
        action(back, "recept bewerken");
        // In edit mode the menu button saves and then closes the screen, which the saveEdits
        // request for 107 shows.
        back.findViewById(UiHelper.menuButtonId).performClick();
        TestSupport.idleMainUntil(back::isFinishing, 10000);
        assertEquals("107", server.lastRequest("saveEdits").get("objectID"));
    }

    @Test
    public void relatedRecipesAndAddingToMineOfferTheSubscription() throws Exception {
        ItemDetailActivity a = open("106", 4);
        action(a, "recept bewerken");
        ((View) findText(a.findViewById(R.id.content_wrapper), "BIJPASSENDE RECEPTEN").getParent().getParent()).performClick();
        // Without a subscription, the related-recipes tap only shows a message and starts no
        // activity.
        TestSupport.idleMainUntil(() -> message(latestDialog()).startsWith("Deze functionaliteit kun je alleen gebruiken als je een abonnement"), 10000);
        assertNull(shadowOf(a).getNextStartedActivity());

        // User 3 already has 2 recipes, so a limit of 2 blocks the add, and the screen stays open
        // with the add button still shown.
        server.configuration().put("recipesLimit", 2);
        ItemDetailActivity shared = open("104", 0x100);
        shared.findViewById(R.id.add_recipe_to_mine_btn).performClick();
        TestSupport.idleMainUntil(() -> message(latestDialog()).startsWith("Je zit aan het maximum aantal recepten"), 10000);
        assertFalse(shared.isFinishing());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.add_recipe_to_mine_btn).getVisibility());
    }

    @Test
    public void amountsAreRescaledByTheirLeadingNumberAndMarkersStay() throws Exception {
        // Going from 4 to 6 persons scales by 1.5: 1½ becomes 2.25, 2,5 becomes 3.75 and 20
        // becomes 30; a leading "- " is dropped, "--" turns a line into a heading after a blank
        // line, and zout stays.
        server.recipe("106").put("aantalPersonen", "4").put("changeAantalPersonenTo", "6")
                .put("ingredienten", "1½ el olie\n- 2,5 dl melk\n--Saus\n20 g suiker\nzout");
        String shown = String.join("|", texts(open("106", 4)));
        assertTrue(shown, shown.contains("|2.25 el olie\n3.75 dl melk\n\nSaus\n30 g suiker\nzout|6 personen|"));
    }

    @Test
    public void piecesStepNumbersAndNutritionFollowTheRecipeAndSettings() throws Exception {
        // An empty person count with aantalStuks 12 shows 12 stuks; with automatic steps off the
        // steps are shown as written, and nutrition is hidden by the setting.
        server.recipe("106").put("aantalPersonen", "").put("aantalStuks", "12").put("ingredienten", "");
        RecipeHelper.setDontShowNutritionInfo(ctx, true);
        RecipeHelper.setDontUseAutomaticSteps(ctx, true);
        ItemDetailActivity a = open("106", 4);
        List<String> shown = texts(a);
        assertTrue(shown.toString(), shown.contains("12 stuks") && shown.contains("Kook de pasta beetgaar.\nRooster de pijnboompitten.\nMeng de pasta met pesto en bestrooi met kaas en pitten."));
        assertFalse(shown.contains("VOEDINGSWAARDEN PER PERSOON"));
        action(a, "ingrediënten verzamelen");
        assertEquals("Er zijn nog geen ingrediënten opgegeven.", message(latestDialog()));
    }

    @Test
    public void aPdfWithPhotosOffersTheChoiceAndSaysSoWithoutAPdfApp() throws Exception {
        // Adding a head image makes the pdf action ask about photos first; yes sends addImages
        // "1".
        server.recipe("106").getJSONArray("images").put(new JSONObject().put("image", "p1").put("storageID", "p1").put("head_image", "1").put("isSquare", "0"));
        ItemDetailActivity a = open("106", 4);
        action(a, "PDF delen/printen");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // No pdf app is registered in this test, so the share ends in the no-printer message.
        TestSupport.idleMainUntil(() -> "Er is geen programma ge\u00efnstalleerd waarmee het recept kan worden geprint.".equals(message(latestDialog())), 10000);
        assertEquals("1", server.lastRequest("getRecipePDF").get("addImages"));
    }

    @Test
    public void saltFollowsNatriumInTheFormAndTheDailyIntakePresetsFillIn() throws Exception {
        HashMap<String, Object> recipe = recipeMap("106");
        recipe.put("natrium", "0,4");
        EditObjectActivity form = Robolectric.buildActivity(EditObjectActivity.class,
                new Intent(ctx, EditObjectActivity.class).putExtra("object", recipe).putExtra("tab", 4)).setup().get();
        TextView natrium = form.findViewById(R.id.natrium);
        // Salt is shown as 2.5 times natrium: 0,4 gives 1.0 and 2 gives 5.0.
        assertEquals("1.0", ((TextView) form.findViewById(R.id.salt)).getText().toString());
        // The field is focused before the edit, as when a user types, so the salt field follows
        // it.
        natrium.requestFocus();
        natrium.setText("2");
        assertEquals("5.0", ((TextView) form.findViewById(R.id.salt)).getText().toString());

        ItemDetailActivity a = open("106", 4);
        findText(a.findViewById(R.id.content_wrapper), "ADH").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View adh = a.getSupportFragmentManager().findFragmentByTag(AdhFragment.fragmentTag).getView();
        // The preset behind tvADHMan fills in 2500 for energy and 6.0 for salt.
        adh.findViewById(R.id.tvADHMan).performClick();
        assertEquals("2500", ((TextView) adh.findViewById(R.id.inputEnergy)).getText().toString());
        assertEquals("6.0", ((TextView) adh.findViewById(R.id.tvSalt)).getText().toString());
        adh.findViewById(R.id.tvADHInfo).performClick();
        // The info link opens as a view intent on sites/info.html under the server base URL.
        assertEquals(server.baseUrl() + "sites/info.html", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // ---- helpers ----

    private HashMap<String, Object> recipeMap(String id) throws Exception {
        // Only string values are copied; nested arrays or objects such as images are left out, as
        // the saved map and intent extras hold text fields only.
        HashMap<String, Object> map = new HashMap<>();
        JSONObject r = server.recipe(id);
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            if (r.get(k) instanceof String) map.put(k, r.getString(k));
        }
        return map;
    }

    /** A functions.php call through the app's own request code, waited for. */
    private HashMap<String, Object> call(Object... fields) {
        HashMap<String, Object> params = new HashMap<>();
        // Fields come as name, value pairs; an odd count overruns the array and a non-String name
        // fails the cast.
        for (int i = 0; i < fields.length; i += 2) params.put((String) fields[i], fields[i + 1]);
        AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
        // The reply is stored from the callback and polled until it is set, so callers get a
        // finished reply or hit the wait limit.
        RecipeHelper.postWithDefaults(ctx, (r, id) -> reply.set(r), params, 1);
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);
        return reply.get();
    }

    private ItemDetailActivity open(String objectId, int type) {
        return open(new Intent(ctx, ItemDetailActivity.class).putExtra("objectID", objectId).putExtra("type", type));
    }

    private ItemDetailActivity start(Intent intent) {
        // setup runs create, start and resume, so the activity starts loading at once.
        ActivityController<ItemDetailActivity> c = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static AlertDialog dialogShowing() {
        TestSupport.idleMainUntil(() -> latestDialog() != null && message(latestDialog()).length() > 0, 10000);
        return latestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Gives "" for no dialog or no message, so polling predicates can call startsWith or
        // length on the result without a null check.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private ItemDetailActivity open(Intent intent) {
        ItemDetailActivity a = start(intent);
        // The content area stays empty until the recipe is rendered, so children appearing there
        // marks that loading has finished.
        TestSupport.idleMainUntil(() -> ((ViewGroup) a.findViewById(R.id.content_wrapper)).getChildCount() > 0, 10000);
        return a;
    }

    /** Opens the "Meer" menu and taps the item with this title. */
    private static void action(ItemDetailActivity a, String title) throws Exception {
        a.findViewById(R.id.pull_up_action_menu_btn).performClick();
        GridView grid = a.findViewById(R.id.action_grid);
        // The menu's items come from the adapter's JSONArray; the matching position is clicked as
        // both position and id.
        JSONArray items = ((MenuItemAdapter) grid.getAdapter()).items;
        for (int i = 0; i < items.length(); i++) {
            if (title.equals(items.getJSONObject(i).getString("title"))) {
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test at once instead of leaving the menu open.
        throw new AssertionError("no action " + title);
    }

    private static void press(AlertDialog dialog, int which) {
        // The looper is idled so the button's handler and anything it posts have run before the
        // caller checks.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null unless the most recent dialog is an alert that is still showing, so a
        // dismissed one never counts.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The showing alert dialog holding a view that matches, waited for. */
    private static AlertDialog dialogWith(Predicate<View> match) {
        AtomicReference<AlertDialog> found = new AtomicReference<>();
        TestSupport.idleMainUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Every shown alert is checked and a later match replaces an earlier one, so the
                // last matching dialog is returned.
                if (d instanceof AlertDialog && d.isShowing() && find(d.getWindow().getDecorView(), match) != null) found.set((AlertDialog) d);
            }
            return found.get() != null;
        }, 10000);
        return found.get();
    }

    private static View find(View v, Predicate<View> match) {
        // Depth-first, parent before children; the first view that matches ends the search.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View findText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // The predicate always returns false, so find visits every view, and the text of each one
        // shown is collected.
        find(a.findViewById(R.id.content_wrapper), v -> {
            // Word joiners are removed and no-break spaces become plain spaces, so assertions can
            // use ordinary text.
            if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString().replace("\u2060", "").replace('\u00a0', ' '));
            return false;
        });
        return out;
    }
}
