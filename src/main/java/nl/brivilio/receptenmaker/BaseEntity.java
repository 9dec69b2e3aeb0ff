/*
 * Empty abstract class with no fields or methods for subclasses to inherit.
 */
package nl.brivilio.receptenmaker;

public abstract class BaseEntity {
}
