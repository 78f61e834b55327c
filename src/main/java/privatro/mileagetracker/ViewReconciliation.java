/*
 * Shows one reconciliation: each document it references is read from Firestore and sorted into the
 * current user's personal and business drives, other users' drives grouped per person, joint
 * drives and fills. onCreate first reads the user's preferred distance unit, then calls
 * fillDriveDataList, which issues one read per document and calls DisplayData when the last read
 * completes. DisplayData builds the text rows and looks up other users' display names, closing the
 * loading dialog once those lookups finish. Each drive row opens ViewDrive when tapped, and the
 * menu either closes the screen or opens ReconcilePastFill when payment info exists.
 */
package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewReconciliation extends AppCompatActivity {
    ReconciliationData reconciliationData;
    LinearLayout userEntriesSection;
    LinearLayout splitEntriesList;
    TextView sharedMessage;
    FirebaseFirestore db;
    ArrayList<DriveData> myDrives = new ArrayList<>();
    /**
     * One inner list per other user, or per user's business drives; the first entry's user id is
     * the key used to find the list.
     */
    ArrayList<ArrayList<DriveData>> otherDrives = new ArrayList<>();
    /**
     * Joint drives, shown apart with the distance divided among the people in the drive.
     */
    ArrayList<DriveData> splitEntries = new ArrayList<>();
    ArrayList<FillData> fills = new ArrayList<>();
    ArrayList<DriveData> myBusiness = new ArrayList<>();
    ProgressDialog loadingDialog;
    /**
     * Suffix appended to every distance shown; replaced by the user's preferred unit when the
     * profile sets one.
     */
    String unitExtension = "Km";
    FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_reconciliations);
        // The reconciliation arrives as a serializable extra and is converted back before any
        // document reads start.
        reconciliationData = ((SerializableReconciliationData) getIntent().getSerializableExtra("reconciliation")).convertToData();
        userEntriesSection = findViewById(R.id.userViews);
        splitEntriesList = findViewById(R.id.splitEntries);
        sharedMessage = findViewById(R.id.message_view3);
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // The unit must be known before rows are built, so loading starts only inside this
        // callback; a failed profile read still loads, keeping the "Km" default.
        db.collection("Users").document(mAuth.getCurrentUser().getUid()).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                UserData userData = task.getResult().toObject(UserData.class);
                if (userData.getPreferedUnit() != null){
                    unitExtension = userData.getPreferedUnit() ;
                }
                fillDriveDataList();
            }else {
                fillDriveDataList();
            }
        });
    }

    private void fillDriveDataList() {
        // The dialog stays up until the other users' name lookups in DisplayData finish, or until
        // DisplayData sees no other users.
        loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        loadingDialog.show();
        // Both containers are emptied so a reload does not append rows to earlier ones.
        userEntriesSection.removeAllViews();
        splitEntriesList.removeAllViews();
        AtomicInteger readCount = new AtomicInteger();
        for (DocumentReference ref : reconciliationData.getDocuments()){
            ref.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()){
                    // A document with a "cost" field is treated as a fill; every other document is
                    // read as a drive.
                    if (task.getResult().contains("cost")){
                        fills.add(task.getResult().toObject(FillData.class));
                    }else{
                        DriveData driveData = task.getResult().toObject(DriveData.class);
                        // The document id is kept on the drive so the drive can be passed on with
                        // its row.
                        driveData.setDocumentId(ref.getId());
                        if (!driveData.isJointDrive()){
                            if (!driveData.getUserId().equals(mAuth.getUid())) {
                                boolean foundPersonsList = false;
                                String id = driveData.getUserId();
                                if (driveData.isBusiness()){
                                    // Business drives of another user get their own group, e.g.
                                    // user "u1" becomes key "businessu1", separate from "u1".
                                    id = "business"+id;
                                }
                                for (ArrayList<DriveData> list : otherDrives) {
                                    // Only the first entry's id is compared, and that entry's id
                                    // was rewritten to the key when its list was created.
                                    if (list.get(0).getUserId().equals(id)) {
                                        foundPersonsList = true;
                                        list.add(driveData);
                                        break;
                                    }
                                }
                                if (!foundPersonsList) {
                                    ArrayList<DriveData> list = new ArrayList<>();
                                    // Rewriting the first drive's user id to the key lets later
                                    // drives of the same group match it.
                                    driveData.setUserId(id);
                                    list.add(driveData);
                                    otherDrives.add(list);
                                }
                            }else{
                                if (driveData.isBusiness()){
                                    myBusiness.add(driveData);
                                }else {
                                    myDrives.add(driveData);
                                }

                            }
                        }else{
                            splitEntries.add(driveData);
                        }
                    }
                }
                readCount.getAndIncrement();
                // Reads finish in any order, so the counter rather than the loop position
                // decides when to render. DisplayData runs once every document in the
                // reconciliation has been read or has failed to be.
                if (readCount.get() == reconciliationData.getDocuments().size()){
                    DisplayData();
                }
            });
        }
    }
    
    /**
     * Adds rows in a fixed order: own drives, own business drives, then one block per other group,
     * with a total after each non-empty block.
     */
    void DisplayData(){
        if (myDrives.size() > 0){
            userEntriesSection.addView(getLabelView("My Drives"));
        }
        float total = 0;
        for (DriveData myDrive : myDrives) {
            // Distance is end minus start reading, e.g. 1250 - 1200 gives 50.0 Km.
            total += myDrive.getEndKM() - myDrive.getStartKM();
            userEntriesSection.addView(getView((myDrive.getEndKM() - myDrive.getStartKM()) + " " + unitExtension, myDrive));
        }
        if (total > 0.0f){
            userEntriesSection.addView(getView("Total: "+total + " " + unitExtension));
        }
        if (myBusiness.size() > 0){
            userEntriesSection.addView(getLabelView("My Business Drives"));
        }
        // The running total is reset so business distance is not added to personal distance.
        total = 0;
        for (DriveData myDrive : myBusiness) {
            total += myDrive.getEndKM() - myDrive.getStartKM();
            userEntriesSection.addView(getView((myDrive.getEndKM() - myDrive.getStartKM()) + " " + unitExtension, myDrive));
        }
        if (total > 0.0f){
            userEntriesSection.addView(getView("Total: "+total + " " + unitExtension));
        }
        // A one-element array so the count can be changed inside the lambda below.
        int[] count = {0};
        for (ArrayList<DriveData> list : otherDrives){
            // The label starts empty and gets the person's name when the async user lookup
            // returns.
            TextView label = (TextView) getLabelView();
            userEntriesSection.addView(label);
            total = 0;
            for (DriveData drive : list){
                total += drive.getEndKM() - drive.getStartKM();
                userEntriesSection.addView(getView(drive.getEndKM()-drive.getStartKM() + " "+unitExtension, drive));
            }
            userEntriesSection.addView(getView("Total: "+total + " " + unitExtension));
            // business lists carry the user id prefixed with "business"
            String id = list.get(0).getUserId().contains("business") ? list.get(0).getUserId().substring(8) : list.get(0).getUserId();
            db.collection("Users").document(id).get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult().exists()){
                    UserData data = task.getResult().toObject(UserData.class);
                    // The business flag comes from the drive itself, not from the prefixed id.
                    if (list.get(0).isBusiness()) {
                        label.setText(data.getDisplayName() + " Business");
                    }else {
                        label.setText(data.getDisplayName());
                    }
                }
                count[0]++;
                // The dialog closes once every group's lookup has returned, whether it succeeded
                // or not.
                if (count[0] == otherDrives.size()){
                    loadingDialog.dismiss();
                }
            });

        }
        // With no other groups no lookup runs, so the dialog is closed here instead.
        if (otherDrives.size() == 0)
            loadingDialog.dismiss();

        // The layout's existing message view is shown only when there are no joint drives.
        if (splitEntries.size() == 0)
            splitEntriesList.addView(sharedMessage);
        for (DriveData split : splitEntries){
            if (split.getUsersInDrive() != null) {
                // The share counts the other users plus the driver, e.g. 90 Km with 2 others gives
                // 30.0 Km each.
                splitEntriesList.addView(getView((split.getEndKM() - split.getStartKM()) + " " + unitExtension + " - " + ((split.getEndKM() - split.getStartKM()) / (split.getUsersInDrive().size() + 1)) + " "+ unitExtension +" each", split));
            }else{
                // With no user list the drive is split between two people.
                splitEntriesList.addView(getView((split.getEndKM() - split.getStartKM()) + " " + unitExtension + " - " + ((split.getEndKM() - split.getStartKM()) / 2) + " "+ unitExtension + " each", split));
            }
        }
        // Each fill sets the title again, so when there are several the last one read is the one
        // shown.
        for (FillData fill : fills){
            setTitle("Cost "+fill.getCost()+"$");
        }
    }
    /**
     * Bold, spaced text used for the total rows, which have no click action.
     */
    private TextView getView(String text){
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,30,0,0);
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        textView.setTextColor(Color.BLACK);
        return  textView;
    }
    private View getLabelView(String label){
        TextView textView = new TextView(this);
        textView.setText(label);
        textView.setPadding(0,8,0,16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }
    /**
     * Same style as the titled label but with no text, so the caller can fill it in later.
     */
    private View getLabelView(){
        TextView textView = new TextView(this);
        textView.setPadding(0,8,0,16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }
    /**
     * Drive rows open ViewDrive for that drive, passing along the "dataSet" extra this screen was
     * started with.
     */
    private TextView getView(String text, DriveData data){
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        textView.setTextColor(Color.BLACK);
        textView.setOnClickListener(view -> {
            Intent intent = new Intent(ViewReconciliation.this, ViewDrive.class);
            intent.putExtra("driveData", data);
            intent.putExtra("dataSet", getIntent().getSerializableExtra("dataSet"));
            startActivity(intent);
        });
        return textView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_rec, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than go_back opens the past payment view.
        if (id == R.id.go_back){
            goBack();
        }else {
            viewRec();
        }
        return true;
    }

    private void viewRec() {
        // Past payment data is only offered when the reconciliation has payment info; otherwise a
        // snackbar explains why nothing opens.
        if (reconciliationData.getPaymentInfo() != null){
            Intent intent = new Intent(ViewReconciliation.this, ReconcilePastFill.class);
            intent.putExtra("reconciliation", new SerializableReconciliationData(reconciliationData));
            startActivity(intent);
        }else {
            Snackbar.make(splitEntriesList, "This fill is not eligible for viewing past payment data", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    private void goBack(){
        this.finish();
    }
}
