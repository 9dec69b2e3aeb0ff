package app.recipes.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    // Behind the menu rows, which are white.
    val background = Color(0xFFEEEEEE)

    // Lays over the camera preview while a photo is scanned or its error shows; dark text stays
    // readable on it.
    val overlay = Color(0xCCFFFFFF)
}
