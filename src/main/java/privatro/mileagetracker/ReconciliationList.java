/*
 * Reads every document of the group's Reconciliations subcollection once and shows each one's date
 * as a row. Row i stands for reconciliations.get(i). Tapping a row wraps that entry in
 * SerializableReconciliationData and opens ViewReconciliation with it and the group.
 */
package privatro.mileagetracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

/**
 * Lists the saved reconciliations of the group passed as "dataSet" by their fill date. A tap opens
 * one in ViewReconciliation.
 */
public class ReconciliationList extends AppCompatActivity {
    ListView reconciliationsList;
    GroupDataSet dataSet;
    private ArrayList<ReconciliationData> reconciliations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconciliation_list);
        setTitle("Reconciliations");
        // The caller must pass the group; its document id builds the collection path below.
        dataSet = (GroupDataSet) getIntent().getSerializableExtra("dataSet");
        reconciliationsList = findViewById(R.id.reconciliations);

        FirebaseFirestore.getInstance().collection("GroupDataSets/" + dataSet.getDocumentId() + "/Reconciliations")
                .get()
                .addOnCompleteListener(task -> {
                    // If the query fails, setupView is never called, so the list gets no adapter
                    // and the empty message stays.
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            reconciliations.add(document.toObject(ReconciliationData.class));
                        }
                        setupView();
                    }
                });
    }

    private void setupView() {
        // The empty message is hidden only when the query returned at least one document.
        if (reconciliations.size() != 0) {
            findViewById(R.id.no_reconciliations).setVisibility(View.GONE);
        }
        ArrayList<String> dates = new ArrayList<>();
        for (ReconciliationData reconciliation : reconciliations) {
            dates.add(reconciliation.getDate());
        }
        reconciliationsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dates));
        // Position i indexes both dates and reconciliations, because the loop above filled them in
        // the same order.
        reconciliationsList.setOnItemClickListener((adapterView, view, i, id) -> {
            // The intent carries document paths; ViewReconciliation turns them back into references.
            Intent intent = new Intent(ReconciliationList.this, ViewReconciliation.class);
            intent.putExtra("reconciliation", new SerializableReconciliationData(reconciliations.get(i)));
            intent.putExtra("dataSet", dataSet);
            startActivity(intent);
        });
    }
}
