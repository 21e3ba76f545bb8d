package ca.raltenix.worksheets.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class CoreCollectionUtils
{
  private CoreCollectionUtils()
  {
    // No instances
  }

  /**
   * Creates a new <b>immutable</b> list instance containing the same items as
   * the given collection.
   */
  public static <T> List<T> unmodifiableListCopy(Collection<T> collection)
  {
    // The copy is detached from the source, and a null collection yields an empty list.
    return Collections.unmodifiableList(listCopy(collection));
  }

  public static <T> List<T> listCopy(Collection<T> collection)
  {
    if (collection == null)
    {
      return new ArrayList<T>();
    }
    else
    {
      return new ArrayList<T>(collection);
    }
  }

  public static <T> Set<T> unmodifiableSetCopy(Collection<T> collection)
  {
    return Collections.unmodifiableSet(setCopy(collection));
  }

  public static <T> SortedSet<T> unmodifiableSortedSetCopy(Collection<T> collection)
  {
    // TreeSet ordering needs Comparable elements; duplicates by compareTo collapse, and null
    // elements throw.
    return Collections.unmodifiableSortedSet(sortedSetCopy(collection));
  }

  public static <T, K> Map<T, K> unmodifiableMapCopy(Map<T, K> map)
  {
    return Collections.unmodifiableMap(mapCopy(map));
  }

  public static <T> SortedSet<T> sortedSetCopy(Collection<T> collection)
  {
    if (collection == null)
    {
      return new TreeSet<T>();
    }
    else
    {
      // When given a SortedSet this copy keeps that set's comparator; otherwise natural ordering
      // is used.
      return new TreeSet<T>(collection);
    }
  }

  public static <T> Set<T> setCopy(Collection<T> collection)
  {
    if (collection == null)
    {
      return new HashSet<T>();
    }
    else
    {
      return new HashSet<T>(collection);
    }
  }

  public static <T, K> SortedMap<T, K> sortedMapCopy(Map<T, K> map)
  {
    if (map == null)
    {
      return new TreeMap<T, K>();
    }
    else
    {
      // A SortedMap argument keeps its comparator; any other map uses natural key order.
      return new TreeMap<T, K>(map);
    }
  }

  public static <T, K> Map<T, K> mapCopy(Map<T, K> map)
  {
    if (map == null)
    {
      return new HashMap<T, K>();
    }
    else
    {
      return new HashMap<T, K>(map);
    }
  }

  public static <T> Set<T> listToSet(T[] items)
  {
    Set<T> retValue;
    if (items == null)
    {
      retValue = new HashSet<T>(0);
    }
    else
    {
      retValue = new HashSet<T>(items.length);
      // Duplicate items collapse to one entry, and null is kept as an element.
      for (T item : items)
      {
        retValue.add(item);
      }
    }
    return retValue;
  }

  /**
   * Returns the single element (if it exists) or null if the collection is
   * null, if it is empty, i.e. not containing any elements. If the
   * <code>items</code> contains more than one element,
   * <code>IllegalArgumentException</code> will be thrown. If the
   * <code>items</code> are not null or empty, the element (first element if
   * it's a list) will be returned.
   * 
   * @param items
   *          to evaluate
   * @return null or the only element
   */
  @SuppressWarnings("unchecked")
  public static <T> T nullOrOne(Collection<T> items)
  {
    T retValue;
    if (items == null || items.isEmpty())
    {
      retValue = null;
    }
    else if (1 < items.size())
    {
      throw new IllegalArgumentException("Collections has '" + items.size() + "' items. Expected exactly 0 or 1 items.");
    }
    else
    {
      // A list is read by index and other collections by iterator; for a one-element collection
      // both give the same element.
      if (items instanceof List<?>)
      {
        retValue = (T) ((List<?>) items).get(0);
      }
      else
      {
        retValue = items.iterator().next();
      }
    }

    return retValue;
  }

  @SafeVarargs
  public static <T> Set<T> asSet(T... items)
  {
    Set<T> retValue;
    if (items == null || items.length == 0)
    {
      retValue = new HashSet<T>(0);
    }
    else
    {
      retValue = new HashSet<T>(items.length);
      for (T item : items)
      {
        retValue.add(item);
      }
    }

    return retValue;
  }

  public static <T> List<T> listOfOne(T item)
  {
    List<T> retValue = new ArrayList<T>(1);
    // A null item gives an empty list rather than a list holding null.
    if (item != null)
    {
      retValue.add(item);
    }
    return retValue;
  }

  public static <K, V> Map<K, V> mapOfOne(K key, V value)
  {
    Map<K, V> retValue = new HashMap<K, V>();
    retValue.put(key, value);

    return retValue;
  }

}
