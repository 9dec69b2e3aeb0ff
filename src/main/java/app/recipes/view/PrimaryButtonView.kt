/*
 * Draws a rounded button filled with the accent colour, turning grey and ignoring taps when
 * disabled; GeneralErrorView uses it for its retry button.
 */
package app.recipes.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.recipes.theme.AppStyle

/**
 * The caller's modifier comes before sizeIn and clip, so padding passed in (such as
 * GeneralErrorView's 8 dp top padding) stays outside the rounded fill. The button is at least 50
 * dp high.
 */
@Composable
fun showPrimaryButton(
    modifier: Modifier = Modifier,
    text: String,
    enabled: Boolean = true,
    cornerSize: Dp = 24.dp,
    action: () -> Unit
) {
    // When disabled, the fill switches from the primary color to a fixed grey. The click handler
    // is still installed either way.
    Box(
        modifier = modifier
            .sizeIn(minHeight = 50.dp)
            .clip(RoundedCornerShape(cornerSize))
            .background(if (enabled) AppStyle.primaryColor else Color(0xFF999999))
            .clickable { invokeIfEnabled(enabled, action) },
        contentAlignment = Alignment.Center
    ) {
        // The 16 dp side padding keeps the label away from the rounded ends.
        Text(
            text = text,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp),
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Taps on a disabled button stop here, so action never runs while enabled is false.
 */
private fun invokeIfEnabled(enabled: Boolean, action: () -> Unit) {
    if (enabled) {
        action()
    }
}
