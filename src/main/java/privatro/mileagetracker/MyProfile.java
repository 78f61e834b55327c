/*
 * Fills the profile screen from the Users/<uid> document and saves edits both to the Firebase Auth
 * profile and back to that document. selectedUnit is the state shared by the three paths: it
 * starts as KILOMETERS, the stored unit replaces it when the read returns, each pick in the unit
 * dialog replaces it again, and save writes whatever it holds at that moment. Signing out empties
 * the task and starts over at SignIn.
 */
package privatro.mileagetracker;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The signed-in user's profile: the display name and preferred unit kept in Users/<uid>, the
 * verification email, and signing out.
 */
public class MyProfile extends AppCompatActivity {
    FirebaseUser user;
    FirebaseFirestore db;
    EditText displayName;
    Button unitButton;
    /**
     * If the stored document has no unit or the read fails, this default is what save writes, so
     * save never writes a null unit.
     */
    private String selectedUnit = UserData.KILOMETERS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setTitle("My Profile");
        // The screen expects someone to be signed in, because user is dereferenced below with no
        // null check.
        user = FirebaseAuth.getInstance().getCurrentUser();
        db = FirebaseFirestore.getInstance();

        TextView email = findViewById(R.id.profileEmail);
        email.setText(user.getEmail());
        displayName = findViewById(R.id.profileName);
        unitButton = findViewById(R.id.profileUnit);

        // The read is asynchronous. A save tapped before it returns writes the field's current
        // text and the unit held at that point.
        db.collection("Users").document(user.getUid()).get().addOnCompleteListener(task -> {
            // A failed read and an absent document both give null here, so the name field and the
            // unit button keep their layout defaults.
            UserData userData = task.isSuccessful() ? task.getResult().toObject(UserData.class) : null;
            if (userData != null) {
                displayName.setText(userData.getDisplayName());
                if (userData.getPreferedUnit() != null) {
                    showUnit(userData.getPreferedUnit());
                }
            }
        });

        // Same order as SignUp's unit dialog: 0 is KILOMETERS and 1 is MILES.
        String[] units = {"Kilometers", "Miles"};
        unitButton.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Select Preferred Unit")
                .setItems(units, (dialog, which) -> showUnit(which == 0 ? UserData.KILOMETERS : UserData.MILES))
                .show());
        findViewById(R.id.saveProfile).setOnClickListener(view -> save());
        findViewById(R.id.sendVerification).setOnClickListener(view -> user.sendEmailVerification()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Snackbar.make(displayName, "Verification email sent to " + user.getEmail(), Snackbar.LENGTH_LONG).show();
                    }
                }));
        findViewById(R.id.signOut).setOnClickListener(view -> signOut());
    }

    /**
     * Updates the value and its label together, so the button always shows the unit that save will
     * write.
     */
    private void showUnit(String unit) {
        selectedUnit = unit;
        unitButton.setText("Unit: " + unit);
    }

    private void save() {
        String name = displayName.getText().toString();
        // This auth update is neither awaited nor checked, so the snackbars below report only the
        // Firestore write.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        // set without merge replaces the whole Users document with just the fields of this
        // UserData.
        db.collection("Users").document(user.getUid()).set(new UserData(name, selectedUnit))
                .addOnSuccessListener(v -> Snackbar.make(displayName, "Profile saved", Snackbar.LENGTH_LONG).show())
                .addOnFailureListener(e -> Snackbar.make(displayName, "Something went wrong", Snackbar.LENGTH_LONG).show());
    }

    private void signOut() {
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(this, SignIn.class);
        // Nothing behind SignIn belongs to the signed-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
