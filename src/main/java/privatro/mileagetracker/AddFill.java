/*
 * Records a fuel fill, a cost and a date, for the group passed under the "dataSet" extra and adds
 * it to that group's Fills collection in Firestore. The date picker works as in AddDrive, through
 * myCalendar and updateLabel. saveFill needs both fields filled and a live network. Only a
 * confirmed write opens Reconcile with the same group; unlike AddDrive, nothing is queued offline.
 */
package privatro.mileagetracker;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddFill extends AppCompatActivity {
    FloatingActionButton saveFillButton;
    EditText costInput;
    EditText dateInput;
    FirebaseFirestore db;
    FirebaseAuth mAuth;
    GroupDataSet dataSet;
    /**
     * Holds the picked date. It is only used to fill dateInput, whose text is what gets saved.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fill);
        setTitle("Add Fill");
        // saveFill builds the Firestore path from this group, so the intent must carry it.
        dataSet = (GroupDataSet) getIntent().getSerializableExtra("dataSet");
        costInput = findViewById(R.id.costInput);
        dateInput = findViewById(R.id.dateInput);
        saveFillButton = findViewById(R.id.saveFill);
        saveFillButton.setOnClickListener((view -> saveFill()));
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        DatePickerDialog.OnDateSetListener date =  (view, year, month, day) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateLabel();
        };
        // The dialog opens on myCalendar's date, which is today until one is picked.
        dateInput.setOnClickListener(view -> new DatePickerDialog(AddFill.this, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());
    }

    private void updateLabel() {
        String myFormat = "MM/dd/yy";
        // Same text form as AddDrive's dates, so fills and drives share one date format.
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);
        dateInput.setText(dateFormat.format(myCalendar.getTime()));
    }

    private void saveFill() {
        // Only emptiness is checked; the cost text is parsed as a float without further checks.
        if(costInput.getText().length() > 0 && dateInput.getText().length() > 0) {
            // Checked before writing because the next step depends on the server's answer: only
            // success opens Reconcile.
            if(isNetworkAvailable()) {
                // Stores the current user's id, the date text and the cost; the last argument is a
                // literal true.
                FillData fillData = new FillData(
                        mAuth.getUid(),
                        dateInput.getText().toString(),
                        Float.parseFloat(costInput.getText().toString()),
                        true
                );
                db.collection("GroupDataSets/" + dataSet.getDocumentId() + "/Fills")
                        .add(fillData)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                // This activity is not finished, so going back from Reconcile
                                // returns here with the fields still filled.
                                launchReconcile();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open with its input, so the user can retry.
                        Snackbar.make(costInput, "Something went wrong", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                });
            } else {
                Snackbar.make(costInput, "Go online before adding fill", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        } else {
            Snackbar.make(costInput, "Fill all fields before saving", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void launchReconcile() {
        Intent intent = new Intent(this, Reconcile.class);
        // Hands Reconcile the same group object under the same "dataSet" key this activity was
        // started with.
        intent.putExtra("dataSet", dataSet);
        startActivity(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means no active network.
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

        // Every item counts as handled; only go_back closes the screen.
        return true;
    }

    private void goBack() {
        finish();
    }
}
