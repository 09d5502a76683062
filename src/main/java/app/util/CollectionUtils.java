/*
 * Computes the symmetric difference of two collections by putting the larger-or-equal one in a
 * HashMap and scanning the smaller one against it. The set variant only wraps that result in a
 * HashSet, which drops duplicates.
 */
package app.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * 集合工具类
 */
public class CollectionUtils {
    private CollectionUtils() {
    }

    public static Collection symmetricDifference(Collection a, Collection b) {
        Collection result = new LinkedList();
        // Swaps so that a is never larger than b; e.g. sizes 5 and 3 become an a of 3 and a b of
        // 5, and only b goes into the map.
        if (a.size() >= b.size()) {
            Collection temp = a;
            a = b;
            b = temp;
        }
        Map map = new HashMap(b.size());

        // 将b数组放入Map
        for (Object obj : b) {
            map.put(obj, 1);
        }

        // a不大于b
        for (Object obj : a) {
            // Elements of a found in the map are marked 2 so the final pass skips them; unmatched
            // ones are added here, once per occurrence in a.
            if (map.get(obj) == null) {
                result.add(obj);
            } else {
                map.put(obj, 2);
            }
        }

        // 将差集的值放入result
        for (Map.Entry<Object, Integer> entry : ((Set<Map.Entry<Object, Integer>>) map.entrySet())) {
            // Value 1 marks an element of b never seen in a; e.g. a=[1,2] and b=[2,3,4] give [1]
            // from the scan, then 3 and 4 here in HashMap order.
            if (entry.getValue() == 1) {
                result.add(entry.getKey());
            }
        }

        return result;
    }

    public static Collection symmetricDifferenceAsSet(Collection a, Collection b) {
        return new HashSet(symmetricDifference(a, b));
    }
}
