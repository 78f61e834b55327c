/*
 * Shows who paid what in a reconciliation saved earlier and passed in through the intent. onCreate
 * rebuilds the stored data, then startDataCollection waits until one of its Fills documents can be
 * read, turns each paymentInfo key into a label and hands the finished map to uiUpdate, which
 * fills the screen and dismisses the dialog. The labelling flag and the shared labelledPayments
 * map tie the asynchronous callbacks together. Nothing is written back to Firestore.
 */
package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReconcilePastFill extends AppCompatActivity {
    TextView reconcileMessage;
    GroupDataSet dataSet;
    FirebaseFirestore db;
    FirebaseAuth mAuth;
    ArrayList<FillData> myFillData = new ArrayList<>();
    ArrayList<DriveData> myDriveData = new ArrayList<>();
    ArrayList<DriveData> myBusinessDrives = new ArrayList<>();
    ArrayList<ArrayList<DriveData>> otherDriveData = new ArrayList<>();
    ArrayList<FillData> otherFillData = new ArrayList<>();
    ProgressDialog loadingDialog;
    FloatingActionButton okay;
    String dateOfFill;
    float myFinalOwed=0f;
    /**
     * Its references point at the drives and fills that the reconciliation retired.
     */
    ReconciliationData reconciliationData;
    /** Set once the first readable fill starts the labels, which are looked up only once. */
    boolean labelling;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconcile_past_fill);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        reconcileMessage = findViewById(R.id.reconcileMessage);
        dataSet =(GroupDataSet) getIntent().getSerializableExtra("dataSet");
        // The extra holds document paths, so convertToData turns them back into references.
        reconciliationData = ((SerializableReconciliationData) getIntent().getSerializableExtra("reconciliation")).convertToData();
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        okay = findViewById(R.id.okay);
        okay.setOnClickListener(v -> finished());

        startDataCollection();
    }

    /**
     * Closes this screen, after the interstitial for non-pro users when one has loaded.
     */
    private void finished(){
        // Unlike Reconcile, this returns to the previous screen with finish() instead of starting
        // MainPage.
        if( !ProCheck.isPro(this.getPackageManager()) && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    finish();
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {
                    finish();
                }
            });
            interstitialAd.show();
        }else{
            finish();
        }
    }

    /**
     * Once a stored Fills document can be read, resolves every paymentInfo key to a display label;
     * a failed lookup, or one that finds no user, leaves the uid as the name. Labels arrive
     * asynchronously, so uiUpdate runs once labelledPayments has as many entries as paymentInfo.
     */
    private void startDataCollection(){
        HashMap<String, Float> labelledPayments = new HashMap<>();
        for(DocumentReference d : reconciliationData.getDocuments()){
            // Only fill references are read; drive references in the same list are skipped.
            if(d.getPath().contains("Fills")){
                db.document(d.getPath()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // Every readable fill calls back, but only the first builds the labels, so
                        // each key is looked up once.
                        if(labelling){
                            return;
                        }
                        labelling = true;
                        for(Map.Entry<String, Float> entry : reconciliationData.getPaymentInfo().entrySet()){
                            String key = entry.getKey();
                            Float val = entry.getValue();
                            // Keys with "business" hold a business share; substring(8) drops that
                            // prefix to leave the owner's uid.
                            if(key.contains("business")){
                                String newId = key.substring(8);
                                if(newId.equals(mAuth.getCurrentUser().getUid())){
                                    // The user's own business gets a fixed label with no lookup,
                                    // so it can complete the count directly.
                                    labelledPayments.put("Your business", val);
                                    if(labelledPayments.size()==reconciliationData.getPaymentInfo().size()){
                                        uiUpdate(labelledPayments);
                                    }
                                }else{
                                    db.collection("Users").document(newId).get().addOnCompleteListener(task -> {
                                        UserData u = task.isSuccessful() ? task.getResult().toObject(UserData.class) : null;
                                        labelledPayments.put((u != null ? u.getDisplayName() : newId)+"s business", val);
                                        if(labelledPayments.size()==reconciliationData.getPaymentInfo().size()) {
                                            uiUpdate(labelledPayments);
                                        }
                                    });
                                }
                            }else{
                                if(key.equals(mAuth.getCurrentUser().getUid())){
                                    // The bare current uid holds the user's own share, shown as
                                    // the headline.
                                    labelledPayments.put("You", val);
                                    if(labelledPayments.size()==reconciliationData.getPaymentInfo().size()){
                                        uiUpdate(labelledPayments);
                                    }
                                }else{
                                    db.collection("Users").document(key).get().addOnCompleteListener(task ->{
                                        UserData u = task.isSuccessful() ? task.getResult().toObject(UserData.class) : null;
                                        labelledPayments.put(u != null ? u.getDisplayName() : key, val);
                                        if(labelledPayments.size()==reconciliationData.getPaymentInfo().size()){
                                            uiUpdate(labelledPayments);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The "You" entry becomes the headline message and every other label becomes a row. Amounts
     * are formatted to two decimals, so an unrounded own share such as 20.000002 shows as 20.00.
     */
    private void uiUpdate(HashMap<String, Float> labelledPayments){
        LinearLayout otherOwed = findViewById(R.id.otherOwed);
        DecimalFormat round = new DecimalFormat("0.00");
        for(Map.Entry<String, Float> m : labelledPayments.entrySet()){
            String key = m.getKey();
            Float val = m.getValue();
            if(key.equals("You")){
                reconcileMessage.setText("You payed "+round.format(val)+" $");
            }else{
                otherOwed.addView(getLabelView(key+" payed "+round.format(val)+" $"));
            }
        }

        // Reached only after every label is placed.
        loadingDialog.dismiss();
    }

    /**
     * Builds one 25 sp black row in the fontForText style with 16 px bottom padding; size and
     * colour override the style.
     */
    private View getLabelView(String str) {
        //returns a label view with parameters
        TextView tv = new TextView(this);
        tv.setText(str);
        tv.setTextAppearance(this,R.style.fontForText);
        tv.setPadding(0,0,0,16);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
        tv.setTextColor(Color.BLACK);
        return tv;
    }
}
