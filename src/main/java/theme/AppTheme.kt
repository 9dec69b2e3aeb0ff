/*
 * Wraps Compose content in a Material 3 theme built from the app's colours and a Lato font family.
 * Normal-weight text uses the light or regular Lato file, chosen by RecipeHelper.isUseThinFont,
 * and bold text uses the bold file. All fifteen text styles of the default Typography get that
 * family, and the light colour scheme sets only primary and background.
 */
package theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.recipes.theme.AppColors
import app.recipes.theme.AppStyle
import nl.brivilio.receptenmaker.R
import nl.brivilio.receptenmaker.RecipeHelper

/**
 * The app's accent colour and its Lato text, light when the user chose the slimmer font, for the
 * Compose screens hosted by [activity].
 */
@Composable
fun AppTheme(activity: Activity, content: @Composable () -> Unit) {
    // Not remembered, so the font setting is read again on each recomposition.
    val lato = FontFamily(
        Font(if (RecipeHelper.isUseThinFont(activity)) R.font.lato_light else R.font.lato_regular, FontWeight.Normal),
        Font(R.font.lato_bold, FontWeight.Bold)
    )
    // copy keeps each default size and spacing and changes only the family. The arguments are
    // positional, so their order has to match Typography's constructor.
    val typography = with(Typography()) {
        Typography(
            displayLarge.copy(fontFamily = lato), displayMedium.copy(fontFamily = lato), displaySmall.copy(fontFamily = lato),
            headlineLarge.copy(fontFamily = lato), headlineMedium.copy(fontFamily = lato), headlineSmall.copy(fontFamily = lato),
            titleLarge.copy(fontFamily = lato), titleMedium.copy(fontFamily = lato), titleSmall.copy(fontFamily = lato),
            bodyLarge.copy(fontFamily = lato), bodyMedium.copy(fontFamily = lato), bodySmall.copy(fontFamily = lato),
            labelLarge.copy(fontFamily = lato), labelMedium.copy(fontFamily = lato), labelSmall.copy(fontFamily = lato)
        )
    }
    // Colours other than primary and background keep Material's light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = AppStyle.primaryColor, background = AppColors.background),
        typography = typography,
        content = content
    )
}
