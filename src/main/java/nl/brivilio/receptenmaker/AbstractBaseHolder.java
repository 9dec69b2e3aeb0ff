/*
 * Declares an empty abstract base class with no fields or methods.
 */
package nl.brivilio.receptenmaker;

public abstract class AbstractBaseHolder {
}
