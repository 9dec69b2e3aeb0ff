/*
 * Hosts the add-recipe screen in a Compose navigation graph with one destination, which is also
 * the start destination. The graph therefore always opens AddRecipeScreenContent and passes the
 * activity and host view through to it.
 */
package nl.brivilio.receptenmaker

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
fun AddRecipeNavContent(
    navController: NavHostController,
    activity: MenuActivity,
    addRecipeView: ComposeView
) {
    NavHost(
            navController,
            "AddRecipeView",
            Modifier.fillMaxSize()
    ) {
        // This route string must equal the start destination given to NavHost; otherwise the graph
        // has no destination to show.
        composable("AddRecipeView") {
            AddRecipeScreenContent(navController, activity, addRecipeView)
        }
    }
}
