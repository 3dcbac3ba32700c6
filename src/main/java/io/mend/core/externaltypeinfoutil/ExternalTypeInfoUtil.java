package io.mend.core.externaltypeinfoutil;

import io.mend.core.externaltypeinfo.dto.IMerger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ExternalTypeInfoUtil {

    /**
     * Elements are matched by toString, not equals; primary is changed in place and secondary is
     * left unchanged.
     */
    public static <T> void mergeBasedOnToString(List<T> primary, List<T> secondary) {
        ArrayList<T> toBeAdded = new ArrayList<>();
        // copy it to a map
        TreeMap<String,T> primaryMap = new TreeMap<>();
        // If two primary elements share a toString, the later one wins as the merge target.
        for (T onePrimary: primary) {
            primaryMap.put(onePrimary.toString(), onePrimary);
        }
        // foreach element in secondary
        secondary.forEach(secondaryObject -> {
            String key = secondaryObject.toString();
            // if not present: add it; if present and mergeable: merge it
            T primaryOrNull = primaryMap.get(key);
            if (null == primaryOrNull) {
                // add here, to avoid concurrency exception on "primary.addAll(toBeAdded)" below
                toBeAdded.add(secondaryObject);
            } else {
                // A matched element that does not implement IMerger is left as is and the
                // duplicate is dropped.
                if (primaryOrNull instanceof IMerger primaryMerger) {
                    primaryMerger.merge(secondaryObject);
                }
            }
        });
        // Unmatched secondary elements are appended after the loop, in their original order;
        // duplicates among them are all kept.
        primary.addAll(toBeAdded);
    }
}
