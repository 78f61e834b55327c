// Stand-in for Cloud Firestore's document reference, backed by the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public Task<DocumentSnapshot> get() {
        return db.answer(path, () -> new DocumentSnapshot(this, db.read(path)));
    }

    /** Replaces the whole document with the object's properties. */
    public Task<Void> set(Object data) {
        db.write(path, DocumentMapper.encodeObject(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        // A dotted field name is stored as one literal key here; Firestore would update the nested
        // field instead.
        if (db.update(path, field, value)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalStateException("No document to update: " + path));
    }
}
