/*
 * Edits an existing drive, passed as "oldDrive" with its group as "dataSet", and writes it back
 * over the same Firestore document. onCreate fills the fields from oldDrive, and the date picker
 * works as in AddDrive. save() checks that all three fields are filled and takes the new readings
 * and date. It keeps oldDrive's members, joint, active and business values, records the current
 * user's id, and replaces the document with set().
 */
package privatro.mileagetracker;

import android.app.DatePickerDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditDrive extends AppCompatActivity {
    EditText startKmInput;
    EditText endKmInput;
    EditText dateInput;
    FloatingActionButton saveButton;
    SharedPreferenceManager sharedPreferenceManager;
    FirebaseFirestore db;
    FirebaseAuth mAuth;
    DriveData oldDrive;
    GroupDataSet dataSet;
    /**
     * Starts at today rather than oldDrive's date, since the stored date text is not parsed; the
     * dialog opens there.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_drive);
        setTitle("Edit Drive");
        dataSet = (GroupDataSet) getIntent().getSerializableExtra("dataSet");
        // Must carry its documentId, which save uses to target the document being replaced.
        oldDrive = (DriveData) getIntent().getSerializableExtra("oldDrive");
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        sharedPreferenceManager = new SharedPreferenceManager(this);
        startKmInput = findViewById(R.id.startKMInput);
        endKmInput = findViewById(R.id.endKmInput);
        dateInput = findViewById(R.id.dateInput);
        saveButton = findViewById(R.id.saveDrive);
        saveButton.setOnClickListener(view ->  save());
        if(sharedPreferenceManager.getStartKm() != null) {
            startKmInput.setText(sharedPreferenceManager.getStartKm());
        }
        // Float.toString shows whole readings with a trailing ".0", so 1200 becomes "1200.0".
        startKmInput.setText(Float.toString(oldDrive.getStartKM()));
        endKmInput.setText(Float.toString(oldDrive.getEndKM()));
        dateInput.setText(oldDrive.getDate());
        DatePickerDialog.OnDateSetListener date =  (view, year, month, day) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateLabel();
        };
        dateInput.setOnClickListener(view -> new DatePickerDialog(EditDrive.this, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());
    }
    private void updateLabel() {
        String myFormat = "MM/dd/yy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        dateInput.setText(dateFormat.format(myCalendar.getTime()));
    }

    private void save() {
        // Only emptiness is checked before the texts are parsed as floats.
        if(dateInput.getText().length() > 0 && startKmInput.getText().length() > 0 && endKmInput.getText().length() > 0) {
            DriveData driveData = new DriveData(
                    Float.parseFloat(startKmInput.getText().toString()),
                    Float.parseFloat(endKmInput.getText().toString()),
                    dateInput.getText().toString(),
                    mAuth.getUid(),
                    oldDrive.getUsersInDrive(),
                    oldDrive.isJointDrive(),
                    oldDrive.isActive(),
                    oldDrive.isBusiness());
            // set() without merge options replaces the whole document, so fields not carried in
            // driveData are not kept.
            db.collection("GroupDataSets/" + dataSet.getDocumentId() + "/Drives")
                    .document(oldDrive.getDocumentId()).set(driveData)
                    .addOnSuccessListener((v) -> {
                            Toast.makeText(EditDrive.this, "Drive updated", Toast.LENGTH_SHORT).show();
                            finish();
                    }).addOnFailureListener((e) ->
                    Toast.makeText(EditDrive.this, "Something went wrong, try again", Toast.LENGTH_SHORT).show());
            // Offline, the write is kept locally and the success listener waits for the server, so
            // the screen closes here instead.
            if(!isNetworkAvailable()) {
                Toast.makeText(EditDrive.this, "Your data will be synced when you return online", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(EditDrive.this, "Input all data before saving", Toast.LENGTH_SHORT).show();
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
