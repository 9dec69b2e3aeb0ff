/*
 * Gathers UI helpers that build a retry panel, category chips and the toolbar header inside
 * existing layouts, scale numeric text by a factor of 2.5, shuffle JSON arrays and show or hide
 * the soft keyboard. The image helpers decode files through the shared Coil loader on a one-off
 * background executor, re-encode them as JPEG and report to a ResultListener on the main looper.
 * setupToolbar clears its header before adding views, so calling it again replaces the old title
 * and icon, and titleViewId and menuButtonId let callers find those views. Showing the keyboard is
 * delayed by a Timer and then moved to the UI thread through ShowKeyboardRunnable.
 */
package nl.brivilio.receptenmaker

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.executeBlocking
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import coil3.size.Precision
import coil3.size.Scale
import com.joanzapata.iconify.Iconify
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException

/**
 * UI utilities: toolbar setup, keyboard handling, image loading and value scaling.
 */
object UiHelper {
    private var requestCode = 401

    /**
     * Assigned to the title view that setupToolbar adds, so callers can look it up or recognise it
     * in the shared click listener.
     */
    @JvmField
    var titleViewId: Int = 230923
    /**
     * Assigned to the menu or back icon that setupToolbar adds when withLogo is true.
     */
    @JvmField
    var menuButtonId: Int = 230924
    @JvmField
    var photoViewId: Int = 400
    private var thumbnailSize: Int = 70
    private var maxCount: Int = 303
    @JvmField
    val defaultSize: Int = 8

    @JvmStatic
    fun addErrorView(
        activity: Activity?,
        errorText: String?,
        inLinearLayout: LinearLayout,
        onClickListener: View.OnClickListener
    ) {
        // A white panel holding the message and a fixed retry label; the whole panel is the click
        // target, not only the label.
        val emptyView = LinearLayout(activity)
        emptyView.orientation = LinearLayout.VERTICAL
        emptyView.setBackgroundColor(Color.WHITE)

        // The panel removes itself before the caller's listener runs, so a retry that fails again
        // can add a fresh panel instead of leaving the old one in place.
        emptyView.setOnClickListener {
            inLinearLayout.removeView(emptyView)
            onClickListener.onClick(it)
        }

        val emptyViewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        emptyViewLayoutParams.topMargin = RecipeHelper.pxFromDp(activity, 10)
        emptyViewLayoutParams.bottomMargin = RecipeHelper.pxFromDp(activity, 10)
        emptyViewLayoutParams.gravity = Gravity.CENTER

        inLinearLayout.addView(emptyView, emptyViewLayoutParams)

        val emptyTextView = TextView(activity)
        emptyTextView.text = errorText
        emptyTextView.setTextColor(RecipeHelper.getBlackColor())
        RecipeHelper.setTextSizeAndFont(activity, emptyTextView, 14f, false)
        val emptyTextLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        emptyTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        emptyTextLayoutParams.topMargin = RecipeHelper.pxFromDp(activity, 10)
        emptyTextLayoutParams.bottomMargin = RecipeHelper.pxFromDp(activity, 10)
        emptyView.addView(emptyTextView, emptyTextLayoutParams)

        val emptyErrorTextView = TextView(activity)
        emptyErrorTextView.text = "probeer opnieuw"
        emptyErrorTextView.setTextColor(RecipeHelper.getBlackColor())
        emptyErrorTextView.minHeight = RecipeHelper.pxFromDp(activity, 40)
        emptyErrorTextView.setBackgroundColor(Color.parseColor("#EEEEEE"))
        emptyErrorTextView.setPadding(
            RecipeHelper.pxFromDp(activity, 40),
            RecipeHelper.pxFromDp(activity, 10),
            RecipeHelper.pxFromDp(activity, 40), RecipeHelper.pxFromDp(activity, 10)
        )
        emptyErrorTextView.gravity = Gravity.CENTER
        RecipeHelper.setTextSizeAndFont(activity, emptyErrorTextView, 14f, false)
        val emptyErrorTextLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        emptyErrorTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        emptyErrorTextLayoutParams.topMargin = RecipeHelper.pxFromDp(activity, 15)
        emptyErrorTextLayoutParams.bottomMargin = RecipeHelper.pxFromDp(activity, 10)
        emptyView.addView(emptyErrorTextView, emptyErrorTextLayoutParams)
    }

    @JvmStatic
    fun addCategoryChip(
        activity: Activity,
        clickListener: View.OnClickListener?,
        tag: String?,
        catText: String?,
        linearLayout: LinearLayout
    ): CustomTextView {
        val catTextView = CustomTextView(activity)

        // Horizontal padding is 10 dp on phones and 15 dp on tablet layouts; vertical padding
        // stays 15 dp on both.
        val hPadding = if (!RecipeHelper.hasTabletLayout(activity)) 10 else 15

        catTextView.text = catText
        catTextView.setPadding(
            RecipeHelper.pxFromDp(activity, hPadding),
            RecipeHelper.pxFromDp(activity, 15),
            RecipeHelper.pxFromDp(activity, hPadding),
            RecipeHelper.pxFromDp(activity, 15)
        )
        // The tag carries the caller's per-chip value, while the id below is the same fixed number
        // for every chip.
        catTextView.tag = tag
        catTextView.id = 349034
        catTextView.setOnClickListener(clickListener)
        RecipeHelper.setTextSizeAndFont(activity, catTextView, 16f, false)

        catTextView.underlineAll = true
        catTextView.applyFormatting()
        
        catTextView.minimumWidth = RecipeHelper.pxFromDp(activity, 40)
        catTextView.setTextColor(Color.WHITE)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.RIGHT
        linearLayout.addView(catTextView, layoutParams)
        return catTextView
    }

    @JvmStatic
    fun scaleDown(input: String?): String {
        // Null or empty input gives an empty string instead of throwing.
        if (input == null || input.isEmpty()) return ""
        // Accepts a comma as the decimal separator, so "12,5" is parsed as 12.5 and gives 5.0
        // after dividing by 2.5.
        val value = input.replace(",", ".")

        try {
            val factor = 2.5f
            val scaledResult = value.toDouble() / factor
            // The output uses the device locale's separators and grouping, with one or two
            // fraction digits, e.g. "1,1" becomes 0.44 and "10" becomes 4.0 (shown as "4.0" or
            // "4,0" depending on the locale).
            val nf = NumberFormat.getNumberInstance()
            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 1
            return nf.format(scaledResult)
        } catch (e: NumberFormatException) {
            return ""
        }
    }

    @JvmStatic
    fun scaleUp(input: String?): String {
        if (input == null || input.isEmpty()) return ""
        val value = input.replace(",", ".")

        try {
            val factor = 2.5f
            // Inverse of scaleDown: "2" gives 5.0, and "1,1" gives 2.75, printed with at most two
            // fraction digits.
            val scaledResult = value.toDouble() * factor
            val nf = NumberFormat.getNumberInstance()
            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 1
            return nf.format(scaledResult)
        } catch (e: NumberFormatException) {
            return ""
        }
    }

    @JvmStatic
    fun randomizeJsonArray(input: JSONArray): JSONArray {
        val rnd = Random()
        // For a length of 3, i=2 swaps with a random index in 0..2 and i=1 with one in 0..1; i=0
        // always swaps with itself.
        for (i in input.length() - 1 downTo 0) {
            val j = rnd.nextInt(i + 1)

            try {
                val `object` = input[j]
                input.put(j, input.get(i))
                input.put(i, `object`) // swap with a random element at a smaller or equal index
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return input
    }

    @JvmStatic
    fun setupStatusBar(activity: ComponentActivity) {
        // Both system bars are drawn edge to edge: transparent in light mode and with a black
        // scrim in dark mode.
        activity.enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.BLACK), SystemBarStyle.auto(Color.TRANSPARENT, Color.BLACK))

        // The contrast setters exist only from API 29, so the lower bound guards the calls; on API
        // 29–34 this stops the system from adding its own contrast scrim behind the transparent
        // bars.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setStatusBarContrastEnforced(false)
            activity.getWindow().setNavigationBarContrastEnforced(false)
        }
    }

    @JvmStatic
    fun setupToolbar(
        activity: Activity,
        clickListener: View.OnClickListener?,
        drawerAvailable: Boolean,
        withLogo: Boolean,
        doWhite: Boolean,
        recipeTitle: String?
    ) {
        val toolbarLayout =
            activity.findViewById<RelativeLayout>(R.id.header)
        toolbarLayout.setOnClickListener(clickListener)
        // Removes every child except the badge, action bar and shadow, which belong to the layout
        // itself. Walking from the last index down means a removal never shifts a child that has
        // not been checked yet.
        for (k in toolbarLayout.childCount - 1 downTo 0) {
            if (
                toolbarLayout.getChildAt(k)
                    .id != R.id.pro_badge
                && toolbarLayout.getChildAt(k)
                    .id != R.id.action_bar
                && toolbarLayout.getChildAt(k)
                    .id != R.id.header_shadow
            ) toolbarLayout.removeViewAt(k)
        }

        toolbarLayout.setBackgroundColor(Color.WHITE)

        val toolbarTitle = CustomTextView(activity)
        // Falls back to the app name when no usable recipe title is passed.
        var displayTitle = "Receptenmaker"
        if (recipeTitle != null && recipeTitle != "" && recipeTitle != null) {
            displayTitle = recipeTitle
        }

        // Only the app name gets its first character coloured. This check runs before the length
        // fallback below, so a title that is too long and is replaced by the app name is shown
        // without that colouring.
        if (displayTitle == "Receptenmaker") {
            toolbarTitle.colorFirstChar = true
        }

        // Titles longer than 40 characters, or longer than 31 on phones, are replaced by the app
        // name; a 35-character title therefore survives on a tablet but not on a phone.
        if (displayTitle.length > 40
            ||
            !RecipeHelper.hasTabletLayout(activity) && displayTitle.length > 31
        ) {
            displayTitle = "Receptenmaker"
        }


        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        // Phones shrink titles of 24 to 31 characters from 24 sp to 19 sp; tablets always use 24
        // sp.
        if (!RecipeHelper.hasTabletLayout(activity) && displayTitle.length > 23) {
            toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        }

        toolbarTitle.text = displayTitle
        toolbarTitle.id = titleViewId
        // The header, the title and the icon all share one click listener, so the listener has to
        // tell them apart by view id.
        toolbarTitle.setOnClickListener(clickListener)
        toolbarTitle.applyFormatting()
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Centres the title in both directions.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        toolbarLayout.addView(toolbarTitle, layoutParams)

        if (withLogo) {
            val icon = TextView(activity)
            // A drawer screen gets a menu glyph and any other screen gets a back chevron; the
            // brace tokens are turned into icon glyphs by Iconify.addIcons below.
            if (drawerAvailable) {
                icon.text = "{fa-bars}"
            } else {
                icon.text = "{fa-chevron-left}"
            }
            icon.setPadding(
                RecipeHelper.pxFromDp(activity, 10),
                RecipeHelper.pxFromDp(activity, 18),
                RecipeHelper.pxFromDp(
                    activity,
                    30
                ),
                RecipeHelper.pxFromDp(activity, 8)
            )
            icon.id = menuButtonId
            icon.setOnClickListener(clickListener)
            // A minimum height of 48 dp keeps the icon large enough to tap even with a small
            // glyph.
            icon.minimumHeight = RecipeHelper.pxFromDp(activity, 48)
            icon.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                18f
            )
            icon.setTextColor(RecipeHelper.getAccentColor())

            Iconify.addIcons(icon)

            val iconLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            toolbarLayout.addView(icon, iconLayoutParams)
        }
    }

    @JvmStatic
    fun imageRequestBuilder(context: Context, placeholderResId: Int, errorResId: Int): ImageRequest.Builder {
        // Returns an unbuilt builder, so the caller still has to set data and a target and then
        // build it.
        return ImageRequest.Builder(context).placeholder(placeholderResId).error(errorResId)
    }

    @JvmStatic
    fun emptyHook(activity: Activity?) {}

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // check if no view has focus: 
        val v = activity.getCurrentFocus()
        if (v == null) return

        inputManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    @JvmStatic
    fun hideKeyboardFromView(context: Context, view: View?) {
        val inputManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (inputManager != null && view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    }

    @JvmStatic
    fun showKeyboardDelayed(activity: Activity, edit: View?) {
        // The timer fires once after 100 ms on its own background thread. Cancelling it inside
        // run() ends that thread, and showing the keyboard is moved to the UI thread.
        val timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                // Checked again here and inside ShowKeyboardRunnable, because the activity can
                // start finishing during the delay or before the posted runnable runs.
                if (activity.isFinishing) return
                if (edit != null) activity.runOnUiThread(ShowKeyboardRunnable(activity, edit))
            }
        }
        timer.schedule(timerTask, 100)
    }

    @JvmStatic
    fun resizeImage(
        context: Context,
        imagePath: String?,
        photoPathDestination: String,
        size: Int,
        resultListener: ResultListener?
    ) {
        val imageLoader = SingletonImageLoader.get(context)
        // Loading and writing run off the main thread. The listener is posted to the main looper
        // and is always called with the same path. success stays false if nothing decodes or the
        // write throws. The executor's thread ends once the task has run.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var success = false
            // The file is decoded to fit inside size×size, so a 4000×3000 photo with size 1024
            // comes out at about 1024×768.
            val request = buildImageRequest(context, imagePath, size)
            val result = imageLoader.executeBlocking(request)

            var bitmap: Bitmap? = null
            if (result is SuccessResult) {
                val drawable = result.image
                // Only bitmap-backed results can be written; any other image type leaves success
                // false.
                if (drawable is BitmapImage) {
                    bitmap = drawable.bitmap
                }
            }

            if (bitmap != null) {
                try {
                    val photoFile = File(photoPathDestination)
                    val fos = FileOutputStream(photoFile)
                    // Written as JPEG at quality 75, which replaces whatever file already exists
                    // at the destination.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.close()
                    success = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Handler(context.mainLooper).post {
                resultListener?.onResult(
                    photoPathDestination,
                    success
                )
            }
        }
        executor.shutdown()
    }

    @JvmStatic
    fun copyUriToFile(
        context: Context,
        fileUri: Uri?,
        photoPath: String,
        resultListener: ResultListener?
    ) {
        val imageLoader = SingletonImageLoader.get(context)
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var success = false

            // If copying from the Uri fails, nothing is decoded and the listener gets false.
            if (RecipeHelper.copyUriToFile(context, fileUri, photoPath)) {
                // Re-encode the copied file the same way as resizeImage
                val request = buildImageRequest(context, photoPath, 2048)
                val result = imageLoader.executeBlocking(request)

                var bitmap: Bitmap? = null
                if (result is SuccessResult) {
                    val drawable = result.image
                    if (drawable is BitmapImage) {
                        bitmap = drawable.bitmap
                    }
                }

                if (bitmap != null) {
                    try {
                        val photoFile = File(photoPath)
                        val fos = FileOutputStream(photoFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                        fos.close()
                        success = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            Handler(context.mainLooper).post {
                resultListener?.onResult(
                    photoPath,
                    success
                )
            }
        }
        executor.shutdown()
    }

    @JvmStatic
    fun loadBackgroundImage(activity: Activity, backgroundImageView: ImageView) {
        // The saved background path is kept per user, because the key includes the current user;
        // an intent extra overrides it for this screen.
        val prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE)
        val prefsImg =
            prefs.getString("backgroundImagePath_" + RecipeHelper.getCurrentUser(activity), "")
        val bgImage = activity.getIntent().getStringExtra("otherBackgroundImageUrl") ?: prefsImg

        // No configured image shows the bundled default drawable.
        if (bgImage == "" || bgImage == null) {
            backgroundImageView.setImageResource(R.drawable.lijnen11)
        } else if (bgImage.startsWith("file://") || (bgImage.subSequence(0, 1) == "/")) {
            backgroundImageView.setImageURI(Uri.parse(bgImage))
        } else {
            // Other locations are loaded through the image loader
            val request =
                ImageRequest.Builder(activity).data(bgImage).target(backgroundImageView).build()
            // Loads asynchronously, and the request's target puts the result into the view when it
            // arrives.
            SingletonImageLoader.get(activity).enqueue(request)
        }
    }

    /**
     * Builds an image request for a local file path, scaled to fit the given size.
     */
    fun buildImageRequest(context: Context, path: String?, size: Int): ImageRequest {
        return ImageRequest.Builder(context)
            .data("file://$path")
            .size(size)
            .scale(Scale.FIT)
            .precision(Precision.EXACT)
            .build()
    }
}
