package ca.raltenix.worksheets.util;

/**
 * Represents an named and identifiable object.
 * 
 * @param <T>
 *          is the type of the id
 */
public interface Nameable<T> extends Identifiable<T>
{
  /**
   * Display name; not required to be unique, unlike the id.
   */
  String getName();
}
