package style

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// MenuActivity draws edge to edge and gives its own views these insets; the add recipe overlay
// takes the same ones.

// The header stays below the status bar and a cutout at the top.
@Composable
fun Modifier.headerStyle(): Modifier =
    windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top))

// Header and content keep clear of a cutout at the sides.
@Composable
fun Modifier.screenStyle(): Modifier =
    windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))

// The content ends above the navigation bar.
@Composable
fun Modifier.contentStyle(): Modifier =
    windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))

// The menu holds the URL field, so it makes room for the keyboard.
@Composable
fun Modifier.menuStyle(): Modifier =
    windowInsetsPadding(WindowInsets.ime.only(WindowInsetsSides.Bottom))
