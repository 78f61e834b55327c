// Stand-in for Cloud Firestore's collection reference, backed by the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, new ArrayList<>());
    }

    /** Refuses an id that does not name a document in this collection, as Firestore does. */
    public DocumentReference document(String id) {
        if (id.isEmpty() || (path + "/" + id).split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference: " + path + "/" + id);
        }
        return new DocumentReference(db, path + "/" + id);
    }

    /** Stores the object as a new document under a generated id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
