// Stand-in for Cloud Firestore's query: filters evaluated over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters run over the in-memory store; a field name is one plain map key, not a dotted nested
 * path as in Firestore.
 */
public class Query {
    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters;

    Query(FirebaseFirestore db, String path, List<Predicate<Map<String, Object>>> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Object wanted = DocumentMapper.encode(value);
        return where(fields -> Objects.equals(fields.get(field), wanted));
    }

    public Query whereArrayContains(String field, Object value) {
        Object wanted = DocumentMapper.encode(value);
        return where(fields -> fields.get(field) instanceof List && ((List<?>) fields.get(field)).contains(wanted));
    }

    public Task<QuerySnapshot> get() {
        return db.answer(path, () -> new QuerySnapshot(db.query(path, filters)));
    }

    private Query where(Predicate<Map<String, Object>> filter) {
        List<Predicate<Map<String, Object>>> all = new ArrayList<>(filters);
        all.add(filter);
        return new Query(db, path, all);
    }
}
