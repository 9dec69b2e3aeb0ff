/*
 * Builds the screen for adding a recipe. It shows a logo header above one of three bodies: a
 * QR-code scanner, a photo recipe scanner, or a scrollable menu of ways to add a recipe. A message
 * dialog can appear over any of them. Three remembered states drive the screen: isScannerOpen and
 * isPhotoScannerOpen choose the body, and text holds the dialog message, which is shown whenever
 * it is non-null. The private helpers at the top are the callbacks used by the header, scanners
 * and dialog; each one changes these states so the next recomposition swaps the body or shows or
 * hides the dialog.
 */
package app.recipes.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.security.keychain.Analytics
import menu.MenuItemPosition
import nl.brivilio.receptenmaker.RecipeHelper
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import recipe.photo.RecipePhotoViewModel
import recipe.photo.RecipeUrlViewModel
import style.contentStyle
import style.headerStyle
import style.menuStyle
import style.screenStyle
import app.recipes.theme.AppColors

/**
 * Back handling for the header. While the QR scanner is open, back only closes it and returns to
 * the menu; otherwise the caller's onBackRequest runs. Only the QR scanner flag is passed in here,
 * so the photo scanner's flag is not touched by this path.
 */
private fun dismissFabMenu(
    isOpen: MutableState<Boolean>,
    onBackRequest: () -> Unit
) {
    if (isOpen.value) {
        isOpen.value = false
    } else {
        onBackRequest()
    }
}

/**
 * Any non-null value set here makes the AlertDialog at the bottom of AddRecipeView appear with
 * that text.
 */
private fun updateText(text: MutableState<String?>, value: String) {
    text.value = value
}

/**
 * Handles a scanned QR payload. The scanner is closed in both branches. toHttpUrlOrNull accepts
 * only http or https URLs, so plain text or another scheme sets an error message instead of being
 * passed to openReceptensites.
 */
private fun onQrCodeScanned(isOpen: MutableState<Boolean>, text: MutableState<String?>, openReceptensites: (String) -> Unit, content: String) {
    isOpen.value = false
    if (content.toHttpUrlOrNull() == null) {
        text.value = "De QR code verwijst niet naar een website en kun je dus niet gebruiken."
    } else {
        openReceptensites(content)
    }
}

private fun onScannerError(isOpen: MutableState<Boolean>, text: MutableState<String?>, message: String) {
    // The photo scanner's error closes it and is shown as the dialog message.
    isOpen.value = false
    text.value = message
}

/**
 * Runs when the photo scanner reports success. It closes the scanner, queues a confirmation
 * message and resets photoState to null on the shared photo view model.
 */
private fun onRecipeAdded(isOpen: MutableState<Boolean>, text: MutableState<String?>, photoViewModel: RecipePhotoViewModel) {
    isOpen.value = false
    text.value = "Recept toegevoegd!"
    photoViewModel.photoState.value = null
}

/**
 * Setting the message to null hides the dialog. Both dismissing the dialog and pressing OK call
 * this.
 */
private fun clearMessage(text: MutableState<String?>) {
    text.value = null
}

/**
 * openReceptensites takes null to open the default list of sites, or a URL string to open that
 * page directly.
 */
@Composable
fun AddRecipeView(
    modifier: Modifier,
    navController: NavHostController,
    addNewRecipe: () -> Unit,
    openReceptensites: (String?) -> Unit,
    openInspiration: () -> Unit,
    onlyForSubscribers: () -> Unit,
    onBackRequest: () -> Unit
) {
    // Both view models come from viewModel(), so they are scoped to the surrounding
    // ViewModelStoreOwner rather than to this composition like the remembered states below.
    val urlViewModel: RecipeUrlViewModel = viewModel()
    val photoViewModel: RecipePhotoViewModel = viewModel()
    val text = remember { mutableStateOf<String?>(null) }
    val isScannerOpen = remember { mutableStateOf(false) }
    val isPhotoScannerOpen = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on Unit, so the screen view is logged once when this composable enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        Analytics.logScreenView("Add recipe")
    }

    Column(
        modifier = modifier.background(AppColors.background),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header's fromAddRecipe and showScrollToTop flags follow only the QR scanner state,
        // not the photo scanner.
        TopLogoView(
            modifier = Modifier.fillMaxWidth().headerStyle().screenStyle(),
            navController = navController,
            fromAddRecipe = isScannerOpen.value,
            showScrollToTop = !isScannerOpen.value,
            backPressed = {
                dismissFabMenu(isScannerOpen, onBackRequest)
            }
        )

        // The QR scanner is checked first: if both flags were true, only it would be shown.
        // weight(1f) gives the scanner the height left under the header.
        if (isScannerOpen.value){
            // The first callback puts a message in the dialog; the second receives the scanned
            // content.
            QrCodeScannerView(Modifier.fillMaxWidth().padding(top = 0.dp).weight(1f),
                {
                    updateText(text, it)
                }, {
                    onQrCodeScanned(isScannerOpen,text,openReceptensites,it)
                })
        } else if (isPhotoScannerOpen.value){
            RecipeScannerView(modifier = Modifier.fillMaxWidth().padding(top = 0.dp).weight(1f),
                viewModel = photoViewModel,
                errorOccurred = {
                    onScannerError(isPhotoScannerOpen,text,it)
                }, didAddRecipe = {
                    onRecipeAdded(isPhotoScannerOpen,text,photoViewModel)
                })
        } else {
            // The menu is capped at 600dp wide, scrolls vertically and takes the remaining height
            // through weight(1f).
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 16.dp)
                    .padding(horizontal = 16.dp)
                    .sizeIn(maxWidth = 600.dp)
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .screenStyle()
                    .contentStyle()
                    .menuStyle(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                showMenuItem(
                    title = "Zelf invoeren",
                    information = "Voer zelf een recept in en voeg foto's toe",
                    icon = "\uf304",
                    position = MenuItemPosition.top,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "manually")
                        addNewRecipe()
                    })

                showMenuItem(
                    title = "Recept inscannen",
                    information = "Maak een foto van een recept zodat je het in de app kunt bewaren.",
                    icon = "\uf030",
                    position = MenuItemPosition.mid,
                    isOpen = false,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "scan photo")
                        val config: JSONObject? = RecipeHelper.getConfiguration2(context)
                        if (config != null) {
                            // The configuration gates the photo scanner. Only when it exists and
                            // subscriptionActive is exactly "0" does the subscriber-only path run.
                            // A missing key reads as "", so a missing key, a null configuration or
                            // a thrown exception all fall through to opening the scanner.
                            try {
                                val active = config.optString("subscriptionActive", "")
                                if (active == "0") {
                                    onlyForSubscribers()
                                    // This returns from the click lambda only, so the scanner flag
                                    // below is left unchanged.
                                    return@showMenuItem
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                        isPhotoScannerOpen.value = !isPhotoScannerOpen.value

                    })

                showMenuItem(
                    title = "Receptensites",
                    information = "Zoek een recept via een aantal bekende websites",
                    icon = "\ue489",
                    position = MenuItemPosition.mid,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "sites")
                        openReceptensites(null)
                    })

                showMenuItem(
                    title = "Googelen",
                    information = "Zoek via Google naar een recept",
                    icon = "\uf002",
                    position = MenuItemPosition.mid,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "google")
                        openReceptensites("https://google.com")
                    })

                // Flipping this flag replaces the whole menu with the QR scanner on the next
                // recomposition.
                showMenuItem(
                    title = "QR-code scanner",
                    information = "Scan een QR code om zo snel een recept toe te voegen.",
                    icon = "\uf029",
                    position = MenuItemPosition.mid,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "qr-code scanner")
                        isScannerOpen.value = !isScannerOpen.value
                    })

                // This state is remembered inside the menu branch, so it is forgotten when a
                // scanner replaces the menu. The URL bar is then collapsed again when the menu
                // comes back.
                val isUrlBarOpen = remember { mutableStateOf(false) }
                showMenuItem(
                    title = "URL plakken",
                    information = "Heb je een URL van een recept? Voeg die hier toe.",
                    icon = "\uf0ea",
                    position = MenuItemPosition.mid,
                    isOpen = isUrlBarOpen.value,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "paste url")
                        isUrlBarOpen.value = !isUrlBarOpen.value
                    },
                )

                if (isUrlBarOpen.value) {
                    // The field is bound to urlViewModel.url, so the typed text lives in the view
                    // model and is kept while the bar is collapsed.
                    InputField(
                        label = null,
                        placeholder = "https://...",
                        keyboardType = KeyboardType.Uri,
                        isPassword = false,
                        value = urlViewModel.url,
                        position = MenuItemPosition.down
                    )
                    val url = urlViewModel.url
                    showPrimaryButton(modifier = Modifier.padding(top = 8.dp, bottom = 16.dp), text = "Opzoeken") {
                        // Empty input does nothing: no message is shown and no navigation happens.
                        if (url.value.isEmpty()) {
                            return@showPrimaryButton
                        }

                        // This uses the same http/https parsing as QR codes. For example, a value
                        // typed without a scheme fails here and produces the "geen geldige URL"
                        // message.
                        val tabUrl = url.value.toHttpUrlOrNull()
                        if (tabUrl == null){
                            text.value = "${url.value} is geen geldige URL."
                            return@showPrimaryButton
                        }

                        // The raw string is passed on, not the parsed HttpUrl.
                        openReceptensites(urlViewModel.url.value)
                    }
                }

                // Like the URL bar flag, this is local to the menu branch and resets when the menu
                // leaves composition.
                val isBrowserInfoOpen = remember { mutableStateOf(false) }
                showMenuItem(
                    title = "Via browser",
                    information = "Wist je dat je eenvoudig vanuit de browser een recept kunt toevoegen?",
                    icon = "\uf672",
                    position = MenuItemPosition.mid,
                    isOpen = isBrowserInfoOpen.value,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "browser info")
                        isBrowserInfoOpen.value = !isBrowserInfoOpen.value
                    },
                )

                // The help text is a fixed block that appears directly under its menu item while
                // that item is open.
                if (isBrowserInfoOpen.value){
                    Text("Navigeer in de browser naar het gewenste recept op een website.\n\n" +
                            "Ga naar het menu en kies voor 'Delen'.\n\n" +
                            "Selecteer Receptenmaker uit de lijst met deelopties.",
                        modifier = Modifier.background(Color.White)
                            .fillMaxWidth()
                            .padding(vertical = 16.dp)
                            .padding(horizontal = 16.dp))
                }

                showMenuItem(
                    title = "Ik weet het niet..",
                    information = "Geen idee? Kijk eens bij Inspiratie!",
                    icon = "\uf059",
                    position = MenuItemPosition.down,
                    onClick = {
                        Analytics.logEvent("Add recipe menu item", "inspiration")
                        openInspiration()
                    })
            }
        }
    }

    // The dialog is declared outside the Column, so it can appear over any of the three bodies,
    // including while a scanner is open.
    if (text.value != null) {
        AlertDialog(
            onDismissRequest = {
                clearMessage(text)
            },
            confirmButton = {
                Button(onClick = {
                    clearMessage(text)
                }) {
                    Text("OK")
                }
            },
            text = { Text(text.value ?: "") },
            containerColor = Color.White
        )
    }
}
