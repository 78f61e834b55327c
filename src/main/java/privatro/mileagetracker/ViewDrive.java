/*
 * Shows one drive that arrives in the intent extras "driveData" and "dataSet". Its distances are
 * labelled with the signed-in user's preferred unit, read from the Users collection. For a joint
 * drive, it lists the drivers by looking up each member's display name. Both Firestore reads
 * finish asynchronously after onCreate returns, so the text views fill in later. Edit passes the
 * same drive and group to EditDrive, and delete marks the drive inactive instead of removing its
 * document.
 */
package privatro.mileagetracker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

public class ViewDrive extends AppCompatActivity {

    FirebaseFirestore db;

    TextView date;
    TextView startKm;
    TextView endKm;
    TextView totalKm;
    TextView drivers;
    FloatingActionButton edit;
    FloatingActionButton delete;

    /**
     * Both are set from intent extras in onCreate; dataSet supplies the group document id that
     * deleteDrive uses to build the Drives subcollection path.
     */
    DriveData driveData;
    GroupDataSet dataSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_drive);

        //Reference to the firebase firestore
        db =  FirebaseFirestore.getInstance();

        //Get refernece to text views
        date = findViewById(R.id.date);
        startKm = findViewById(R.id.startKm);
        endKm = findViewById(R.id.endKm);
        totalKm = findViewById(R.id.totalKm);

        //Get reference to buttons
        edit = findViewById(R.id.editDrive);
        delete = findViewById(R.id.deleteDrive);

        //Get references to members fields
        drivers = findViewById(R.id.drivers);

        //Get reference to the given drive and group
        driveData = (DriveData) getIntent().getSerializableExtra("driveData");
        // The caller must put both extras as Serializable objects; driveData is read without a
        // null check by the unit lookup and by setupDriversView.
        dataSet = (GroupDataSet) getIntent().getSerializableExtra("dataSet");

        //Get user data to decide to display in kilometers or miles
        db.collection("Users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .get().addOnCompleteListener(userTask -> {
                                if(userTask.isSuccessful()){
                                    // toObject maps the document's displayName and preferedUnit
                                    // fields onto UserData through its no-argument constructor and
                                    // setters.
                                    UserData userData = userTask.getResult().toObject(UserData.class);
                                    // A stored unit goes into every label: with unit "Km", start
                                    // 100 and end 142, the views read "Start Km: 100", "End Km:
                                    // 142" and "Total Km: 42".
                                    if (userData.getPreferedUnit() != null) {
                                        //Set the information displays for the drive
                                        date.setText("Date: " + this.driveData.getDate());
                                        startKm.setText("Start " + userData.getPreferedUnit() + ": " + this.driveData.getStartKM());
                                        endKm.setText("End " + userData.getPreferedUnit() + ": " + this.driveData.getEndKM());
                                        totalKm.setText("Total " + userData.getPreferedUnit() + ": " +
                                                (this.driveData.getEndKM() - this.driveData.getStartKM()));
                                    }
                                    else{
                                        //Set the information displays for the drive
                                        date.setText("Date: " + this.driveData.getDate());
                                        // With no stored unit the labels use the neutral word
                                        // "Distance", and the total is still end minus start.
                                        startKm.setText("Start Distance: " + this.driveData.getStartKM());
                                        endKm.setText("End Distance: " + this.driveData.getEndKM());
                                        totalKm.setText("Total Distance: " +
                                                (this.driveData.getEndKM() - this.driveData.getStartKM()));
                                    }
                                }
                                else {
                                    //Set the information displays for the drive
                                    date.setText("Date: " + driveData.getDate());
                                    startKm.setText("Start Distance: " + driveData.getStartKM());
                                    endKm.setText("End Distance: " + driveData.getEndKM());
                                    totalKm.setText("Total Distance: " +
                                            (driveData.getEndKM() - driveData.getStartKM()));
                                }
            });

        //Set members view
        setupDriversView();

        edit.setOnClickListener(view -> {
            editDrive();
        });

        delete.setOnClickListener(view -> {
            deleteDrive();
        });

    }

    /**
     * Does nothing for a drive that is not joint, so the drivers view keeps its layout text. Each
     * member document is fetched separately, and names are appended in the order the reads
     * complete, which may differ from the order of the ids.
     */
    private void setupDriversView() {
        if (driveData.isJointDrive()) {
            final ArrayList<String> userNames = new ArrayList<>();
            final ArrayList<String> userIds = new ArrayList<>();

            if (driveData.getUsersInDrive() != null)
                userIds.addAll(driveData.getUsersInDrive());
            // The drive's own userId is added after the listed members, so two entries in
            // usersInDrive lead to three lookups.
            userIds.add(driveData.getUserId());

            for (String memberId: userIds){
                db.collection("Users").document(memberId).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult().exists()) {

                        userNames.add(task.getResult().toObject(UserData.class).getDisplayName());
                        // The text is set once, only when every lookup has found its user and the
                        // name count equals the id count.
                        if (userNames.size() == userIds.size())
                            drivers.setText("Drivers: " + toCSS(userNames));
                    }
                });
            }
        }
    }

    /**
     * Turn an arraylist of strings into a comma separated string
     *
     * @param arrayList - the array list of strings
     * @return the comma separated string
     */
    private String toCSS(ArrayList<String> arrayList){
        // Adds ", " after every element except the last, so ["A", "B", "C"] becomes "A, B, C", a
        // single element gets no separator, and an empty list gives "".
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < arrayList.size(); i++){
            builder.append(arrayList.get(i));
            if (i != arrayList.size() - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private void deleteDrive() {
        // This is a soft delete: the drive document under the group's Drives subcollection gets
        // active set to false, and its other fields stay as they are.
        db.collection("GroupDataSets/"+ dataSet.getDocumentId() + "/Drives")
                .document(driveData.getDocumentId()).update("active", false)
                .addOnSuccessListener(v -> {
                    Toast.makeText(this,
                        "Drive Deactivated", Toast.LENGTH_SHORT).show();
                        finish();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this,
                    "Something went wrong, try again", Toast.LENGTH_SHORT).show();
                });
        // While offline the write is queued and its success listener waits for the backend, so the
        // screen closes at once with a sync notice instead of staying open.
        if (!isNetworkAvailable()) {
            Toast.makeText(this,
                    "Your data will be synced when you return online", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void editDrive() {
        // EditDrive gets the drive under the key "oldDrive" together with the same group.
        Intent intent = new Intent(this, EditDrive.class);
        intent.putExtra("oldDrive", driveData);
        intent.putExtra("dataSet", dataSet);
        startActivity(intent);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_data_menu, menu);
        return true;
    }

    /**
     * Every item is reported as handled, but only go_back closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.go_back){
            goBack();
        }
        return true;
    }

    private void goBack() {
        finish();
    }

}
