// Stand-in for Cloud Firestore, which no registry here serves and no server here runs: a small
// in-memory document store kept for the life of the process, safe to call from any thread.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Every document's fields by its full path, in the order the documents were first written. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    synchronized void write(String path, Map<String, Object> fields) {
        documents.put(path, fields);
    }

    /** Replaces one field of an existing document; false when there is no such document. */
    synchronized boolean update(String path, String field, Object value) {
        Map<String, Object> old = documents.get(path);
        if (old == null) {
            return false;
        }
        Map<String, Object> fields = new LinkedHashMap<>(old);
        fields.put(field, value instanceof FieldValue
                ? ((FieldValue) value).applyTo(old.get(field)) : DocumentMapper.encode(value));
        documents.put(path, fields);
        return true;
    }

    /** The documents directly in the collection at this path that pass every filter. */
    synchronized List<QueryDocumentSnapshot> query(String collectionPath, List<Predicate<Map<String, Object>>> filters) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (path.lastIndexOf('/') == collectionPath.length() && path.startsWith(collectionPath + "/")
                    && filters.stream().allMatch(filter -> filter.test(document.getValue()))) {
                found.add(new QueryDocumentSnapshot(document(path), document.getValue()));
            }
        }
        return found;
    }
}
