/*
 * Wraps a subject, body and recipient in an EmailRequest and adds it as a new document in the
 * Firestore EmailRequest collection. Construct it first, then call PostEmailRequest;
 * CreateNewGroup does both from background threads.
 */
package privatro.mileagetracker;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

class EmailHelper {
    FirebaseFirestore db;
    private String subject;
    private String body;
    private String to;
    private  EmailRequest emailRequest;
    EmailHelper(String subject, String body, String to){
        this.subject = subject;
        this.body = body;
        this.to = to;
        emailRequest = new EmailRequest(subject,body,to);
        db = FirebaseFirestore.getInstance();
    }
    public void PostEmailRequest(){
        // add() returns at once. Success is ignored and a failure is only printed, so callers
        // never learn the outcome.
        db.collection("EmailRequest").add(emailRequest).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }
}
