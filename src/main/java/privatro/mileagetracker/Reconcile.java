/*
 * Splits the cost of the current user's active fills among the group's active drives by distance,
 * shows what each party owes, saves the result and retires the data it used. onCreate starts a
 * chain of Firestore callbacks: startDataCollection sorts the drives, startFillDataCollection
 * gathers the fills, and startReconciliation computes the shares and passes them to uiUpdate and
 * saveReconcile. The sorted lists, forInactivation, dateOfFill and myFinalOwed are fields filled
 * by earlier steps and read by later ones, so the steps must run in this order. After a successful
 * save, inactivateOldFiles marks the used documents inactive.
 */
package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Reconcile extends AppCompatActivity {
    TextView reconcileMessage;
    GroupDataSet dataSet;
    FirebaseFirestore db;
    FirebaseAuth mAuth;
    /**
     * The current user's active fills; their costs are summed into the amount being shared.
     */
    ArrayList<FillData> myFillData = new ArrayList<>();
    /**
     * The current user's personal drives, plus their divided share of each joint drive they are
     * in; this distance sets the user's own portion.
     */
    ArrayList<DriveData> myDriveData = new ArrayList<>();
    /**
     * The current user's business drives; they count as distance driven by another party, so the
     * business is charged for them.
     */
    ArrayList<DriveData> myBusinessDrives = new ArrayList<>();
    /**
     * One list per other party, keyed by the userId of its first entry; a party's business drives
     * use that id prefixed with "business", so they form a list apart from the party's personal
     * drives.
     */
    ArrayList<ArrayList<DriveData>> otherDriveData = new ArrayList<>();
    ArrayList<FillData> otherFillData = new ArrayList<>();
    ProgressDialog loadingDialog;
    FloatingActionButton okay;
    /**
     * Holds the references of every active drive and of the user's active fills read here. They
     * are saved with the reconciliation and then set inactive, so the next run starts from new
     * data.
     */
    ArrayList<DocumentReference> forInactivation = new ArrayList<>();
    String dateOfFill;
    /**
     * Own share minus total paid, so a negative value means the user is owed money and a positive
     * one means they owe.
     */
    float myFinalOwed=0f;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconcile);
        // Loading starts here so the ad may be ready by the time the okay button is pressed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Dismissed by whichever step ends the chain: a failed query, no fills by this user, or
        // uiUpdate once every label is shown.
        loadingDialog = ProgressDialog.show(this, "", "Calculating. Please wait...", true);
        reconcileMessage = findViewById(R.id.reconcileMessage);
        // The group's document id builds every collection path used here, and the same object is
        // handed on to MainPage.
        dataSet =(GroupDataSet) getIntent().getSerializableExtra("dataSet");
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        okay = findViewById(R.id.okay);
        okay.setOnClickListener(v -> finished());

        startDataCollection();
    }

    /**
     * Non-pro users with a loaded interstitial reach MainPage after it closes; everyone else goes
     * there at once.
     */
    private void finished(){
        Intent i = new Intent(this, MainPage.class);
        i.putExtra("dataSet", dataSet);
        // The listener is set just before show, so either a close or a failure moves on to
        // MainPage.
        if( !ProCheck.isPro(this.getPackageManager()) && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    startActivity(i);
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
                    startActivity(i);
                }
            });
            interstitialAd.show();
        }else{
            startActivity(i);
        }
    }

    /**
     * Adds one document to the group's Reconciliations subcollection with the retired references,
     * the last fill's date and the per-party amounts. If the write fails, inactivation never
     * starts, so the same drives and fills stay active and are counted again on the next run.
     */
    private void saveReconcile(Map<String, Float> info){
        ReconciliationData data = new ReconciliationData(forInactivation, dateOfFill, info);
        db.collection("GroupDataSets/"+dataSet.getDocumentId()+"/Reconciliations").add(data)
                .addOnSuccessListener(documentReference -> {
                    Toast.makeText(Reconcile.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                    // Only a saved reconciliation retires its drives and fills.
                    inactivateOldFiles();
                })
                .addOnFailureListener(e -> Toast.makeText(Reconcile.this,"Something went wrong saving", Toast.LENGTH_SHORT).show());
    }

    /**
     * Sorts the group's active drives into the user's personal drives, the user's business drives
     * and per-party lists for everyone else. Fills are read only after this query succeeds; on
     * failure nothing else runs and the dialog closes.
     */
    private void startDataCollection(){
        // Only drives still marked active are read, so drives retired by an earlier reconciliation
        // drop out.
        db.collection("GroupDataSets/"+dataSet.getDocumentId()+"/Drives").whereEqualTo("active", true).get().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                for(QueryDocumentSnapshot q : task.getResult()){
                    // Every active drive is recorded for retirement whoever owns it, since the
                    // reconciliation uses the whole pool of distance.
                    forInactivation.add(q.getReference());
                    DriveData d = q.toObject(DriveData.class);
                    if(!d.isJointDrive()){
                        if(d.getUserId().equals(mAuth.getUid())){
                            if(!d.isBusiness()){ //not my business
                                myDriveData.add(d);
                            }else{ //this is my business
                                myBusinessDrives.add(d);
                            }
                        }else{
                            //this is from someone else
                            String userId = d.getUserId();
                            if(d.isBusiness()){
                                // The prefix keeps a party's business distance in its own list and
                                // lets the stored key be recognised later by "business".
                                userId = "business"+userId;
                            }
                            // The prefixed id is written back so the grouping check below and the
                            // owed map built later both see it.
                            d.setUserId(userId);
                            boolean added = false;
                            // Linear search for the party's list; a list is created only with its
                            // first entry, so get(0) always exists.
                            for(ArrayList<DriveData> partyDrives : otherDriveData){
                                if(partyDrives.get(0).getUserId().equals(userId)){
                                    partyDrives.add(d);
                                    added = true;
                                    break;
                                }
                            }
                            if(!added){
                                ArrayList<DriveData> partyDrives = new ArrayList<>();
                                partyDrives.add(d);
                                otherDriveData.add(partyDrives);
                            }
                        }
                    }else{
                        //joint drive: split the distance among everyone in the drive
                        d.setEndKM(d.getEndKM()/(d.getUsersInDrive().size()+1));
                        // Dividing both readings by the same count divides the distance too: start
                        // 1000, end 1090 with two listed users gives 333.33 and 363.33, a 30 km
                        // share for each of three people.
                        d.setStartKM(d.getStartKM()/(d.getUsersInDrive().size()+1));
                        // Everyone in the drive: the listed users and its owner.
                        ArrayList<String> parties = new ArrayList<>(d.getUsersInDrive());
                        // The owner is added only when not already listed, so nobody receives two
                        // copies of the drive.
                        if(!parties.contains(d.getUserId())) parties.add(d.getUserId());
                        // The current user keeps the divided drive object itself, relabelled with
                        // their id, whether they are listed or the owner.
                        if(d.getUsersInDrive().contains(mAuth.getUid())|| d.getUserId().equals(mAuth.getUid())){
                            d.setUserId(mAuth.getUid());
                            myDriveData.add(d);
                        }
                        // Each other party, the owner included, gets a separate copy with the
                        // same divided distance, grouped as above.
                        for(String user : parties){
                            // The current user is skipped because their share was added above; the
                            // others get new objects so each can carry its own userId.
                            if(!user.equals(mAuth.getUid())){
                                boolean added = false;
                                for(ArrayList<DriveData> partyDrives : otherDriveData){
                                    if(partyDrives.get(0).getUserId().equals(user)){
                                        partyDrives.add(new DriveData(d.getStartKM(), d.getEndKM(), d.getDate(), user, d.getUsersInDrive(), d.isJointDrive(), d.isActive(), d.isBusiness()));
                                        added = true;
                                        break;
                                    }
                                }
                                if(!added){
                                    ArrayList<DriveData> partyDrives = new ArrayList<>();
                                    partyDrives.add(new DriveData(d.getStartKM(), d.getEndKM(), d.getDate(), user, d.getUsersInDrive(), d.isJointDrive(), d.isActive(), d.isBusiness()));
                                    otherDriveData.add(partyDrives);
                                }
                            }
                        }
                    }
                }
                // Fills are read only after every drive is sorted, so startReconciliation never
                // sees partial drive lists.
                startFillDataCollection();
            }else{
                // On a failed drive query nothing is shown or saved.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Only the current user's fills enter the total cost and are retired with this
     * reconciliation; the other fills are just collected and stay active for their payer's.
     */
    private void startFillDataCollection(){
        db.collection("GroupDataSets/"+dataSet.getDocumentId()+"/Fills").whereEqualTo("active", true).get().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                for(QueryDocumentSnapshot q : task.getResult()){
                    FillData f = q.toObject(FillData.class);
                    if(f.getUserId().equals(mAuth.getUid())) {
                        forInactivation.add(q.getReference());
                        myFillData.add(f);
                    }else{
                        otherFillData.add(f);
                    }
                }
                //reconcile once, after all fills have been collected, when the user paid any
                if(!myFillData.isEmpty()){
                    startReconciliation();
                }else{
                    loadingDialog.dismiss();
                }
            }else{
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Turns summed distances into shares of the user's fill cost: each share is that distance over
     * the total distance times the cost. Example: 100 km personal, 50 km business, one other party
     * with 250 km and fills of 80 $ give a total of 400 km, an own share of 20, myFinalOwed of 20
     * - 80 = -60, business 10 and the other party 50.
     */
    private void startReconciliation(){
        // Shows the dialog again; it stays up until uiUpdate dismisses it.
        loadingDialog.show();
        float myKm = 0f;
        for(DriveData d : myDriveData){
            myKm += (d.getEndKM()-d.getStartKM());
        }

        // Everything not driven personally by the user, including the user's own business drives.
        float otherKm = 0f;

        for(DriveData d : myBusinessDrives){
            otherKm += d.getEndKM() - d.getStartKM();
        }

        for(ArrayList<DriveData> partyDrives: otherDriveData){
            for(DriveData d:partyDrives){
                otherKm += d.getEndKM() - d.getStartKM();
            }
        }

        float totalCost = 0f;
        for(FillData f : myFillData){
            totalCost +=f.getCost();
            // Ends as the date of the last fill in query order.
            dateOfFill = f.getDate();
        }
        //calculate
        float totalKm = myKm+otherKm;
        float myProportion = myKm/totalKm;
        float myTotalCost =myProportion*totalCost;
        myFinalOwed = myTotalCost - totalCost;

        HashMap<String, Float> otherUsersFinalOwed = new HashMap<>();

        DecimalFormat round = new DecimalFormat("0.00");

        float businessKm = 0f;
        for(DriveData d : myBusinessDrives){
            businessKm += d.getEndKM() - d.getStartKM();
            // businessKm accumulates and every pass writes the same key, the current uid, so the
            // entry left is the whole business share: 30 then 20 km over 400 km and 80 $ leaves
            // 10.00. Formatting to "0.00" and parsing back rounds to cents.
            otherUsersFinalOwed.put(d.getUserId(), Float.parseFloat(round.format((businessKm/totalKm)*totalCost)));
        }

        for(ArrayList<DriveData> partyDrives: otherDriveData){
            float thisOtherKm=0f;
            // Ends as the list's key, which every entry in the list shares.
            String whoId ="";
            for(DriveData d:partyDrives){
                thisOtherKm += d.getEndKM() - d.getStartKM();
                whoId = d.getUserId();
            }
            otherUsersFinalOwed.put(whoId, Float.parseFloat(round.format((thisOtherKm/totalKm)*totalCost)));
        }
        // The user's amount is passed without its sign; uiUpdate picks the wording from
        // myFinalOwed.
        uiUpdate(round.format(Math.abs(myFinalOwed)), otherUsersFinalOwed);
        Map<String, Float> info = new HashMap<>();
        for(Map.Entry<String, Float> entry : otherUsersFinalOwed.entrySet()){
            String key = entry.getKey();
            // The user's business entry is stored under "business" plus the uid, freeing the bare
            // uid for the user's own share added next; all other keys are stored unchanged.
            if(key.trim().equals(mAuth.getCurrentUser().getUid())){
                key="business"+key;
            }
            info.put(key, entry.getValue());
        }
        // The user's own share is stored unrounded.
        info.put(mAuth.getCurrentUser().getUid(), myTotalCost);
        saveReconcile(info);
    }

    /**
     * Builds an HTML body with the user's amount and one line per labelled party and hands it to
     * EmailHelper on a new thread, off the UI thread; any exception is printed and no email goes
     * out.
     */
    private void sendConfirmationEmail(String amount, HashMap<String, Float> otherUserDict) {
        Thread thread = new Thread(() -> {
            try {
                StringBuilder message = new StringBuilder();
                message.append("Hello ");
                message.append(mAuth.getCurrentUser().getDisplayName());
                message.append("<br/><br/>");

                message.append("You just added a new fill, and are owed in total ");
                message.append(amount);
                message.append("$. Each user in the group owes you the following: <br/><br/>");

                // Keys here are the display labels built in uiUpdate, not uids.
                for (Map.Entry<String, Float> m : otherUserDict.entrySet()) {
                    String key = m.getKey();
                    Float val = m.getValue();
                    message.append(key);
                    message.append(": ");
                    message.append(val.toString());
                    message.append("$");
                    message.append("<br/>");
                }

                EmailHelper emailHelper = new EmailHelper("Recent Mileage Tracker Fill", message.toString(), mAuth.getCurrentUser().getEmail());
                emailHelper.PostEmailRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Sets active to false on each referenced drive and fill so the next active-only queries skip
     * them; each update is independent and its result triggers nothing further.
     */
    private void inactivateOldFiles(){
        for(DocumentReference d : forInactivation){
            d.update("active", false).addOnSuccessListener(aVoid -> {

            }).addOnFailureListener(e -> {

            });
        }
    }

    /**
     * Names come from asynchronous Users lookups, so the layout's child count reaching the entry
     * count marks completion. Only then is the dialog dismissed and the email sent. A failed
     * lookup, or one that finds no user, labels the entry with the uid. When myFinalOwed is
     * exactly 0, no message is set.
     */
    private void uiUpdate(String amount, HashMap<String, Float> otherUserDict){
        LinearLayout otherOwed = findViewById(R.id.otherOwed);
        HashMap<String, Float> owedByName = new HashMap<>();
        if(myFinalOwed>0) {
            reconcileMessage.setText("You owe " + amount);
        }else if(myFinalOwed<0){
            reconcileMessage.setText("You are owed " + amount + " $");
        }

        if(!otherUserDict.isEmpty()){
            for(Map.Entry<String, Float> m : otherUserDict.entrySet()){
                String key = m.getKey();
                Float val = m.getValue();
                // In this map the bare current uid marks the user's business, because the user's
                // own share is added only to the saved map.
                if(key.equals(mAuth.getCurrentUser().getUid())){
                    otherOwed.addView(getLabelView("Your business owes "+val.toString()+" $"));
                    owedByName.put("Your business", val);
                    // This branch adds its view at once, so it too can finish the count when it is
                    // the last entry.
                    if(otherOwed.getChildCount()==otherUserDict.size()){
                        loadingDialog.dismiss();
                        sendConfirmationEmail(amount,owedByName);
                    }
                }else{
                    if(key.contains("business")){
                        // Drops the eight characters of "business" to get the uid to look up.
                        String newId = key.substring(8);
                        db.collection("Users").document(newId).get().addOnCompleteListener(task -> {
                            UserData u = task.isSuccessful() ? task.getResult().toObject(UserData.class) : null;
                            String name = u != null ? u.getDisplayName() : newId;
                            otherOwed.addView(getLabelView(name+"s business"+" owes "+val.toString()+" $"));
                            owedByName.put(name+"s business", val);
                            if(otherOwed.getChildCount()==otherUserDict.size()){
                                loadingDialog.dismiss();
                                sendConfirmationEmail(amount,owedByName);
                            }
                        });
                    }else{
                        db.collection("Users").document(key).get().addOnCompleteListener(task -> {
                            UserData u = task.isSuccessful() ? task.getResult().toObject(UserData.class) : null;
                            String name = u != null ? u.getDisplayName() : key;
                            otherOwed.addView(getLabelView(name+" owes "+val.toString()+" $"));
                            owedByName.put(name, val);
                            if(otherOwed.getChildCount()==otherUserDict.size()){
                                loadingDialog.dismiss();
                                sendConfirmationEmail(amount, owedByName);
                            }
                        });
                    }
                }
            }

        }else{
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds one row for the owed list: 25 sp black text in the fontForText style with 16 px
     * bottom padding; size and colour are set after the style, so they override it.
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
