/*
 * Empty abstract base class with no fields or methods of its own.
 */
package nl.brivilio.receptenmaker;

public abstract class AbstractRecipeBase
{
}
