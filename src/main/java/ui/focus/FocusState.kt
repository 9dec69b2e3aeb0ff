package ui.focus

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun collectIsFocusedAsState(interactionSource: InteractionSource): State<Boolean> {
    // This starts as unfocused until a Focus interaction arrives.
    val isFocused = remember { mutableStateOf(false) }
    LaunchedEffect(interactionSource) {
        // Several Focus interactions can overlap. Each Unfocus removes only its own Focus, so the
        // field stays focused while any Focus remains in the list.
        val interactions = mutableListOf<FocusInteraction.Focus>()
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus     -> interactions.add(interaction)
                is FocusInteraction.Unfocus   -> interactions.remove(interaction.focus)
            }
            isFocused.value = interactions.isNotEmpty()
        }
    }
    return isFocused
}
