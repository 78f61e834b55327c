// Stand-in for Cloud Firestore's array field transforms, applied by DocumentReference.update.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldValue {
    private final Object[] elements;
    private final boolean union;

    private FieldValue(Object[] elements, boolean union) {
        this.elements = elements;
        this.union = union;
    }

    /** Adds each element the array does not hold yet. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(elements, true);
    }

    /** Removes every occurrence of each element. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(elements, false);
    }

    List<Object> applyTo(Object current) {
        List<Object> array = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : elements) {
            Object value = DocumentMapper.encode(element);
            if (!union) {
                array.removeAll(Collections.singleton(value));
            } else if (!array.contains(value)) {
                array.add(value);
            }
        }
        return array;
    }
}
