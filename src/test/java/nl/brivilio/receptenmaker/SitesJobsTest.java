/*
 * Drives the recipe-site import screen and the in-app browser under Robolectric against a local
 * test server, with the test doing the WebView's part by hand. Each test opens a screen through
 * start or sites. importPage or hand then feeds the page's HTML to the HTMLOUT bridge, select
 * answers a field button's selection script, and longPressImage fakes an image hit test. Results
 * are read from the server's recipe list for user "3", from toasts and dialogs, and from the
 * broadcasts the receiver records. setUp signs in and registers that receiver before any screen is
 * built; tearDown unregisters it, closes every activity started through start, drains the main
 * looper and only then stops the server.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static nl.brivilio.receptenmaker.CookbookJobsTest.dialog;
import static nl.brivilio.receptenmaker.CookbookJobsTest.find;
import static nl.brivilio.receptenmaker.CookbookJobsTest.shownIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StandInServer;

/**
 * Recipe sites import (ReceptensitesActivity) and the in-app browser (WebViewActivity). The WebView
 * is a device here: a test hands over what it would (the page's HTML through the HTMLOUT bridge,
 * the selected text, the long-pressed image, a link tap, a fullscreen video view).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SitesJobsTest {
    /**
     * A fresh server for each test; the count checks below rely on user "3" starting with two
     * recipes, as aPageWithoutRecipeDataIsNotSupported asserts after a failed import.
     */
    private StandInServer server;
    /**
     * Every controller built by start, kept so tearDown can close its activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Action names seen by receiver, in arrival order; tests only check whether an action is
     * present.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Only the action is recorded, which is enough to tell that a screen announced a new recipe or
     * asked for an own recipe, without looking at extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Signs in against this server before any activity is created, so each screen starts as a
        // signed-in user.
        server = TestSupport.startServer();
        CookbookJobsTest.signIn(server);
        Context ctx = ApplicationProvider.getApplicationContext();
        // Listens for both actions the tests check: "added_new_recept" when an import flow ends
        // and "addOwnRecipe" from the start page's custom link.
        IntentFilter filter = new IntentFilter("added_new_recept");
        filter.addAction("addOwnRecipe");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered first; closing the controllers destroys the activities, and
        // the idle then runs what that posted to the main looper while the server is still up.
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()).unregisterReceiver(receiver);
        for (ActivityController<?> c : controllers) c.close();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void importingAPageWithRecipeDataCreatesTheRecipeWithItsFieldsAndPhoto() throws Exception {
        // Imports the page once: the chip is clicked, the HTML handed over, and importPage returns
        // after a new recipe exists with a photo and the chip is visible again.
        ReceptensitesActivity sites = sites("appeltaart.html");
        JSONObject recipe = importPage(sites, "appeltaart.html");
        TestSupport.idleMainUntil(() -> "Toegevoegd!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20000);
        assertEquals("Appeltaart", recipe.getString("naam"));
        // Only the start of the ingredients is checked, with the lines joined by "\n", so the rest
        // of the list may change without breaking this test.
        assertTrue(recipe.getString("ingredienten").startsWith("300 g bloem\n200 g boter"));
        assertEquals("8", recipe.getString("aantalPersonen"));
        assertEquals("90", recipe.getString("bereidingstijd"));
        // The source URL is the full address the WebView showed, server base plus
        // "sites/appeltaart.html".
        assertEquals(server.baseUrl() + "sites/appeltaart.html", recipe.getString("bronURL"));
        assertPhotoOf("appeltaart.jpg", recipe);
        // The chip being visible again means the screen is ready for a next import in the same
        // session.
        assertEquals(View.VISIBLE, chip(sites).getVisibility());

        // a second page in the same session keeps its own photo, though it is downloaded to the same file
        ((WebView) sites.findViewById(R.id.wv_recipesites)).loadUrl(server.baseUrl() + "sites/hutspot.html");
        // importPage counts recipes before it starts, so this returns the hutspot recipe added
        // after the appeltaart one; its photo must still match hutspot.jpg.
        assertPhotoOf("hutspot.jpg", importPage(sites, "hutspot.html"));

        // The menu button ends the session; after idling, the screen must be finishing, must have
        // broadcast "added_new_recept" and must have stored "sortTimeDesc" under "sortKey" in the
        // "settings" preferences.
        sites.findViewById(UiHelper.menuButtonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sites.isFinishing());
        assertTrue(broadcasts.contains("added_new_recept"));
        assertEquals("sortTimeDesc", sites.getSharedPreferences("settings", 0).getString("sortKey", ""));
    }

    @Test
    public void aPagePhotoThatIsNoPictureStillLoadsTheRecipesFields() throws Exception {
        // The page's photo reference is swapped for blog.html, so the photo download gets an HTML
        // page instead of a picture.
        ReceptensitesActivity sites = sites("stamppot.html");
        chip(sites).performClick();
        hand(sites, "stamppot.html", page("stamppot.html").replace("stamppot.jpg", "blog.html"));
        // The import still goes on: a dialog names the recipe and says not all of its data could
        // be fetched, the field panel shows, and the chip returns.
        dialog("We kunnen niet alle gegevens van 'Zuurkoolstamppot' voor je ophalen.");
        assertEquals(View.VISIBLE, sites.findViewById(R.id.load_panel).getVisibility());
        assertEquals(View.VISIBLE, chip(sites).getVisibility());
    }

    @Test
    public void aPageWithoutRecipeDataIsNotSupported() throws Exception {
        // blog.html carries no recipe data, so the toast says the site is not supported and no
        // recipe is created; the count stays at the starting two.
        ReceptensitesActivity sites = sites("blog.html");
        chip(sites).performClick();
        hand(sites, "blog.html");
        TestSupport.idleMainUntil(() -> "De site die is gekozen wordt helaas nog niet ondersteund."
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        assertEquals(View.VISIBLE, chip(sites).getVisibility());
        assertEquals(2, server.recipes("3").size());
    }

    @Test
    public void theSamePageTwiceAsksAndRetriesIgnoringTheDuplicate() throws Exception {
        // The first import takes the count from 2 to 3; the second hand of the same page makes the
        // server ask about the duplicate.
        ReceptensitesActivity sites = sites("hutspot.html");
        importPage(sites, "hutspot.html");
        chip(sites).performClick();
        hand(sites, "hutspot.html");
        ((AlertDialog) dialog("Dit recept heb je al! Wil je het toch toevoegen?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming makes the screen scrape again, so the page's HTML is handed a second time.
        hand(sites, "hutspot.html");
        // The retry carries ignoreDuplicate "1" and is accepted, so the count reaches 4 and index
        // 3 is the second Hutspot.
        TestSupport.idleMainUntil(() -> server.recipes("3").size() == 4, 10000);
        assertEquals("1", server.lastRequest("parseContentsFromSite").get("ignoreDuplicate"));
        assertEquals("Hutspot", server.recipes("3").get(3).optString("naam"));
    }

    @Test
    public void aSelectionAssignedToIngredientsReachesTheServerAndDoneOpensTheRecipes() throws Exception {
        // "fromLoadObject" with the page as currentWebsite opens the screen as it would be from a
        // link; that changes where "done" leads at the end of the test.
        ReceptensitesActivity sites = start(ReceptensitesActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                ReceptensitesActivity.class).putExtra("fromLoadObject", true).putExtra("currentWebsite", server.baseUrl() + "sites/stamppot.html"));
        JSONObject recipe = importPage(sites, "stamppot.html");
        // the page has no ingredients: the field panel opens with a message
        dialog("We kunnen de ingredi\u00ebnten van 'Zuurkoolstamppot' niet voor je ophalen.");
        assertEquals(View.VISIBLE, sites.findViewById(R.id.load_panel).getVisibility());
        // The selection comes back as a JSON string literal, so the newline arrives escaped; the
        // stored ingredients then hold the two lines separated by "<br />".
        select(sites, R.id.btn_ingredients, "\"1 kg aardappelen\\n500 g zuurkool\"");
        // saveEditsWhenSet is the request that carries the edited field, so the recipe is read
        // only after it has arrived.
        TestSupport.idleMainUntil(() -> server.lastRequest("saveEditsWhenSet") != null, 10000);
        assertEquals("1 kg aardappelen<br />500 g zuurkool", recipe.getString("ingredienten"));
        assertEquals("Zuurkoolstamppot", recipe.getString("naam"));

        // opened from a link: "done" goes on to the own recipes
        sites.findViewById(R.id.button_ingredients_action).performClick();
        // After "done" the screen finishes, broadcasts the new recipe and starts SearchActivity
        // rather than returning to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sites.isFinishing());
        assertTrue(broadcasts.contains("added_new_recept"));
        assertEquals(SearchActivity.class.getName(), shadowOf(sites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptySelectionOpensTheManualInputAndItsTextIsSaved() throws Exception {
        ReceptensitesActivity sites = sites("stamppot.html");
        JSONObject recipe = importPage(sites, "stamppot.html");
        // An empty selection ("\"\"") saves nothing; it opens a manual input field in editPanel
        // instead, which appears only after looper work, hence the wait.
        select(sites, R.id.btn_persons, "\"\"");
        View panel = sites.findViewById(R.id.editPanel);
        TestSupport.idleMainUntil(() -> find(panel, EditText.class) != null, 10000);
        ((EditText) find(panel, EditText.class)).setText("6");
        // The save button is found by its text "Opslaan" inside the panel.
        find(panel, "Opslaan").performClick();
        TestSupport.idleMainUntil(() -> "6".equals(recipe.optString("aantalPersonen")), 10000);
        // One more second of main-looper time lets delayed work after saving run, after which the
        // panel must be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void longPressedJpegBecomesAPhotoOtherFormatsAreRefused() throws Exception {
        ReceptensitesActivity sites = sites("stamppot.html");
        JSONObject recipe = importPage(sites, "stamppot.html");
        // A PNG is refused with a dialog; only JPEG long presses turn into photos.
        longPressImage(sites, server.baseUrl() + "sites/rookworst.png");
        dialog("Helaas, alleen JPEG foto's worden ondersteund!");

        // Ingredients are set by selection before the JPEG is added, so the test can check later
        // that the photo's reply did not overwrite them.
        select(sites, R.id.btn_ingredients, "\"500 g zuurkool\"");
        longPressImage(sites, server.baseUrl() + "sites/bord.jpg");
        TestSupport.idleMainUntil(() -> "Foto toegevoegd!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20000);
        // Two images: the page photo from the import plus the long-pressed JPEG.
        assertEquals(2, recipe.getJSONArray("images").length());
        // the photo's reply does not bring back the fields of the page's first import
        select(sites, R.id.btn_title, "\"Stamppot\"");
        TestSupport.idleMainUntil(() -> "Stamppot".equals(recipe.optString("naam")), 10000);
        assertEquals("500 g zuurkool", recipe.getString("ingredienten"));
    }

    @Test
    public void pastTheRecipeLimitTheSubscriptionDialogOpens() throws Exception {
        // With the limit at 2, which equals the starting count, the next import hits the limit:
        // the subscription dialog opens and the count stays 2.
        server.configuration().put("recipesLimit", 2);
        ReceptensitesActivity sites = sites("hutspot.html");
        chip(sites).performClick();
        hand(sites, "hutspot.html");
        shownIn(dialog("Je zit aan het maximum aantal recepten"), "Abonnement starten");
        assertEquals(2, server.recipes("3").size());
    }

    // ---- rules ----

    @Test
    public void selectedPrepTimeKeepsItsDigitsAfterConfirming() throws Exception {
        ReceptensitesActivity sites = sites("stamppot.html");
        JSONObject recipe = importPage(sites, "stamppot.html");
        // Only the digits of the selection are kept: "Bereidingstijd: 45 minuten" gives 45, which
        // the dialog shows and the positive button stores as "45".
        select(sites, R.id.btn_prep_time, "\"Bereidingstijd: 45 minuten\"");
        ((AlertDialog) dialog("De bereidingstijd op basis van de selectie is 45 minuten.")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainUntil(() -> "45".equals(recipe.optString("bereidingstijd")), 10000);
    }

    @Test
    public void startPageLinksSendMailAndAddOwnRecipe() {
        // Without currentWebsite the screen loads the start page sites/index.html; it also sets a
        // consent cookie for a recipe site's domain up front.
        ReceptensitesActivity sites = start(ReceptensitesActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                ReceptensitesActivity.class).putExtra("addBackBtn", true));
        WebView web = sites.findViewById(R.id.wv_recipesites);
        assertEquals(server.baseUrl() + "sites/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("http://www.ah.nl").contains("cookie-informed=informed"));
        // The client's page events drive the progress bar: visible on onPageStarted, INVISIBLE on
        // onPageFinished.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        assertEquals(View.VISIBLE, sites.findViewById(R.id.pb_recipesites_loading).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(View.INVISIBLE, sites.findViewById(R.id.pb_recipesites_loading).getVisibility());
        // a next page counts as not loaded until it finishes, so its timeout still warns
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        // pageLoaded is reset by each onPageStarted and set again only by onPageFinished.
        assertFalse(((RecipeWebViewClient) shadowOf(web).getWebViewClient()).pageLoaded);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());

        // A mailto link is taken over by the client (returns true) and turned into an
        // ACTION_SENDTO intent with the address in EXTRA_EMAIL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        Intent mail = shadowOf(sites).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The app's own "receptenmaker:action/addOwnRecipe" link broadcasts "addOwnRecipe" and
        // finishes the screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "receptenmaker:action/addOwnRecipe"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("addOwnRecipe"));
        assertTrue(sites.isFinishing());
    }

    @Test
    public void webViewBackLeavesFullscreenFirstThenHistoryThenCloses() {
        // The in-app browser with back and home buttons, showing sites/info.html.
        WebViewActivity web = start(WebViewActivity.class, new Intent(ApplicationProvider.getApplicationContext(), WebViewActivity.class)
                .putExtra("currentWebsite", server.baseUrl() + "sites/info.html").putExtra("addBackBtn", true).putExtra("addHomeBtn", true));
        VideoEnabledWebView view = web.findViewById(R.id.webView);
        // A one-element array so the lambda can set the flag the custom view callback reports.
        boolean[] hidden = {false};
        // Entering fullscreen shows videoContainer and makes mainPanel INVISIBLE.
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(web), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, web.findViewById(R.id.videoContainer).getVisibility());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.mainPanel).getVisibility());
        shadowOf(view).setCanGoBack(true);

        // Back is handled in three steps: the first leaves fullscreen (callback runs, mainPanel
        // visible, goBack not called), the second goes back in history once, and with no history
        // left the third finishes the activity.
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.findViewById(R.id.mainPanel).getVisibility());
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        web.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webViewWithOpenBrowserOnClickSendsOtherLinksOutside() {
        // With "openBrowserOnClick", any link other than the home page is sent out as ACTION_VIEW
        // and the client returns true; the home page itself returns false, so the WebView loads
        // it.
        String home = server.baseUrl() + "sites/info.html";
        WebViewActivity web = start(WebViewActivity.class, new Intent(ApplicationProvider.getApplicationContext(), WebViewActivity.class)
                .putExtra("currentWebsite", home).putExtra("openBrowserOnClick", true));
        VideoEnabledWebView view = web.findViewById(R.id.webView);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + "sites/blog.html"));
        Intent out = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(server.baseUrl() + "sites/blog.html", out.getDataString());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, home));

        // a link that no app opens leaves the screen as it is
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).checkActivities(true);
        // checkActivities(true) makes starting an intent that no activity resolves fail; the
        // client still returns true and the activity does not finish.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "onbekend:recept"));
        assertFalse(web.isFinishing());
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /**
     * Opens the import screen on a page under "sites/", with the back button added.
     */
    private ReceptensitesActivity sites(String page) {
        return start(ReceptensitesActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ReceptensitesActivity.class)
                .putExtra("addBackBtn", true).putExtra("currentWebsite", server.baseUrl() + "sites/" + page));
    }

    private String page(String name) throws Exception {
        // The raw page as UTF-8 from the server, the same text the bridge is given.
        return new String(new URL(server.baseUrl() + "sites/" + name).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** "Dit recept toevoegen aan mijn recepten", the page handed over, and the recipe the server made of it. */
    private JSONObject importPage(ReceptensitesActivity sites, String name) throws Exception {
        // The new recipe is read at index before, which assumes the server appends new recipes at
        // the end of the list.
        int before = server.recipes("3").size();
        chip(sites).performClick();
        hand(sites, name);
        TestSupport.idleMainUntil(() -> server.recipes("3").size() > before, 10000);
        JSONObject recipe = server.recipes("3").get(before);
        // the page's photo is downloaded, resized and saved before the fields are shown
        TestSupport.idleMainUntil(() -> recipe.optJSONArray("images").length() > 0 && chip(sites).getVisibility() == View.VISIBLE, 20000);
        return recipe;
    }

    /** The recipe's stored photo has the colour the stand-in gives this picture of the page. */
    private void assertPhotoOf(String picture, JSONObject recipe) throws Exception {
        // Takes the first image's storageID, fetches its bytes from the server and decodes them as
        // an image.
        String sid = recipe.getJSONArray("images").getJSONObject(0).getString("storageID");
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(server.photo(sid)));
        // The expected colour is the hash code of "/sites/" plus the picture name; getRGB packs
        // ARGB, so shifts 0, 8 and 16 compare blue, green and red, alpha is skipped, and each
        // channel may differ by 12 to allow for JPEG loss and resizing.
        int got = photo.getRGB(photo.getWidth() / 2, photo.getHeight() / 2), want = ("/sites/" + picture).hashCode();
        for (int shift = 0; shift < 24; shift += 8) assertEquals(picture, want >> shift & 0xff, got >> shift & 0xff, 12);
    }

    private static View chip(Activity sites) {
        // The chip is looked up by tag inside the category chips row; tests use its visibility to
        // know an import has finished.
        return ((ViewGroup) sites.findViewById(R.id.layout_category_chips_inner)).findViewWithTag("btn_use_this_site");
    }

    /** What the WebView does for scrapePage's script: the page's HTML into HTMLOUT.processHTML, on the bridge's thread. */
    private void hand(ReceptensitesActivity sites, String name) throws Exception {
        // Hands over the page exactly as the server serves it.
        hand(sites, name, page(name));
    }

    private void hand(ReceptensitesActivity sites, String name, String html) throws Exception {
        WebView web = sites.findViewById(R.id.wv_recipesites);
        // Waits until the screen has loaded a javascript: URL calling HTMLOUT.processHTML, which
        // shows the scrape has been started.
        TestSupport.idleMainUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("), 10000);
        // The object registered as "HTMLOUT" is cast to the activity, so the bridge is the
        // activity itself.
        ReceptensitesActivity bridge = (ReceptensitesActivity) shadowOf(web).getJavascriptInterface("HTMLOUT");
        // processHTML runs on a thread of its own, as a bridge call would, and join makes sure it
        // has returned before the test goes on.
        Thread t = new Thread(() -> bridge.processHTML(html));
        t.start();
        t.join();
        // a WebView keeps showing its page after running a script; the stand-in WebView takes the script for the page
        web.loadUrl(server.baseUrl() + "sites/" + name);
    }

    /** A field button, and the WebView's answer to its selection script (a JSON string literal). */
    private static void select(ReceptensitesActivity sites, int button, String selection) {
        // Clicking a field button makes the screen evaluate a script reading
        // getSelection().toString(); the test checks that and answers through the script's
        // callback.
        WebView web = sites.findViewById(R.id.wv_recipesites);
        sites.findViewById(button).performClick();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getSelection().toString()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(selection);
        // The answer is handled through posted work, so the looper is drained before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press that the WebView hands on to the activity's listener, over an image of the page. */
    private static void longPressImage(ReceptensitesActivity sites, String url) {
        WebView web = sites.findViewById(R.id.wv_recipesites);
        // The hit test reports an image at the given URL; the long-click listener the activity set
        // on the WebView is then called directly.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
    }
}
