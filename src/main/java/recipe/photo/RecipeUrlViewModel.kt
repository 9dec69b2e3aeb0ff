package recipe.photo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/**
 * Holds the text of the paste-URL field, so it outlives the field when a scanner replaces the menu.
 */
class RecipeUrlViewModel : ViewModel() {
    val url: MutableState<String> = mutableStateOf("")
}
