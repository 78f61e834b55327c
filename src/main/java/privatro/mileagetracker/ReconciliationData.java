/*
 * Holds one saved reconciliation: references to the drive and fill documents it retired, the date
 * of the fill it covered and an amount per party key. Reconcile adds it to Firestore, and
 * ReconcilePastFill gets it rebuilt from SerializableReconciliationData.
 */
package privatro.mileagetracker;

import com.google.firebase.firestore.DocumentReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

class ReconciliationData implements Serializable {
    ArrayList<DocumentReference> documents;
    String date;
    Map<String, Float> paymentInfo;

    /**
     * The empty constructor lets Firestore create the object when it maps a document to this
     * class.
     */
    ReconciliationData(){}

    ReconciliationData(ArrayList<DocumentReference> documents, String date, Map<String, Float> paymentInfo) {
        this.documents = documents;
        this.date = date;
        this.paymentInfo = paymentInfo;
    }

    public Map<String, Float> getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(Map<String, Float> paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public ArrayList<DocumentReference> getDocuments() {
        return documents;
    }

    public void setDocuments(ArrayList<DocumentReference> documents) {
        this.documents = documents;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
