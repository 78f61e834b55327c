// Stand-in for Cloud Firestore, which no registry here serves and no server here runs: a small
// in-memory document store kept for the life of the process, safe to call from any thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Every document's fields by its full path, in the order the documents were first written. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    /** Reads under these path prefixes wait, as over a slow or lost connection; tests set them. */
    private final Map<String, TaskCompletionSource<Void>> held = new HashMap<>();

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

    /** Holds back reads of the paths that start with this prefix until it is released. */
    public synchronized void hold(String pathPrefix) {
        held.put(pathPrefix, new TaskCompletionSource<>());
    }

    /** The held reads go on and read the store now, or fail with the error when there is one. */
    public void release(String pathPrefix, Exception error) {
        TaskCompletionSource<Void> gate;
        synchronized (this) {
            gate = held.remove(pathPrefix);
        }
        if (error == null) {
            gate.setResult(null);
        } else {
            gate.setException(error);
        }
    }

    /** The read's result: at once, or once the prefix that holds the path is released. */
    synchronized <T> Task<T> answer(String path, Supplier<T> read) {
        for (Map.Entry<String, TaskCompletionSource<Void>> gate : held.entrySet()) {
            if (path.startsWith(gate.getKey())) {
                return gate.getValue().getTask().onSuccessTask(ignored -> Tasks.forResult(read.get()));
            }
        }
        return Tasks.forResult(read.get());
    }
}
