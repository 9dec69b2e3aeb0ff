package recipe.state

/**
 * State of a request made from a Compose screen. Every value is a new instance, so each one
 * reaches the screen, also when it equals the one before.
 */
sealed class UiState {
    class LoadingState : UiState()

    class SuccessState(val data: Any?) : UiState()

    class ErrorState(
        val message: String = "Er is een onbekende fout opgetreden.",
        val detail: String? = null,
        val code: Int? = null
    ) : UiState()
}
