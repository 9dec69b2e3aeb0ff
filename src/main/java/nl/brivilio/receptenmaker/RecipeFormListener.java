package nl.brivilio.receptenmaker;

import java.util.HashMap;

/**
 * Outcomes of the recipe form: cancelled, saved, or the matching recipes to be picked.
 */
public interface RecipeFormListener {
    void onCancel();

    void onSave(HashMap recipe);

    void onEditMatchingRecipes(HashMap recipe);
}
