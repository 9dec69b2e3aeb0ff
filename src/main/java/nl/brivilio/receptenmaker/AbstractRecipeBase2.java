/*
 * An empty abstract class that declares no fields, constructors or methods.
 */
package nl.brivilio.receptenmaker;

public abstract class AbstractRecipeBase2 {
}
