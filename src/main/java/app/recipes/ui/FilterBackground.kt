package app.recipes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import menu.MenuItemPosition

/**
 * White row background. Rows of one group stand 2 dp apart, so only the first row rounds its top
 * corners and only the last its bottom corners.
 */
fun Modifier.filterBackground(position: MenuItemPosition): Modifier =
    background(
        Color.White,
        when (position) {
            MenuItemPosition.top -> RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
            MenuItemPosition.mid -> RectangleShape
            MenuItemPosition.down -> RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)
        }
    )
