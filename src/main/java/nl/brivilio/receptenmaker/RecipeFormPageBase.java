/*
 * Declares an empty abstract class with no fields or methods.
 */
package nl.brivilio.receptenmaker;

public abstract class RecipeFormPageBase
{
}
