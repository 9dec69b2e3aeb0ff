package app.recipes.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import app.recipes.theme.AppStyle
import app.recipes.util.dpToSp

/**
 * Header with the two-part logo text and, when fromAddRecipe or showScrollToTop is true, one icon
 * button. Both sit in a single outer box.
 */
@Composable
fun TopLogoView(
    modifier: Modifier,
    navController: NavController,
    fromAddRecipe: Boolean = false,
    showScrollToTop: Boolean = false,
    backPressed: (() -> Unit)? = null
) {
    Box(modifier = modifier.fillMaxWidth().sizeIn(minHeight = 40.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().clickable { navigateHome(navController) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only "R" gets the primary color.
            Row {
                Text(text = "R", color = AppStyle.primaryColor, fontSize = 23.sp)
                Text(text = "eceptenmaker", fontSize = 23.sp)
            }
        }
        // showScrollToTop alone shows the button, even when fromAddRecipe is false.
        if (fromAddRecipe || showScrollToTop) {
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 40.dp, minHeight = 40.dp)
                    .clickable { navigateBack(backPressed, navController) }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon glyph: menu icon when showScrollToTop, otherwise back arrow
                    val icon = if (showScrollToTop) "\uf0c9" else "\uf053"
                    Text(
                        text = icon,
                        modifier = Modifier.padding(start = 16.dp).padding(top = 4.dp),
                        color = AppStyle.primaryColor,
                        fontSize = dpToSp(20.dp),
                        fontFamily = AppStyle.iconFontFamily,
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
    }
}

private fun navigateHome(navController: NavController) {
    // The target route is the literal "HomeView".
    navController.popBackStack("HomeView", false)
}

/**
 * A non-null backPressed replaces navController handling entirely. navController.popBackStack()
 * runs only when backPressed is null, which is the default.
 */
private fun navigateBack(backPressed: (() -> Unit)?, navController: NavController) {
    if (backPressed != null) {
        backPressed()
    } else {
        navController.popBackStack()
    }
}
