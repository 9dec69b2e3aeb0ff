/*
 * Shows a recipe website in a WebView and turns the page on screen into a recipe saved on the
 * server. The use-site chip, or the dialog offered after five idle minutes, calls scrapePage.
 * scrapePage injects JavaScript that returns the page HTML through the "HTMLOUT" interface to
 * processHTML, and requestParsing posts that HTML as request 1. onResponse branches on the request
 * id: 1 is the parse reply, 2 is a photo upload and 3 is a save of field edits. A parse reply may
 * first trigger a photo download, resize and upload, and it is held in pendingPhotoData until
 * applyRecipeData uses it. Missing fields open a field panel, where selected page text is assigned
 * to fields through handleSelectedText, and every change is posted again by saveRecipeEdits.
 */
package nl.brivilio.receptenmaker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.joanzapata.iconify.Iconify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the WebView client's page listener, the server response callback and the host of the
 * EditTextFragment, so all of that UI state lives in the fields below.
 */
public class ReceptensitesActivity extends FragmentActivity
        implements View.OnClickListener, RecipeListener, ResponseCallback, EditTextHost {

    /**
     * Set in onResume and cleared in onPause. onPageFinished only starts the idle timer while this
     * is true.
     */
    private boolean resumed;
    /**
     * Server id of the recipe, taken from the parse reply. Null means nothing has been added from
     * the current page yet. It gates long-press photos, prepareAndSendPhoto and
     * showAddRecipeDialog, and onPageStarted clears it when the field panel was showing.
     */
    private String objectId;
    /**
     * Either the URL of a long-pressed page image or a thumbnail URL built from a storageID.
     * updatePhotoPreview shows whatever is here, or a placeholder when it is null.
     */
    private String photoUrl;
    /**
     * URL last handed to processHTML and the parse request. applyRecipeData compares it with the
     * WebView's current URL to decide whether to step back.
     */
    private String scrapedUrl;
    /**
     * The recipe fields below are null until a parse reply or the user fills them. saveRecipeEdits
     * sends only the non-null ones, and setLabelColor treats null and "" alike as empty.
     */
    private String title;
    private String ingredients;
    private String instructions;
    /**
     * When taken from a selection, persons and prepTime hold only the digits of that text.
     */
    private String persons;
    private String prepTime;
    /**
     * Copied from the intent extras. After a complete add, or after the finish button is tapped,
     * it leads to SearchActivity instead of staying here.
     */
    private boolean fromLoadObject;
    /**
     * Copied from the intent extras. applyRecipeData then toasts and closes the screen as soon as
     * the recipe is added, without filling the fields.
     */
    private boolean fromKookboek;
    /**
     * Set by any "ok" parse reply. finishWithResult uses it to switch the sort order and broadcast
     * that a recipe was added.
     */
    private boolean recipeSaved;
    /**
     * Sent to the parser as "1" or "0". It is only true when the user confirmed adding a recipe
     * the server reported as already added.
     */
    private boolean ignoreDuplicate;
    /**
     * Parse reply kept while its photo is downloaded, resized and uploaded; whichever photo step
     * ends first applies it once. It stays null for long-press photos, so an upload reply then
     * shows its own message instead of applying recipe data.
     */
    private HashMap pendingPhotoData;
    /**
     * Field that the next selected text goes to: 1 title, 2 ingredients, 3 instructions, 4
     * persons, 5 prep time. These are the same numbers used as referenceTag in openInputFragment
     * and saveEditText.
     */
    private int inputMode;
    /**
     * Set when the use-site chip is tapped while the page is still loading. onPageFinished then
     * scrapes the finished page and clears it.
     */
    private boolean pendingUseSite;
    /**
     * Created on the first "reachedLimit" reply and reused after that.
     */
    private LimitReachedDialog limitDialog;
    /**
     * Pending five-minute offer to add the recipe. It is replaced on each finished page and
     * cancelled in onPause and onDestroy.
     */
    private Timer idleTimer;
    /**
     * Also carries the interceptLinks, loading, openExternally and homeUrl flags that this
     * activity reads and sets.
     */
    private RecipeWebViewClient webClient;
    /**
     * Atomic because processHTML is invoked on the WebView's JavaScript bridge thread while
     * scrapePage sets the flag on the UI thread. getAndSet lets exactly one HTML delivery through
     * per scrape.
     */
    private final AtomicBoolean awaitingHtml = new AtomicBoolean(false);


    /**
     * Called after every field change so the button colours match the current values.
     */
    private void refreshFieldLabels() {
        setLabelColor(R.id.btn_title, title);
        setLabelColor(R.id.btn_ingredients, ingredients);
        setLabelColor(R.id.btn_instructions, instructions);
        setLabelColor(R.id.btn_prep_time, prepTime);
        setLabelColor(R.id.btn_persons, persons);
    }

    /**
     * With a URL, the image loader fetches it asynchronously into photo_image and the placeholder
     * glyph is blanked. Without one, the bitmap is cleared and the picture icon comes back.
     * Iconify.addIcons turns "{fa-...}" markup into the icon glyph.
     */
    private void updatePhotoPreview() {
        TextView placeholderIcon = findViewById(R.id.photo_placeholder_icon);
        ImageView photoImage = findViewById(R.id.photo_image);

        if (photoUrl != null) {
            SingletonImageLoader.get(this).enqueue(new ImageRequest.Builder(this).data(photoUrl).target(new ImageViewTarget(photoImage)).build());

            placeholderIcon.setText(null);
            Iconify.addIcons(placeholderIcon);
            return;
        }

        photoImage.setImageBitmap(null);
        placeholderIcon.setText("{fa-picture-o}");
        Iconify.addIcons(placeholderIcon);
    }

    /**
     * Run after each selection is read, so the highlight goes away and the next field button
     * starts from a fresh selection.
     */
    private void clearTextSelection() {
        ((WebView) findViewById(R.id.wv_recipesites))
                .evaluateJavascript("(function(){window.getSelection().empty();})()", null);
    }

    /**
     * Runs on a new thread and buffers the whole response in memory in 512-byte reads. It then
     * writes the bytes to filesDir/capturedImages/image.jpg and hands that file to
     * prepareAndSendPhoto on the UI thread. Any exception instead runs callback.onConfirm on the
     * UI thread. Both UI posts do nothing once the activity is finishing.
     */
    private void downloadPhoto(String url, ConfirmListener callback) {
        Thread downloader = new Thread() {
            @Override
            public void run() {
                String imageDir = "capturedImages";

                File baseDir = ReceptensitesActivity.this.getFilesDir();
                File outputDir = new File(baseDir, imageDir);
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                // The name is fixed, so each download overwrites the previous file, and the resize
                // step later writes to the same path.
                File outputFile = new File(outputDir, "image.jpg");
                HttpURLConnection connection = null;
                InputStream input = null;
                try {
                    URL source = new URL(url);
                    connection = (HttpURLConnection) source.openConnection();
                    input = connection.getInputStream();

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[512];
                    int bytesRead;
                    while ((bytesRead = input.read(chunk)) != -1) {
                        buffer.write(chunk, 0, bytesRead);
                    }

                    byte[] data = buffer.toByteArray();
                    // Returns false when the file already exists; that is harmless because
                    // FileOutputStream truncates it anyway.
                    outputFile.createNewFile();
                    try (FileOutputStream output = new FileOutputStream(outputFile)) {
                        output.write(data);
                        output.flush();
                    }

                    ReceptensitesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ReceptensitesActivity.this.isFinishing())
                                return;

                            ReceptensitesActivity.this.prepareAndSendPhoto(outputFile);
                        }
                    });
                    // Skips the failure callback below; the finally block still closes the stream
                    // and the connection.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Only reached when the download failed
                ReceptensitesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ReceptensitesActivity.this.isFinishing())
                            return;

                        callback.onConfirm();
                    }
                });
            }
        };

        downloader.start();
    }

    /**
     * A normal scrape, with the duplicate check still on the server side.
     */
    private void scrapeUrl(String url) {
        scrapePage(url, false);
    }

    /**
     * Stores the URL and flag for processHTML and arms awaitingHtml before injecting the script,
     * so that the HTML delivery it triggers is accepted.
     */
    private void scrapePage(String url, boolean ignoreDup) {
        scrapedUrl = url;
        ignoreDuplicate = ignoreDup;
        awaitingHtml.set(true);
        // The page's HTML comes back through processHTML
        ((WebView) findViewById(R.id.wv_recipesites))
                .loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * evaluateJavascript hands back the result as a JSON literal on the UI thread. The selection
     * therefore arrives quoted, with its newlines escaped, and handleSelectedText undoes that.
     */
    private void requestSelectedText() {
        ((WebView) findViewById(R.id.wv_recipesites))
                .evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {
                        ReceptensitesActivity.this.handleSelectedText(s);
                    }
                });
    }

    /**
     * Only when a recipe was added during this visit, the list sort key is set to newest first and
     * "added_new_recept" is broadcast so other screens refresh. commit writes synchronously before
     * finish.
     */
    private void finishWithResult() {
        if (recipeSaved) {
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("sortKey", "sortTimeDesc");
            editor.commit();

            Intent intent = new Intent("added_new_recept");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        finish();
    }

    /**
     * Request ids: 1 is the parse reply from requestParsing, 2 is the photo upload from
     * PhotoSaver, and 3 is the field save from saveRecipeEdits. Each branch first reads the
     * "status" string.
     */
    @Override
    public void onResponse(HashMap response, int requestId) {
        if (requestId == 1) {
            // An "ok" status means the server already stored the recipe, so recipeSaved and
            // objectId are set at once. With a photoUrl, the reply waits in pendingPhotoData
            // through download and upload; the photo success and failure paths all end in
            // applyRecipeData.
            if (response.get("status").equals("ok")) {
                recipeSaved = true;
                objectId = (String) response.get("objectID");
                if (response.get("photoUrl") != null) {
                    pendingPhotoData = response;
                    downloadPhoto((String) response.get("photoUrl"), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            ReceptensitesActivity.this.applyRecipeData(response);
                        }
                    });
                } else {
                    applyRecipeData(response);
                }
            } else {
                // Any other status brings the chip back and hides the toolbar progress, so the
                // user can try again.
                showUseSiteButton();

                if (response.get("status").equals("reachedLimit")) {
                    if (limitDialog == null) {
                        limitDialog = new LimitReachedDialog(this);
                    }
                    limitDialog.showSubscriptionDialog(LimitReachedDialog.TYPE_EXTRA_RECIPES);
                } else if (response.get("status").equals("alreadyAdded")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Dit recept heb je al! Wil je het toch toevoegen?").setPositiveButton("Ja",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ReceptensitesActivity.this.hideUseSiteButton();

                                    ReceptensitesActivity.this.scrapePage((String) response.get("site"), true);
                                }
                            });
                    builder.setNegativeButton("Nee", null);
                    builder.create().show();
                } else if (response.get("status").equals("site_not_supported")) {
                    RecipeHelper.showToastWithGravity(this, "De site die is gekozen wordt helaas nog niet ondersteund.",
                            Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
                } else if (response.get("status").equals("site_unsubscribed")) {
                    RecipeHelper.showMessage(this,
                            "De beheerder van deze site heeft aangegeven er geen prijs op te stellen dat recepten in deze app worden opgeslagen. Helaas kun je het recept dus niet opslaan.");
                } else {
                    String message = "Het recept kon niet worden opgehaald." + " Probeer het later nog eens.";

                    // The generic message is swapped for one saying the developers were told, but
                    // only when the reply carries didNotifyDevelopersForError equal to "1".
                    if (response.containsKey("didNotifyDevelopersForError")
                            && response.get("didNotifyDevelopersForError").equals("1")) {
                        message = "Het recept kon niet worden opgehaald." + " De ontwikkelaars zijn hiervan op de hoogte gebracht.";
                    }
                    RecipeHelper.showToastWithGravity(this, message, Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
                }
            }
        } else if (requestId == 3) {
            // A successful edit save asks other screens to reload via
            // "retrieveObjectsForFileCache". A failure offers a retry that posts all current
            // fields again.
            if (response.get("status").equals("ok")) {
                Intent intent = new Intent("retrieveObjectsForFileCache");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
                builder.setMessage("Er is iets fout gegaan bij het opslaan van het recept.").setPositiveButton("Opnieuw proberen",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ReceptensitesActivity.this.saveRecipeEdits();
                            }
                        });
                builder.setNegativeButton("Annuleren", null);
                builder.create().show();
            }
        } else if (requestId == 2) {
            // Builds the thumbnail URL as the photos base plus storageID plus
            // "/200x150/image.jpg". For example, base B and id "abc" give B +
            // "abc/200x150/image.jpg".
            if (response.get("status").equals("ok")) {
                String storageId = (String) response.get("storageID");
                this.photoUrl = RecipeHelper.getPhotosUrl(this) + storageId + "/200x150/image.jpg";
                updatePhotoPreview();

                // A kept parse reply means this upload belonged to adding the recipe, and
                // applyRecipeData finishes that. Without one it was a long-press photo for an
                // existing recipe, so only a toast is shown.
                if (this.pendingPhotoData != null) {
                    applyRecipeData(this.pendingPhotoData);
                } else {
                    showUseSiteButton();
                    Intent intent = new Intent("retrieveObjectsForFileCache");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    showMessage("Foto toegevoegd!");
                }
            } else {
                // A failed upload while adding still applies the reply so the fields appear. A
                // failed long-press upload clears the preview instead.
                if (this.pendingPhotoData != null) {
                    applyRecipeData(this.pendingPhotoData);
                } else {
                    showUseSiteButton();
                    RecipeHelper.showMessage(this, "Er is iets fout gegaan bij het opslaan van de foto. Probeer het nog eens.");

                    this.photoUrl = null;
                    updatePhotoPreview();
                }
            }
        }
    }

    /**
     * Ends an add: it shows the stored photo, restores the chip and broadcasts a refresh. From the
     * cookbook it closes right away. Otherwise it copies the reply fields; if ingredients or
     * instructions are missing it opens the field panel, and if both are present it reports the
     * add and may step back in the WebView.
     */
    private void applyRecipeData(HashMap data) {
        // The kept reply is used once, so a later long-press photo does not apply it again.
        this.pendingPhotoData = null;
        if (data.containsKey("storageID")) {
            String obsfStorageId = (String) data.get("storageID");
            this.photoUrl = RecipeHelper.getPhotosUrl(this) + obsfStorageId + "/200x150/image.jpg";
            updatePhotoPreview();
        }

        showUseSiteButton();

        Intent intent = new Intent("retrieveObjectsForFileCache");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (this.fromKookboek) {
            RecipeHelper.showToastWithGravity(this, "Toegevoegd!", Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);

            finish();
            return;
        }

        // Refreshes the preview again, so a photoUrl set by a long-press or by the id-2 branch is
        // shown even when the reply has no storageID.
        updatePhotoPreview();
        this.objectId = (String) data.get("objectID");
        this.title = (String) data.get("receptTitle");
        this.persons = (String) data.get("receptPersons");

        this.instructions = (String) data.get("receptBereiding");
        this.ingredients = (String) data.get("receptIngredienten");
        this.prepTime = (String) data.get("receptBereidingstijd");

        // An empty string counts as missing, just like a missing key.
        boolean foundNoInstructions = this.instructions == null || this.instructions.length() == 0;
        boolean foundNoIngredients = this.ingredients == null || this.ingredients.length() == 0;

        boolean hasPhotoNow = this.photoUrl != null;

        if (foundNoInstructions || foundNoIngredients) {
            // Inside this branch at least one of the two is missing, so allFound is false here.
            // The detailed message therefore depends on having both a photo and a title.
            boolean allFound = !foundNoInstructions && !foundNoIngredients;

            String valuesString = "";
            // Inserts the title into the message as "van '<title>' ". Html.fromHtml renders
            // entities and drops tags, so "Pasta &amp; saus" shows as "Pasta & saus".
            if (this.title != null && this.title.length() > 0) {
                valuesString = "van '" + Html.fromHtml(this.title) + "' ";
            }

            // With a photo and a title, the message names exactly which of the two fields is
            // missing; otherwise a general message is shown.
            if (((allFound) || (hasPhotoNow && this.title != null))) {
                if (foundNoInstructions && !foundNoIngredients) {
                    RecipeHelper.showMessage(this, "We kunnen de bereiding " + valuesString
                            + "niet voor je ophalen. Selecteer de teksten en wijs ze toe via de knoppen onderin.");
                } else if (!foundNoInstructions && foundNoIngredients) {
                    RecipeHelper.showMessage(this, "We kunnen de ingredi" + '\u00eb'
                            + "nten " + valuesString + "niet voor je ophalen. Selecteer de teksten en wijs ze toe via de knoppen onderin.");
                } else {
                    RecipeHelper.showMessage(this, "We kunnen de bereiding en ingredi" + '\u00eb'
                            + "nten " + valuesString + "niet voor je ophalen. Selecteer de teksten en wijs ze toe via de knoppen onderin.");
                }
            } else {
                RecipeHelper.showMessage(this, "We kunnen niet alle gegevens " + valuesString
                        + "voor je ophalen. Selecteer de teksten en wijs ze toe via de knoppen onderin.");
            }

            // The field panel takes over from the chip, and link interception turns on so that
            // tapping a link asks before leaving the recipe.
            showFieldPanel();
            // Returns before the history step below, so the page stays put while the user fills
            // the fields.
            return;
        } else if (this.fromLoadObject) {
            showMessage("Toegevoegd!");

            Intent receptKookboekIntent = new Intent("added_new_recept");
            LocalBroadcastManager.getInstance(this).sendBroadcast(receptKookboekIntent);

            Intent searchIntent = new Intent(this, SearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("registerAddedNewReceptReceiver", true);
            bundle.putBoolean("registerKookboekEditedReceiver", true);
            bundle.putBoolean("registerDeletedReceptReceiver", true);
            bundle.putBoolean("registerBoughtProductReceiver", true);
            bundle.putBoolean("registerBackgroundImagePathUserChangedReceiver", true);
            searchIntent.putExtras(bundle);

            startActivity(searchIntent);
            finish();
        } else {
            showMessage("Toegevoegd!");
        }

        // When the WebView still shows the page that was parsed, it goes back one step in its
        // history.
        WebView webView = findViewById(R.id.wv_recipesites);
        if (this.scrapedUrl != null && this.scrapedUrl.equals(webView.getUrl())) {
            webView.goBack();
        }
    }

    /**
     * openInputFragment adds the fragment without a back-stack entry, so popBackStack alone may
     * find nothing to pop. The loop therefore also removes every attached fragment with that tag
     * that is not already being removed.
     */
    private void closeEditFragment() {
        fadeOutPanel();
        getSupportFragmentManager().popBackStack(EditTextFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment.getTag().equals(EditTextFragment.TAG) && !fragment.isDetached() && !(fragment.isRemoving())) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    /**
     * Visibility becomes GONE only when the fade ends, so the fade stays visible. setListener
     * replaces the listener left on this view's animator by openInputFragment.
     */
    private void fadeOutPanel() {
        final View loadPanel = findViewById(R.id.editPanel);
        loadPanel.animate().alpha(0.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadPanel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Posts every non-null field, not only the one that changed, together with objectID, as
     * request 3. Each field change, whether typed or selected, runs it on a new thread.
     */
    private void saveRecipeEdits() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap data = new HashMap();
                data.put("function", "saveEditsWhenSet");

                if (ReceptensitesActivity.this.ingredients != null) {
                    data.put("ingredienten", ReceptensitesActivity.this.ingredients);
                }
                if (ReceptensitesActivity.this.prepTime != null) {
                    data.put("bereidingstijd", ReceptensitesActivity.this.prepTime);
                }
                if (ReceptensitesActivity.this.title != null) {
                    data.put("naam", ReceptensitesActivity.this.title);
                }
                if (ReceptensitesActivity.this.persons != null) {
                    data.put("aantalPersonen", ReceptensitesActivity.this.persons);
                }
                if (ReceptensitesActivity.this.instructions != null) {
                    data.put("omschrijving", ReceptensitesActivity.this.instructions);
                }

                // objectID is sent even when null; only the recipe fields are skipped when empty.
                data.put("objectID", ReceptensitesActivity.this.objectId);
                RecipeHelper.postWithDefaults(ReceptensitesActivity.this, ReceptensitesActivity.this, data, 3);
            }
        }).start();
    }

    /**
     * Without a server id there is no recipe to attach the photo to, so the call returns silently.
     * The resize writes over the same file it reads, passing 1024 as its size limit.
     */
    private void prepareAndSendPhoto(File photoFile) {
        if (this.objectId == null) {
            return;
        }

        UiHelper.resizeImage(this, photoFile.getAbsolutePath(), photoFile.getAbsolutePath(), 1024,
                (processedPath, success) -> onPhotoPrepared(photoFile, processedPath, success));
    }

    /**
     * On success, the upload runs on its own thread through PhotoSaver. On failure, unless the
     * activity is finishing, a kept parse reply is applied as after a failed download, or else a
     * toast is shown.
     */
    private void onPhotoPrepared(File photoFile, String processedPath, boolean success) {
        // processedPath goes unused: PhotoSaver reads photoFile, which is the same path the resize
        // wrote to.
        if (success) {
            Thread saverThread = new Thread(new PhotoSaver(photoFile));
            saverThread.start();
            return;
        }

        if (isFinishing())
            return;

        if (this.pendingPhotoData != null) {
            applyRecipeData(this.pendingPhotoData);
            return;
        }
        RecipeHelper.showToastShort(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto. Probeer het nog eens.");
    }

    /**
     * Filled fields get the accent colour. Empty or null ones get white. This way the buttons show
     * which fields already have a value.
     */
    private void setLabelColor(int labelResId, String text) {
        boolean hasText = text != null && text.length() > 0;
        int color = hasText ? RecipeHelper.getAccentColor() : Color.WHITE;

        TextView label = findViewById(labelResId);
        label.setTextColor(color);
    }

    /**
     * Skipped once the page's recipe is already added. "Ja" hides the chip and scrapes the URL
     * currently in the WebView, just like the chip does.
     */
    private void showAddRecipeDialog() {
        if (this.objectId != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
        builder.setMessage("Wil je dit recept toevoegen aan je eigen recepten? Het is dan ook mogelijk om de kookstand te gebruiken!");
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ReceptensitesActivity.this.hideUseSiteButton();

                WebView webView = ReceptensitesActivity.this.findViewById(R.id.wv_recipesites);
                String url = webView.getUrl();
                ReceptensitesActivity.this.scrapeUrl(url);
            }
        });
        // "Nee" only dismisses the dialog; the offer comes back after the next finished page plus
        // five minutes.
        builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Swaps the chip for the field buttons and the photo button, recolours the labels and turns on
     * link interception, which onPageStarted and onUrlIntercepted turn off again.
     */
    private void showFieldPanel() {
        findViewById(R.id.pnl_use_site).setVisibility(View.GONE);
        findViewById(R.id.load_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.photo_placeholder_button).setVisibility(View.VISIBLE);
        refreshFieldLabels();
        webClient.interceptLinks = true;
    }

    /**
     * Leaving a page while the field panel shows drops the added recipe from this screen: all
     * fields and the id are cleared, the chip comes back and interception stops. The next page
     * therefore starts as a new recipe. The photo button is hidden on every page start.
     */
    @Override
    public void onPageStarted(String url) {
        if (findViewById(R.id.load_panel).getVisibility() == View.VISIBLE) {
            findViewById(R.id.pnl_use_site).setVisibility(View.VISIBLE);
            findViewById(R.id.load_panel).setVisibility(View.GONE);

            this.objectId = null;
            this.photoUrl = null;
            this.title = null;
            this.instructions = null;
            this.ingredients = null;
            this.persons = null;
            this.prepTime = null;
            updatePhotoPreview();

            this.webClient.interceptLinks = false;
        }

        if (findViewById(R.id.photo_placeholder_button).getVisibility() == View.VISIBLE) {
            findViewById(R.id.photo_placeholder_button).setVisibility(View.GONE);
        }
    }

    /**
     * Short toast centred vertically, used for confirmations.
     */
    private void showMessage(String message) {
        RecipeHelper.showToastWithGravity(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    /**
     * Adds the fragment to editPanel with the given arguments and fades the panel in from alpha 0.
     * The fragment reports back through saveEditText with the same referenceTag, or through
     * onClose.
     */
    private void openInputFragment(String title, String prefillValue, String hintText, int referenceTag,
                                   boolean numericOnly, int maxLength) {
        Fragment fragment = new EditTextFragment();
        Bundle args = new Bundle();
        args.putInt("referenceTag", referenceTag);
        args.putInt("maxLength", maxLength);
        args.putBoolean("isNumber", numericOnly);
        if (prefillValue != null) {
            args.putString("prefill", prefillValue);
        }
        args.putString("headerString", title);
        args.putString("placeholder", hintText);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.editPanel, fragment, EditTextFragment.TAG);
        transaction.commit();

        View panel = findViewById(R.id.editPanel);
        // Alpha is set to 0 before the panel becomes visible, so it does not flash at full opacity
        // before the fade starts.
        panel.setAlpha(0.0F);
        panel.setVisibility(View.VISIBLE);
        panel.animate().alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panel.setAlpha(1.0F);
            }
        });
    }

    /**
     * Tag 3 matches inputMode 3 and saveEditText. A maxLength of 0 is passed to the fragment as
     * is.
     */
    private void showInstructionsInput() {
        openInputFragment("Bereiding", this.instructions,
                "Voer hier de bereiding in. Je kunt deze ook toevoegen door de bereiding te selecteren en op 'bereiding' te drukken.", 3,
                false, 0);
    }

    /**
     * Tag 5 opens numeric-only input with a limit of 255, the same limit handleSelectedText uses
     * for digits taken from a selection.
     */
    private void showPrepTimeInput() {
        openInputFragment("Bereidingstijd", this.prepTime, "Voer hier de bereidingstijd in.", 5,
                true, 255);
    }

    /**
     * Tag 2, free text limited to 9999, the same limit handleSelectedText applies to selected
     * ingredients.
     */
    private void showIngredientsInput() {
        openInputFragment("Ingredi" + '\u00eb' + "nten", this.ingredients,
                "Voer hier de ingredi" + '\u00eb' + "nten in. Je kunt deze ook toevoegen door de ingredi" + '\u00eb'
                        + "nten te selecteren en op 'ingredi" + '\u00eb' + "nten' te drukken.",
                2, false, 9999);
    }

    /**
     * Tag 1, limited to 255 like a selected title.
     */
    private void showTitleInput() {
        openInputFragment("Receptnaam", this.title,
                "Voer hier de receptnaam in. Je kunt deze ook toevoegen door de naam te selecteren en op 'naam' te drukken.", 1,
                false, 255);
    }

    /**
     * Stores the typed text in the field matching the tag and then posts all fields and recolours
     * the labels. Tags other than 1 to 5 are ignored.
     */
    @Override
    public void saveEditText(String text, int referenceTag) {
        if (referenceTag == 1) {
            this.title = text;
            saveRecipeEdits();
            refreshFieldLabels();
        } else if (referenceTag == 2) {
            this.ingredients = text;
            saveRecipeEdits();
            refreshFieldLabels();
        } else if (referenceTag == 3) {
            this.instructions = text;
            saveRecipeEdits();
            refreshFieldLabels();
        } else if (referenceTag == 5) {
            this.prepTime = text;
            saveRecipeEdits();
            refreshFieldLabels();
        } else if (referenceTag == 4) {
            this.persons = text;
            saveRecipeEdits();
            refreshFieldLabels();
        }
    }

    /**
     * Tag 4, numeric-only with a limit of 255.
     */
    private void showPersonsInput() {
        openInputFragment("Aantal personen", this.persons, "Voer hier het aantal personen in.", 4,
                true, 255);
    }

    /**
     * The first replace turns escaped "\n" and "\r\n" sequences into real newlines, and each
     * newline then becomes "<br />". One outer quote is stripped from each end, and whitespace
     * runs collapse. For example, the raw value "Pasta\n  200 g" in quotes becomes Pasta<br /> 200
     * g. An empty selection arrives as a pair of quotes and ends up empty.
     */
    private void handleSelectedText(String rawText) {
        String text = rawText;
        if (text != null) {
            text = text
                    .replaceAll("(\\\\r\\\\n|\\\\n)", "\\\n")
                    .replaceAll("(\r\n)", "<br />").replaceAll("(\n)", "<br />").replaceAll("(\\r\\n|\\n)", "<br />");

            // The length check keeps a lone quote character intact at this step; the trailing
            // check below then removes it.
            if (text.length() > 1 && text.substring(0, 1).equals("\"")) {
                text = text.substring(1);
            }
            if (text.length() > 0 && text.substring(text.length() - 1).equals("\"")) {
                text = text.substring(0, text.length() - 1);
            }

            text = text.replaceAll("\\s+", " ").trim();
        }

        // The selection is cleared before any branch runs, so it is gone even when the text is
        // rejected.
        clearTextSelection();

        // Title: more than 255 characters, with "<br />" markup counted, is refused. Non-empty
        // text replaces the title, and empty text opens manual input.
        if (this.inputMode == 1) {
            if (text != null && text.length() > 255) {
                String message = "Selecteer een kortere titel";
                RecipeHelper.showMessage(this, message);
            } else if (text != null && text.length() > 0) {
                this.title = text;
                saveRecipeEdits();
                refreshFieldLabels();
                showMessage("Receptnaam toegevoegd");
            } else {
                showTitleInput();
            }
        } else if (this.inputMode == 2) {
            // Ingredients: text is appended after a blank line rather than replacing earlier
            // selections, so several blocks can be gathered.
            if (text != null && text.length() > 9999) {
                String message = "Selecteer een kortere tekst";
                RecipeHelper.showMessage(this, message);
            } else if (text != null && text.length() > 0) {
                if (this.ingredients != null) {
                    this.ingredients = (this.ingredients + "\n\n" + text);
                } else {
                    this.ingredients = text;
                }

                saveRecipeEdits();
                refreshFieldLabels();
                showMessage("Ingredi" + '\u00eb' + "nten toegevoegd");
            } else {
                showIngredientsInput();
            }
        } else if (this.inputMode == 3) {
            // Instructions have no length check here and are appended the same way as ingredients.
            if (text != null && text.length() > 0) {
                if (this.instructions != null) {
                    this.instructions = (this.instructions + "\n\n" + text);
                } else {
                    this.instructions = text;
                }

                saveRecipeEdits();
                refreshFieldLabels();
                showMessage("Bereiding toegevoegd");
            } else {
                showInstructionsInput();
            }
        } else if (this.inputMode == 5) {
            if (text != null && text.length() > 0) {
                // Removes every run of non-digits, so separate numbers are joined together rather
                // than the first one being kept.
                String justNumbers = text.replaceAll("\\D+", "");
                if (justNumbers.length() > 0) {

                    if (justNumbers.length() > 255) {
                        String message = "Selecteer een kortere tekst";
                        RecipeHelper.showMessage(this, message);
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
                        builder.setTitle("Bereidingstijd");

                        String message = "De bereidingstijd op basis van de selectie is " + justNumbers + " minuten.";
                        builder.setMessage(message).setPositiveButton("Selectie toewijzen",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ReceptensitesActivity.this.prepTime = justNumbers;
                                        ReceptensitesActivity.this.saveRecipeEdits();
                                        ReceptensitesActivity.this.refreshFieldLabels();
                                    }
                                }).setNeutralButton("Zelf invoeren",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ReceptensitesActivity.this.showPrepTimeInput();
                                    }
                                });
                        builder.setNegativeButton("Annuleren", null);
                        builder.create().show();
                    }

                } else {
                    // The selection had text but no digit, so the user can only type a value or
                    // cancel.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
                    builder.setTitle("Bereidingstijd");

                    builder.setMessage("De selectie bevat geen getal.").setNeutralButton("Zelf invoeren",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ReceptensitesActivity.this.showPrepTimeInput();
                                }
                            });
                    builder.setNegativeButton("Annuleren", null);
                    builder.create().show();
                }
            } else {
                showPrepTimeInput();
            }
        } else if (this.inputMode == 4) {
            if (text != null && text.length() > 0) {
                String justNumbers = text.replaceAll("\\D+", "");
                if (justNumbers.length() > 0) {

                    if (justNumbers.length() > 255) {
                        String message = "Selecteer een kortere tekst";
                        RecipeHelper.showMessage(this, message);
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
                        builder.setTitle("Aantal personen");

                        String message = "Het aantal personen op basis van de selectie is " + justNumbers + ".";
                        builder.setMessage(message).setPositiveButton("Selectie toewijzen",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ReceptensitesActivity.this.persons = justNumbers;
                                        ReceptensitesActivity.this.saveRecipeEdits();
                                        ReceptensitesActivity.this.refreshFieldLabels();
                                    }
                                }).setNeutralButton("Zelf invoeren",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ReceptensitesActivity.this.showPersonsInput();
                                    }
                                });
                        builder.setNegativeButton("Annuleren", null);
                        builder.create().show();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
                    builder.setTitle("Aantal personen");

                    builder.setMessage("De selectie bevat geen getal.").setNeutralButton("Zelf invoeren",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ReceptensitesActivity.this.showPersonsInput();
                                }
                            });
                    builder.setNegativeButton("Annuleren", null);
                    builder.create().show();
                }
            } else {
                showPersonsInput();
            }
        }
    }

    /**
     * Closes the edit fragment and hides the keyboard. getCurrentFocus returns null when no view
     * has focus, which this catch absorbs.
     */
    @Override
    public void onClose() {
        closeEditFragment();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes every click. The menu button finishes with a result; the title opens MenuActivity.
     * The view with id 349034 and tag "btn_use_this_site" is the chip made in onCreate. Field
     * buttons set inputMode and then read the selection, and the finish button leaves editing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == UiHelper.menuButtonId) {
            finishWithResult();
        } else if (view.getId() == UiHelper.titleViewId) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else if (view.getId() == 349034) {
            if (((String) view.getTag()).equals("btn_use_this_site")) {
                hideUseSiteButton();

                WebView webView = findViewById(R.id.wv_recipesites);
                // While a page is still loading, the scrape waits for onPageFinished, so the HTML
                // sent comes from the loaded page.
                if (this.webClient.loading) {
                    this.pendingUseSite = true;
                } else {
                    scrapeUrl(webView.getUrl());
                }
            }

        } else if (view.getId() == R.id.btn_title) {
            this.inputMode = 1;
            requestSelectedText();
        } else if (view.getId() == R.id.btn_ingredients) {
            this.inputMode = 2;
            requestSelectedText();
        } else if (view.getId() == R.id.btn_instructions) {
            this.inputMode = 3;
            requestSelectedText();
        } else if (view.getId() == R.id.btn_prep_time) {
            this.inputMode = 5;
            requestSelectedText();
        } else if (view.getId() == R.id.btn_persons) {
            this.inputMode = 4;
            requestSelectedText();
        } else if (view.getId() == R.id.photo_placeholder_button) {
            String hintText = "Wil je een ";
            // The hint says "een andere foto" once a photo exists and "een foto" otherwise.
            if (this.photoUrl == null) {
                hintText = hintText + "";
            } else {
                hintText = hintText + "andere ";
            }
            hintText = hintText + "foto toevoegen? Houd je vinger ingedrukt op een foto.";

            RecipeHelper.showMessage(this, hintText);
        } else if (view.getId() == R.id.button_ingredients_action) {
            // The toast only appears while the field panel was active, since only showFieldPanel
            // turns interception on.
            if (this.webClient.interceptLinks) {
                showMessage("Recept opgeslagen!");
            }

            if (this.fromLoadObject) {
                Intent receptKookboekIntent = new Intent("added_new_recept");
                LocalBroadcastManager.getInstance(this).sendBroadcast(receptKookboekIntent);

                Intent searchIntent = new Intent(this, SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("registerAddedNewReceptReceiver", true);
                bundle.putBoolean("registerKookboekEditedReceiver", true);
                bundle.putBoolean("registerDeletedReceptReceiver", true);
                bundle.putBoolean("registerBoughtProductReceiver", true);
                bundle.putBoolean("registerBackgroundImagePathUserChangedReceiver", true);
                searchIntent.putExtras(bundle);

                startActivity(searchIntent);
                finish();
            } else {
                // Interception is switched off first, so the back navigation in handleBack is not
                // caught as a link.
                this.webClient.interceptLinks = false;

                handleBack();
            }
        }
    }

    /**
     * Reads the launch options from the intent extras, which must be present. It builds a toolbar
     * with a single chip, prepares cookies and WebView settings, wires the client and long-press
     * handler, and then loads the start page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setupStatusBar(this);
        super.onCreate(savedInstanceState);
        RecipeHelper.lockPortrait(this);
        setContentView(R.layout.activity_recipe_sites);

        // Pads the chip for the status bar and cutouts; the toolbar below consumes navigation bar
        // insets and adds bottom padding for the keyboard, so it rises with the IME.
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.btn_use_this_site));
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.field_buttons_bar));
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.search_menu_button_container));
        Insetter.builder()
                .consume(WindowInsetsCompat.Type.navigationBars())
                .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.toolbar));

        boolean addBackBtn = getIntent().getExtras().getBoolean("addBackBtn");
        boolean showHomeBtn = getIntent().getExtras().getBoolean("addHomeBtn");
        this.fromKookboek = getIntent().getExtras().getBoolean("fromKookboek");
        this.fromLoadObject = getIntent().getExtras().getBoolean("fromLoadObject");
        String currentWebsite = getIntent().getExtras().getString("currentWebsite");

        // A missing or empty "currentWebsite" falls back to the "contentsFromReceptenSites" entry
        // of the app's config map.
        if (currentWebsite == null || currentWebsite.equals(""))
            currentWebsite = ((App) getApplication()).getConfigUrlMap().optString("contentsFromReceptenSites");

        findViewById(R.id.btn_title).setOnClickListener(this);
        findViewById(R.id.btn_ingredients).setOnClickListener(this);
        findViewById(R.id.btn_instructions).setOnClickListener(this);
        findViewById(R.id.btn_prep_time).setOnClickListener(this);
        findViewById(R.id.btn_persons).setOnClickListener(this);
        findViewById(R.id.photo_placeholder_button).setOnClickListener(this);
        findViewById(R.id.button_ingredients_action).setOnClickListener(this);

        UiHelper.setupToolbar(this, this, showHomeBtn, addBackBtn, false,
                "");

        // Both chip rows are cleared, so the use-site chip added below is their only child, which
        // hideUseSiteButton and showUseSiteButton then search for.
        LinearLayout navContainer = findViewById(R.id.layout_category_chips);
        navContainer.removeAllViews();
        LinearLayout scrollChips = findViewById(R.id.layout_category_chips_inner);
        scrollChips.removeAllViews();
        findViewById(R.id.search_menu_button_container).setVisibility(View.GONE);
        findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#1a1a1a"));

        UiHelper.addCategoryChip(this, this, "btn_use_this_site", "Dit recept toevoegen aan mijn recepten",
                scrollChips);


        WebView webView = findViewById(R.id.wv_recipesites);

        // Session cookies are removed, and then preset consent cookies are stored for several
        // recipe sites, each with Max-Age 3600, which is one hour. The final sync writes them
        // before the first load.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();

        cookieManager.setCookie("http://smulweb.nl",
                "cookieOptin=true; domain=.smulweb.nl; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.ah.nl",
                "cookie-informed=informed; domain=www.ah.nl; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.ah.nl",
                "takeover_iphonetakeover=true; domain=www.ah.nl; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.boodschappen.nl",
                "jsCookiewarning29Check=null; domain=www.boodschappen.nl; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.een.be",
                "cookie_accepted=true; domain=www.een.be; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.jumbosupermarkten.nl",
                "CookiePermissions=[\"a2e4d01b-5663-4314-a9e4-c267e317aaea\",\"e10342f9-2e54-4476-872b-46359999be5c\"]; domain=www.jumbosupermarkten.nl; Max-Age=3600; path=/; version=0");
        cookieManager.setCookie("http://www.libelle-lekker.be",
                "hide_cookie_legal_info=1; domain=.libelle-lekker.be; Max-Age=3600; path=/; version=0");
        CookieSyncManager.getInstance().sync();


        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);


        // The client reports page events back to this activity and drives the loading progress
        // bar.
        webClient = new RecipeWebViewClient(this, this);
        ProgressBar bar = findViewById(R.id.pb_recipesites_loading);
        this.webClient.setProgressBar(bar);



        webView.getSettings().setJavaScriptEnabled(true);
        // The name "HTMLOUT" must match the window.HTMLOUT call injected by scrapePage.
        webView.addJavascriptInterface(this, "HTMLOUT");
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");

        webView.setWebViewClient(this.webClient);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);


        // Only acts once the recipe has an id. getExtra gives the URL of the pressed image. Any
        // URL containing ".jpg" or ".jpeg" in lower case, such as "photo.JPG?w=600", is downloaded
        // and uploaded; other image types get a message. Returning false leaves the WebView's own
        // long-press handling in place.
        View.OnLongClickListener clickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                WebView webView = (WebView) view;
                WebView.HitTestResult result = webView.getHitTestResult();
                String imageUrl = result.getExtra();

                if (ReceptensitesActivity.this.objectId != null && imageUrl != null) {
                    String lowerUrl = imageUrl.toLowerCase();

                    if (lowerUrl.contains(".jpg") || lowerUrl.contains(".jpeg")) {
                        ReceptensitesActivity.this.photoUrl = imageUrl;
                        ReceptensitesActivity.this.updatePhotoPreview();
                        ReceptensitesActivity.this.showMessage("Foto wordt toegevoegd..");


                        // pendingPhotoData is null on this path, so the upload reply (request 2)
                        // shows "Foto toegevoegd!" instead of applying recipe data.
                        ReceptensitesActivity.this.downloadPhoto(ReceptensitesActivity.this.photoUrl, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                showPhotoSaveError();
                            }

                            void showPhotoSaveError() {
                                RecipeHelper.showMessage(ReceptensitesActivity.this,
                                        "Er is een fout opgetreden bij het opslaan van de foto. Probeer het nog eens.");
                                // The preview already showed the long-pressed image.
                                ReceptensitesActivity.this.photoUrl = null;
                                ReceptensitesActivity.this.updatePhotoPreview();
                            }
                        });
                    } else if (lowerUrl.contains(".gif") || lowerUrl.contains(".bmp") || lowerUrl.contains(".png")) {
                        RecipeHelper.showMessage(ReceptensitesActivity.this,
                                "Helaas, alleen JPEG foto's worden ondersteund!");
                    } else {
                        RecipeHelper.showMessage(ReceptensitesActivity.this,
                                "Helaas kunnen we deze afbeelding niet toevoegen!");
                    }
                }
                return false;
            }
        };
        webView.setOnLongClickListener(clickListener);

        // The page loads the resolved URL, but homeUrl receives the raw extra, which is not
        // replaced by the config fallback.
        webView.loadUrl(currentWebsite);
        this.webClient.openExternally = getIntent().getExtras().getBoolean("openBrowserOnClick");
        this.webClient.homeUrl = getIntent().getExtras().getString("currentWebsite");
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setUseWideViewPort(true);
    }

    /**
     * Walks back through the WebView history first and leaves the screen only when there is no
     * history left.
     */
    private void handleBack() {
        WebView webView = findViewById(R.id.wv_recipesites);
        if (webView.canGoBack()) {
            webView.goBack();
        } else
            finishWithResult();
    }

    // Called by the page through the "HTMLOUT" JavaScript interface
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void processHTML(String html) {
        // Only accept the HTML that scrapePage asked for
        if (!this.awaitingHtml.getAndSet(false)) {
            return;
        }

        if (html != null) {
            requestParsing(html, this.scrapedUrl, this.ignoreDuplicate);
        } else {
            RecipeHelper.showMessage(this,
                    "We kunnen niet alle gegevens voor je ophalen. Selecteer de teksten en wijs ze toe via de knoppen onderin.");
            showFieldPanel();
        }
    }

    /**
     * Sends the whole page HTML and its URL on a new thread as request 1, with 30000 as the last
     * argument to sendRequest. The reply arrives in onResponse.
     */
    private void requestParsing(String contents, String site, boolean ignoreDup) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap data = new HashMap();
                data.put("function", "parseContentsFromSite");
                data.put("contents", contents);
                data.put("ignoreDuplicate", ignoreDup ? "1" : "0");
                data.put("site", site);
                RecipeHelper.sendRequest(ReceptensitesActivity.this, ReceptensitesActivity.this,
                        ReceptensitesActivity.this, data, 1, 30000);
            }
        }).start();
    }

    /**
     * INVISIBLE rather than GONE keeps the chip's space, so the toolbar layout does not shift
     * while the progress indicator shows. The loop stops at the first child with the chip's id and
     * tag.
     */
    public void hideUseSiteButton() {
        LinearLayout navContainer = findViewById(R.id.layout_category_chips_inner);
        for (int i = 0; i < navContainer.getChildCount(); i++) {
            View child = navContainer.getChildAt(i);
            if (child.getId() == 349034 &&
                    ((String) child.getTag()).equals("btn_use_this_site")) {
                child.setVisibility(View.INVISIBLE);
                break;
            }
        }

        findViewById(R.id.toolbar_progress).setVisibility(View.VISIBLE);
    }

    /**
     * Undoes hideUseSiteButton after any parse reply or photo outcome ends the wait.
     */
    public void showUseSiteButton() {
        LinearLayout navContainer = findViewById(R.id.layout_category_chips_inner);
        for (int i = 0; i < navContainer.getChildCount(); i++) {
            View child = navContainer.getChildAt(i);
            if (child.getId() == 349034 &&
                    ((String) child.getTag()).equals("btn_use_this_site")) {
                child.setVisibility(View.VISIBLE);
                break;
            }
        }

        findViewById(R.id.toolbar_progress).setVisibility(View.GONE);
    }

    /**
     * A deferred use-site tap is carried out here with the finished URL. The idle timer restarts
     * on every finished page while the activity is resumed, so the five minutes count from the
     * last page load.
     */
    @Override
    public void onPageFinished(String url) {
        if (this.pendingUseSite) {
            this.pendingUseSite = false;
            if (!isFinishing()) {
                scrapeUrl(url);
            }
        }

        if (this.resumed) {
            if (this.idleTimer != null) {
                this.idleTimer.cancel();
                this.idleTimer = null;
            }

            // Offer to add the recipe after five minutes on the same page
            this.idleTimer = new Timer();
            // TimerTask runs on the timer's own thread, so the dialog is posted to the UI thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ReceptensitesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReceptensitesActivity.this.showAddRecipeDialog();
                        }
                    });
                }
            };
            // 300000 ms is 5 × 60 × 1000.
            this.idleTimer.schedule(task, 300000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer = null;
        }
    }

    /**
     * Cancelling here keeps the dialog from appearing while the screen is hidden. onResume does
     * not restart the timer; the next finished page does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;

        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    /**
     * Called by the client for link taps while interceptLinks is on. Confirming turns interception
     * off before loading, so this load is not caught again, and onPageStarted then clears the
     * recipe.
     */
    @Override
    public void onUrlIntercepted(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
        builder.setMessage("Link openen en stoppen met recept bewerken?").setPositiveButton("Link openen",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ReceptensitesActivity.this.webClient.interceptLinks = false;
                        WebView webView = ReceptensitesActivity.this.findViewById(R.id.wv_recipesites);
                        webView.loadUrl(url);
                    }
                });
        builder.setNegativeButton("Annuleren", null);
        builder.create().show();
    }

    /**
     * Runs on its own thread from onPhotoPrepared. It sends the resized file as base64 along with
     * the current objectId, and the reply arrives as request 2.
     */
    class PhotoSaver implements Runnable {
        final File file;

        PhotoSaver(File file) {
            super();
            this.file = file;
        }


        @Override
        public void run() {
            String base64Data = RecipeHelper.encodeFileToBase64(this.file);
            HashMap photoPutData = new HashMap();
            photoPutData.put("function", "savePhoto");
            photoPutData.put("imgData", base64Data);
            photoPutData.put("objectID", ReceptensitesActivity.this.objectId);

            RecipeHelper.postWithDefaults(ReceptensitesActivity.this, ReceptensitesActivity.this, photoPutData, 2);
        }
    }

}
