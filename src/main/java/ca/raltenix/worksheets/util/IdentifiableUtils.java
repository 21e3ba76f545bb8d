/*
 * Static helpers that look up, index and collect Identifiable objects by their getId value, for
 * both arrays and collections. Lookups return null for a null input or a null id. The map, set and
 * list builders throw IllegalArgumentException on a null source. The private constructor prevents
 * instances.
 */
package ca.raltenix.worksheets.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IdentifiableUtils
{
  private IdentifiableUtils()
  {
    // No instances
  }

  public static <K, T extends Identifiable<K>> T findById(T[] identifiables, K id)
  {
    if (identifiables == null || id == null)
    {
      return null;
    }
    for (T identifiable : identifiables)
    {
      // The comparison calls id.equals, so an element whose getId is null never matches, and a
      // null element throws NullPointerException. The first match in iteration order wins.
      if (id.equals(identifiable.getId()))
      {
        return identifiable;
      }
    }
    return null;
  }

  public static <K, T extends Identifiable<K>> T findById(Collection<T> identifiables, K id)
  {
    if (identifiables == null || id == null)
    {
      return null;
    }
    for (T identifiable : identifiables)
    {
      if (id.equals(identifiable.getId()))
      {
        return identifiable;
      }
    }
    return null;
  }

  public static <K, T extends Identifiable<K>> Map<K, T> mapById(T[] identifiables)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    Map<K, T> retValue = new HashMap<K, T>();
    for (T identifiable : identifiables)
    {
      // HashMap put overwrites, so with duplicate ids the last element wins: elements A with id 5
      // and then B with id 5 map 5 to B.
      retValue.put(identifiable.getId(), identifiable);
    }

    return retValue;
  }

  public static <K, T extends Identifiable<K>> Map<K, T> mapById(Collection<T> identifiables, boolean preserveOrder)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    Map<K, T> retValue;
    // LinkedHashMap keeps the collection's iteration order in its keys. A repeated id keeps its
    // first position but takes the later element.
    if (preserveOrder)
    {
      retValue = new LinkedHashMap<K, T>(identifiables.size());
    }
    else
    {
      retValue = new HashMap<K, T>(identifiables.size());
    }

    for (T identifiable : identifiables)
    {
      retValue.put(identifiable.getId(), identifiable);
    }

    return retValue;
  }

  public static <K, T extends Identifiable<K>> Map<String, T> mapByStringId(Collection<T> identifiables)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    Map<String, T> retValue = new HashMap<String, T>(identifiables.size());
    for (T identifiable : identifiables)
    {
      // Keys are getId().toString(), so distinct ids with the same text, such as Long 1 and String
      // "1", collide. A null id throws NullPointerException.
      retValue.put(identifiable.getId().toString(), identifiable);
    }

    return retValue;
  }

  public static <K, T extends Identifiable<K>> Set<K> idSet(Collection<T> identifiables)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    // The set drops duplicate ids, while idList below keeps one entry per element, in iteration
    // order.
    Set<K> retValue = new HashSet<K>(identifiables.size());
    for (T identifiable : identifiables)
    {
      retValue.add(identifiable.getId());
    }

    return retValue;
  }

  public static <K, T extends Identifiable<K>> Set<K> idSet(T[] identifiables)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    Set<K> retValue = new HashSet<K>(identifiables.length);
    for (T identifiable : identifiables)
    {
      retValue.add(identifiable.getId());
    }

    return retValue;
  }

  public static <K, T extends Identifiable<K>> List<K> idList(Collection<T> identifiables)
  {
    if (identifiables == null)
    {
      throw new IllegalArgumentException("'identifiables' is required.");
    }

    List<K> retValue = new ArrayList<K>(identifiables.size());
    for (T identifiable : identifiables)
    {
      retValue.add(identifiable.getId());
    }

    return retValue;
  }

}
