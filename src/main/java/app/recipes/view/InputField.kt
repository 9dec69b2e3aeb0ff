/*
 * Renders an optional label and a single-line text field inside a white menu row whose corners
 * follow `position`. Edits flow straight into the caller's `MutableState`, so the caller reads the
 * current text from that same holder. Focus events from the text field go through a shared
 * interaction source into a state that picks the border colour.
 */
package app.recipes.view

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.recipes.theme.AppStyle
import app.recipes.ui.filterBackground
import menu.MenuItemPosition

/**
 * One-line text field in a menu row, writing straight into [value]. The frame takes the primary
 * color while the field has focus.
 */
@Composable
fun InputField(
    label: String?,
    placeholder: String,
    keyboardType: KeyboardType,
    isPassword: Boolean,
    value: MutableState<String>,
    position: MenuItemPosition
) {
    // Remembered so the same source survives recomposition; the text field reports its focus
    // interactions into it, and the state below reads them back.
    val interactionSource = remember { MutableInteractionSource() }
    // Turns true while the field holds focus and recomposes on each change, which switches the
    // border colour.
    val isFocused = interactionSource.collectIsFocusedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .filterBackground(position)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // A null label draws no label line, so the field sits directly under the row padding.
        if (label != null) {
            Text(text = label, color = AppStyle.primaryColor)
        }
        // The field shows `value.value` and writes every edit back, so setting the holder
        // elsewhere also changes what is shown. `isPassword` masks only the display; the stored
        // text stays plain.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (isFocused.value) AppStyle.primaryColor else Color.LightGray, RoundedCornerShape(6.dp))
                .padding(10.dp),
            textStyle = LocalTextStyle.current,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                Box {
                    if (value.value.isEmpty()) {
                        Text(text = placeholder, color = Color.Gray)
                    }
                    innerTextField()
                }
            }
        )
    }
}
