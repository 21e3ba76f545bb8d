package ca.raltenix.worksheets.util;

/**
 * Represents an object that can be identified with an id. The id can be of
 * any type - such as, for example, a <code>Long</code>, <code>UUID</code>, or
 * <code>String</code>.
 * 
 * @param <T>
 *          is the type of the id.
 */
public interface Identifiable<T>
{
  /**
   * Returns the object's unique identifier.
   * 
   * @return unique id of the object
   */
  T getId();
}
