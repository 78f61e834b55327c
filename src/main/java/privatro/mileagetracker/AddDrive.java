/*
 * Records one drive for a shared mileage group and adds it to that group's Drives collection in
 * Firestore. onCreate reads the group from the "dataSet" intent extra, starts the member-name
 * lookups that fill the driver picker, and stops the joint and business boxes from both being
 * ticked. The start reading is stored through SharedPreferenceManager on every edit and put back
 * on the next onCreate. It is cleared once a drive is saved or queued offline. save() maps the
 * picker's ticks back to member ids in the same order fillSpinner built them, checks the three
 * text fields and writes a new DriveData.
 */
package privatro.mileagetracker;

import android.app.DatePickerDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class AddDrive extends AppCompatActivity {
    EditText startKmInput;
    EditText endKmInput;
    EditText dateInput;
    FloatingActionButton saveButton;
    SharedPreferenceManager sharedPreferenceManager;
    FirebaseFirestore db;
    FirebaseAuth mAuth;
    CheckBox jointDrive;
    TextView warningMessage;
    CheckBox businessDrive;
    MultiSpinner multiSpinner;
    GroupDataSet dataSet;
    /**
     * Holds the date last picked. The dialog opens on it, today at first, and updateLabel formats
     * it into dateInput.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_drive);
        setTitle("Add Drive");
        sharedPreferenceManager = new SharedPreferenceManager(this);
        startKmInput = findViewById(R.id.startKMInput);
        endKmInput = findViewById(R.id.endKmInput);
        dateInput = findViewById(R.id.dateInput);
        saveButton = findViewById(R.id.saveDrive);
        jointDrive = (CheckBox)findViewById(R.id.jointDrive);
        warningMessage = findViewById(R.id.warning_message);
        businessDrive = (CheckBox)findViewById(R.id.businessDrive);
        saveButton.setOnClickListener(view -> save());
        multiSpinner = findViewById(R.id.multi_spinner);
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // fillSpinner and save both read this group, so the starting intent must carry a
        // GroupDataSet under "dataSet".
        dataSet = (GroupDataSet) getIntent().getSerializableExtra("dataSet");

        // Runs before the checkbox listeners are set. It hides the picker, which stays hidden
        // until jointDrive is ticked.
        fillSpinner();
        // Ticking joint shows the picker and, if business is ticked, unticks it. That fires the
        // business listener with false, which does nothing, so the two listeners do not bounce.
        jointDrive.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                multiSpinner.setVisibility(View.VISIBLE);
                if(businessDrive.isChecked()){
                    Snackbar.make(saveButton, "You cannot mix business drives and shared drives", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    businessDrive.setChecked(false);
                }
            } else {
                multiSpinner.setVisibility(View.INVISIBLE);
            }
        });
        // Mirror of the joint rule: ticking business unticks joint, whose listener then hides the
        // picker.
        businessDrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(jointDrive.isChecked()){
                        Snackbar.make(saveButton, "You cannot mix business drives and shared drives", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        jointDrive.setChecked(false);
                    }
                }
            }
        });
        if(sharedPreferenceManager.getStartKm() != null) {
            // Set before the watcher below is attached, so restoring the value does not write it
            // back.
            startKmInput.setText(sharedPreferenceManager.getStartKm());
        }
        startKmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Writes the whole text on every change, so the stored reading always matches the
                // field.
                sharedPreferenceManager.setStartKm(startKmInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // DatePicker months are zero-based like Calendar.MONTH, so the value is stored as given.
        DatePickerDialog.OnDateSetListener date =  (view, year, month, day) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateLabel();
        };
        dateInput.setOnClickListener(view -> new DatePickerDialog(AddDrive.this, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());
    }
    /**
     * Looks up each member's display name, skipping the current user, and fills the picker once
     * every other member has answered. With three members, the items are set when the second name
     * arrives. If any lookup fails or finds no user, the picker stays empty.
     */
    private void fillSpinner() {
        ArrayList<String> userNames = new ArrayList<>();
        // The names in the order of the ids that save() matches the picker's positions against.
        ArrayList<String> others = new ArrayList<>(dataSet.getUserIds());
        others.remove(mAuth.getUid());
        String[] names = new String[others.size()];
        multiSpinner.setVisibility(View.INVISIBLE);
        // One read per member, the current user included. Answers come back in any order, which is
        // why names is filled by each id's index in others rather than in arrival order. For
        // example, ids [a, me, b] give others [a, b], and b's name lands in slot 1 even if it
        // arrives first.
        for(String uid : dataSet.getUserIds()) {
            db.collection("Users").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if(task.isSuccessful() && task.getResult().exists()) {
                        UserData userData = task.getResult().toObject(UserData.class);
                        if(!uid.trim().equals(mAuth.getUid())) {
                            userNames.add(userData.getDisplayName());
                            names[others.indexOf(uid)] = userData.getDisplayName();
                        }
                        // Counts only other members' names. When the current user is the only
                        // member the target is 0, so his own answer sets an empty item list.
                        if(userNames.size() == dataSet.getUserIds().size()-1){
                            // The selection callback does nothing; save reads getSelected()
                            // directly.
                            multiSpinner.setItems(Arrays.asList(names), "Select other drivers", selected -> {});
                        }
                    }
                }
            });
        }
    }
    private void updateLabel() {
        // Two-digit month, day and year separated by slashes. Locale.US fixes the digits and order
        // whatever the device locale.
        String myFormat = "MM/dd/yy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        dateInput.setText(dateFormat.format(myCalendar.getTime()));
    }
    private void save() {
        // Ids of the other members ticked in the picker, stored on the drive.
        ArrayList<String> usersInGroup = new ArrayList<>();
        /*
        * checks which users are on this drive
         */
        ArrayList<String> users = new ArrayList<>();
        users.addAll(dataSet.getUserIds());
        // Rebuilds the same list as fillSpinner's others, so position i in getSelected() is the
        // same member as users.get(i). For example, users [a, b] with selection [false, true]
        // gives usersInGroup [b].
        users.remove(mAuth.getUid());
        int i = 0;
        for(boolean b : multiSpinner.getSelected()) {
            if(b){
                usersInGroup.add(users.get(i));
            }
            i++;
        }
        // Only emptiness is checked before the texts are parsed as floats; otherwise a snackbar
        // asks for all fields.
        if(dateInput.getText().length() > 0 && startKmInput.getText().length() > 0 && endKmInput.getText().length() > 0) {
            // The literal true fills the slot that EditDrive fills from oldDrive.isActive(), so
            // every new drive starts active.
            DriveData driveData = new DriveData(
                    Float.parseFloat(startKmInput.getText().toString()),
                    Float.parseFloat(endKmInput.getText().toString()),
                    dateInput.getText().toString(),
                    mAuth.getUid(),
                    usersInGroup,
                    jointDrive.isChecked(),
                    true,
                    businessDrive.isChecked());
            // add() lets Firestore pick the document id inside this group's Drives subcollection.
            db.collection("GroupDataSets/" + dataSet.getDocumentId() + "/Drives")
                    .add(driveData)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            Toast.makeText(AddDrive.this, "Added successfully", Toast.LENGTH_SHORT).show();
                            // Clearing the stored start reading means the next AddDrive opens with
                            // an empty start field.
                            sharedPreferenceManager.setStartKm("");
                            finish();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(AddDrive.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    // Closes on failure too, so a failed drive has to be entered again.
                    finish();
                }
            });
            // Offline, Firestore keeps the write locally and the success listener waits for the
            // server. The screen therefore clears the start reading and closes here instead.
            if(!isNetworkAvailable()) {
                sharedPreferenceManager.setStartKm("");
                Toast.makeText(AddDrive.this, "Your data will be synced when you return online", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Snackbar.make(saveButton, "Fill all fields before saving", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, hence the null check
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_data_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.go_back) {
            goBack();
        }

        // Every menu item is reported as handled; only go_back does anything.
        return true;
    }

    private void goBack() {
        finish();
    }
}
