package app.recipes.view;

import y0.d_2;

/**
 * One shared label content, built at class load and reused by every caller.
 */
public final class AddRecipeViewSingletons {
    public static final AddRecipeViewSingletons INSTANCE = new AddRecipeViewSingletons();
    private static o5.q_2 okButtonLabel = d_2.b(-872757031, false, OkButtonContent.instance);

    public final o5.q_2 getOkButtonLabel() {
        return okButtonLabel;
    }
}
