package app.recipes.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.recipes.theme.AppStyle
import app.recipes.ui.filterBackground
import app.recipes.util.dpToSp
import menu.MenuItemPosition

/**
 * Composable menu row: an icon, a column with title and information, and a chevron. The whole row
 * is clickable and runs onClick.
 */
@Composable
fun showMenuItem(
    title: String,
    information: String,
    icon: String,
    position: MenuItemPosition,
    isOpen: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .filterBackground(position)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The chevron depends only on isOpen. Both glyphs are drawn with the icon font family, so
        // they must exist in that font.
        val chevron = if (isOpen) "\uf13a" else "\uf138"
        Text(
            text = icon,
            modifier = Modifier.padding(start = 24.dp).widthIn(min = 40.dp),
            color = AppStyle.primaryColor,
            fontSize = dpToSp(30.dp),
            fontFamily = AppStyle.iconFontFamily,
            textAlign = TextAlign.Center
        )
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 16.dp).weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = AppStyle.primaryColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start
            )
            Text(
                text = information,
                textAlign = TextAlign.Start
            )
        }
        // Placed in the row to the right of the text column.
        Text(
            text = chevron,
            modifier = Modifier.padding(start = 4.dp, end = 16.dp),
            color = AppStyle.primaryColor,
            fontSize = 22.sp,
            fontFamily = AppStyle.iconFontFamily
        )
    }
}
