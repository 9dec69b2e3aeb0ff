package app.recipes.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Column with a message and one button that runs onRetry. Every parameter except onRetry has a
 * default: a Dutch unknown-error message and a Dutch retry label.
 */
@Composable
fun GeneralErrorView(
    modifier: Modifier = Modifier,
    errorMessage: String = "Er is een onbekende fout opgetreden.",
    buttonText: String = "Probeer opnieuw",
    onRetry: () -> Unit
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = errorMessage,
            modifier = Modifier.padding(top = 16.dp)
        )
        showPrimaryButton(
            modifier = Modifier.padding(top = 8.dp),
            text = buttonText,
            action = { onRetry() }
        )
    }
}
