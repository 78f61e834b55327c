/*
 * Converts a reconciliation into a form that can travel as an Intent extra by storing each
 * document reference as its path string, and converts it back. The date and payment map are
 * carried as they are, and the same map object is kept, not copied.
 */
package privatro.mileagetracker;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

class SerializableReconciliationData implements Serializable {
    ArrayList<String> documents = new ArrayList<>();
    String date;
    Map<String, Float> paymentInfo;

    SerializableReconciliationData(){}

    SerializableReconciliationData(ReconciliationData d){
        // Expects d to have a non-null documents list.
        for(DocumentReference doc : d.getDocuments()){
            documents.add(doc.getPath());
        }
        paymentInfo = d.getPaymentInfo();
        date = d.getDate();
    }

    public ReconciliationData convertToData(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        ArrayList<DocumentReference> docs = new ArrayList<>();
        for(String ref : documents){
            // Each path is resolved against the default Firestore instance, so the rebuilt
            // references belong to it.
            docs.add(db.document(ref));
        }
        return new ReconciliationData(docs, date, paymentInfo);
    }

    public ArrayList<String> getDocuments() {
        return documents;
    }

    public void setDocuments(ArrayList<String> documents) {
        this.documents = documents;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
