package app.recipes.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import nl.brivilio.receptenmaker.R
import nl.brivilio.receptenmaker.RecipeHelper

object AppStyle {
    // The app's one accent colour, as the views outside Compose use it.
    val primaryColor: Color
        get() = Color(RecipeHelper.getAccentColor())

    // The icon glyphs; each Font Awesome file stands under the weight its name gives.
    val iconFontFamily: FontFamily = FontFamily(
        Font(R.font.fa_light_300_v6, FontWeight.Light),
        Font(R.font.fa_regular_400_v6, FontWeight.Normal),
        Font(R.font.fa_solid_900_v6, FontWeight.Black)
    )
}
