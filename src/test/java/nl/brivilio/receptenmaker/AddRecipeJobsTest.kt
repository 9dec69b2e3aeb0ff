/*
 * Robolectric tests drive MenuActivity's add-recipe overlay, with a Compose test rule finding its
 * nodes and a local test server answering its requests. setUp starts the server for each test.
 * openOverlay launches the menu through startMenu, which gets the controllers list, then clicks
 * the menu entry that shows addRecipeScreen. Tests click items by their visible text and check the
 * intents the menu starts or the dialogs it shows. The scanner tests reach into the composition to
 * hand a decoded barcode to the analyzer, and the photo test sends a drawn page through the
 * capture callback. tearDown closes the activities before it stops the server.
 */
package nl.brivilio.receptenmaker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.recipes.view.PhotoCaptureCallback
import app.recipes.view.QrCodeAnalyzer
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.io.File
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import recipe.photo.RecipePhotoViewModel
import recipe.state.UiState
import stubserver.StandInServer

/** The add-recipe overlay: its items, paste URL, the subscriber gate and the photo scanner's way to the server. */
@RunWith(RobolectricTestRunner::class)
class AddRecipeJobsTest {
    /**
     * The rule launches no activity itself; it finds the Compose content of the activities the
     * tests start.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StandInServer
    /**
     * Filled by startMenu; tearDown closes each one, and the subscriber test pauses and resumes
     * the last one.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() {
        controllers.forEach { it.close() }
        // Runs the main-thread work queued while the activities close, before the server goes
        // away.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    @Test
    fun theOverlayOpensFromTheMenuAndItsItemsOpenTheirScreens() {
        val menu = openOverlay()
        for (item in listOf("Zelf invoeren", "Recept inscannen", "Receptensites", "Googelen", "QR-code scanner", "URL plakken", "Via browser", "Ik weet het niet..")) {
            compose.onNodeWithText(item).assertExists()
        }
        click("Receptensites")
        assertEquals(ReceptensitesActivity::class.java.name, started(menu)!!.component!!.className)
        click("Googelen")
        assertEquals("https://google.com", started(menu)!!.getStringExtra("currentWebsite"))
        click("Ik weet het niet..")
        assertEquals(InspiratieActivity::class.java.name, started(menu)!!.component!!.className)
        click("Via browser")
        compose.onNodeWithText("Selecteer Receptenmaker uit de lijst met deelopties.", substring = true).assertExists()

        click("Zelf invoeren")
        // This item first creates a recipe on the server, so the activity starts only after a
        // round trip; the wait allows up to 10 seconds.
        TestSupport.idleMainUntil({ shadowOf(menu).peekNextStartedActivity() != null }, 10000)
        assertEquals(server.recipes("3").last().getString("objectID"), started(menu)!!.getStringExtra("objectID"))

        // Back closes the overlay, not the menu activity.
        menu.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.addRecipeScreen).visibility)
    }

    @Test
    fun pasteUrlOpensOnlyAValidUrl() {
        val menu = openOverlay()
        click("URL plakken")
        // With an empty field nothing is started and no dialog with OK appears.
        click("Opzoeken")
        assertNull(started(menu))
        compose.onNodeWithText("OK").assertDoesNotExist()

        // Text that is not a URL gets a dialog naming the text, and nothing opens.
        compose.onNode(hasSetTextAction()).performTextInput("recept van oma")
        click("Opzoeken")
        compose.onNodeWithText("recept van oma is geen geldige URL.").assertExists()
        compose.onNodeWithText("OK").performClick()
        assertNull(started(menu))

        // Replaces the rejected text; performTextInput would append to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("https://www.example.org/recept")
        click("Opzoeken")
        val site = started(menu)!!
        assertEquals(ReceptensitesActivity::class.java.name, site.component!!.className)
        assertEquals("https://www.example.org/recept", site.getStringExtra("currentWebsite"))
    }

    @Test
    fun thePhotoScannerIsForSubscribersOnly() {
        val menu = openOverlay()
        // The subscriber gate reads the configuration, so the click waits until it has loaded.
        TestSupport.idleMainUntil({ RecipeHelper.getConfiguration2(ctx) != null }, 10000)
        click("Recept inscannen")
        awaitDialog("Deze functionaliteit kun je alleen gebruiken als je een abonnement op Receptenmaker afneemt!", prefix = true).dismiss()
        // The absence of the permission text shows that the scanner itself did not open.
        compose.onNodeWithText("Camera toestemming is vereist om recepten te kunnen scannen.").assertDoesNotExist()

        server.setPaid("3", true)
        // Pausing and resuming the menu is what lets the configuration load again, with
        // subscriptionActive now at "1".
        controllers.last().pause().resume()
        TestSupport.idleMainUntil({ RecipeHelper.getConfiguration2(ctx)!!.optString("subscriptionActive") == "1" }, 10000)
        click("Recept inscannen")
        // No camera permission is granted in this test, so the open scanner shows its permission
        // text.
        compose.onNodeWithText("Camera toestemming is vereist om recepten te kunnen scannen.").assertExists()
    }

    /** The camera and ML Kit's decoder are a device: the scanner's own analyzer is handed the decoded QR code. */
    @Test
    fun theQrScannerOpensAndAScannedRecipePageOpensTheSites() {
        // Granted so the scanner opens its camera view instead of the permission text.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        // Compose's layout-inspector hook collects the overlay's compositions, where the scanner keeps its analyzer
        val compositions = HashSet<CompositionData>()
        // The tag is set before the overlay composes, so Compose records every composition into
        // this set from the start.
        val menu = openOverlay { it.findViewById<View>(R.id.addRecipeScreen).setTag(androidx.compose.ui.R.id.inspection_slot_table_set, compositions) }
        click("QR-code scanner")
        // A text that is no URL ends in an error dialog, and nothing is started.
        scan(compositions, "Boodschappen: prei en kaas")
        compose.onNodeWithText("De QR code verwijst niet naar een website en kun je dus niet gebruiken.").assertExists()
        compose.onNodeWithText("OK").performClick()
        assertNull(started(menu))

        click("QR-code scanner")
        // A page on the test server, so the URL is valid and reachable.
        scan(compositions, server.baseUrl() + "sites/appeltaart.html")
        val site = started(menu)!!
        assertEquals(ReceptensitesActivity::class.java.name, site.component!!.className)
        assertEquals(server.baseUrl() + "sites/appeltaart.html", site.getStringExtra("currentWebsite"))
    }

    /** The camera hands over the captured file; from there the view model sends it to the server, which reads the recipe in it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCapturedPhotoOfARecipeBecomesTheUsersRecipe() {
        // signIn comes first so the upload goes to a user account.
        signIn()
        val added = BroadcastCount("added_new_recept")
        val photos = RecipePhotoViewModel()
        capture(photos, "Appelmoes", "", "Ingrediënten", "1 kg appels", "50 g suiker", "", "Bereiding", "Schil de appels.", "Kook ze zacht met de suiker.")
        assertTrue(photos.photoState.value is UiState.SuccessState)
        // The new recipe is announced by exactly one broadcast; the wait allows up to 5 seconds.
        TestSupport.idleMainUntil({ added.count == 1 }, 5000)
        val recipe = server.recipes("3").last()
        assertEquals("Appelmoes", recipe.getString("naam"))
        // Each line under a heading becomes one line of the field, joined by newlines.
        assertEquals("1 kg appels\n50 g suiker", recipe.getString("ingredienten"))
        assertEquals("Schil de appels.\nKook ze zacht met de suiker.", recipe.getString("omschrijving"))
        val storageId = recipe.getJSONArray("images").getJSONObject(0).getString("storageID")
        // The photo is stored on the server and also cached on the device under the same
        // storageID.
        assertTrue(server.photo(storageId)!!.isNotEmpty())
        assertTrue(RecipeHelper.getCachedImagePath(ctx, storageId, false) != null)

        // A blank page holds no recipe, so the state turns into the error and the user's recipe
        // count stays at 3.
        capture(photos)
        assertEquals("Er is geen recept herkend in de foto. Probeer het nog eens.", (photos.photoState.value as UiState.ErrorState).message)
        assertEquals(3, server.recipes("3").size)
    }

    /**
     * beforeOpening runs before the click, so hooks such as the inspection tag are in place when
     * the overlay first composes.
     */
    private fun openOverlay(beforeOpening: (MenuActivity) -> Unit = {}): MenuActivity {
        val menu = startMenu(controllers, null)
        started(menu)
        beforeOpening(menu)
        // The entry at index 1 of the scroll view opens the overlay, so a change in the menu's
        // order breaks every test here.
        menu.findViewById<ViewGroup>(R.id.scrollViewMenu).getChildAt(1).performClick()
        compose.waitForIdle()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.addRecipeScreen).visibility)
        return menu
    }

    /** Clicks an overlay item as the user does, scrolled into the window first. */
    private fun click(text: String) {
        // onNodeWithText fails when the text matches no node or more than one.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * ML Kit's answer for a QR code holding this text, handed to the open scanner's analyzer. First the
     * scanner reports that it has no camera here, and the report is closed; the scanner stays open.
     */
    private fun scan(compositions: Set<CompositionData>, text: String) {
        // The scanner finds no camera under Robolectric, so its error dialog must appear and be
        // closed before the analyzer is used.
        TestSupport.idleMainUntil({ compose.onAllNodesWithText("No available camera", substring = true).fetchSemanticsNodes().isNotEmpty() }, 10000)
        compose.onNodeWithText("OK").performClick()
        // Collects the remembered slot data of each group and, recursively, of all its child
        // groups.
        fun remembered(groups: Iterable<CompositionGroup>): List<Any?> = groups.flatMap { it.data + remembered(it.compositionGroups) }
        // single fails unless exactly one distinct analyzer is found across the recorded
        // compositions.
        val analyzer = compositions.flatMap { remembered(it.compositionGroups) }.filterIsInstance<QrCodeAnalyzer>().distinct().single()
        // The proxy answers only getRawValue, with the given text; every other method returns
        // null.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
            if (method.name == "getRawValue") text else null
        } as BarcodeSource
        // Called directly on the test thread; waitForIdle then lets the overlay react to the
        // result.
        analyzer.onBarcodes(listOf(Barcode(source)))
        compose.waitForIdle()
    }

    /** A photo of a page with these lines of print, handed over as the camera's capture callback does. */
    private fun capture(photos: RecipePhotoViewModel, vararg lines: String) {
        // Lines are drawn at x 80 and y 120 plus 70 per line, so the tenth line sits at y 750 on
        // the 1000-pixel page.
        val page = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(page)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 44f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 80f, 120f + i * 70f, paint) }
        // nanoTime keeps each capture's file name distinct.
        val file = File(ctx.cacheDir, "captured_image_${System.nanoTime()}.jpg")
        file.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The results carry a null Uri; the captured image is the file handed to the constructor.
        PhotoCaptureCallback(photos, ctx, file) {}.onImageSaved(ImageCapture.OutputFileResults(null))
        // The server reads the text from the photo, so the wait allows up to 60 seconds.
        TestSupport.idleMainUntil({ photos.photoState.value !is UiState.LoadingState }, 60000)
    }
}
