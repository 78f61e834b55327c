package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Account creation screen. It needs matching passwords and non-empty email and password fields.
 * After the account exists, the display name and chosen unit are stored in Users/<uid>.
 */
public class SignUp extends AppCompatActivity {

    //Keep track of firebsae auth instance
    private FirebaseAuth mAuth;

    //Keep track of the display name input
    EditText displayName;
    //Keep track of the current selected prefered unit
    private String selectedUnit = "Km";
    //Firebase logger
    FirebaseAnalytics mFirebaseAnalytics;
    //Keep a progress dialog for the current instance
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        //Firebase logger
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Initialize firebase auth
        mAuth = FirebaseAuth.getInstance();

        //Set up fields
        EditText password = findViewById(R.id.passwordEditTextSignup);
        EditText passwordConfirm = findViewById(R.id.passwordConfirmEditText);
        EditText email = findViewById(R.id.emailEditTextSignup);
        // Declared final so the unit dialog's listener can relabel the button.
        final Button prefUnit = findViewById(R.id.selectUnit);

        //Setup dialog selection window for selecting perfered units
        final AlertDialog.Builder unitSelectorDialog = new AlertDialog.Builder(this);
        unitSelectorDialog.setTitle("Select Preferred Unit");
        // The array index picks the unit in the switch below: 0 is KILOMETERS and 1 is MILES. Keep
        // this array and those cases in the same order.
        String[] valuesUnits = new String[2];
        valuesUnits[0] = "Kilometers";
        valuesUnits[1] = "Miles";
        unitSelectorDialog.setItems(valuesUnits, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // Any other index leaves selectedUnit unchanged. If no unit is picked, it
                        // keeps its initial "Km", which equals UserData.KILOMETERS.
                        switch (which){
                            case 0:
                                selectedUnit = UserData.KILOMETERS;
                                prefUnit.setText("Unit: " + selectedUnit);
                                break;
                            case 1:
                                selectedUnit = UserData.MILES;
                                prefUnit.setText("Unit: " + selectedUnit);
                                break;
                        }//switch


                    }//onclick
                });

        prefUnit.setOnClickListener(view -> {
            unitSelectorDialog.show();
        });

        displayName = findViewById(R.id.displayName);

        //Look for the create account button
        FloatingActionButton button = findViewById(R.id.floatingActionButton);

        //Set what happens when floating button is clicked
        button.setOnClickListener(view -> {
            //Check if password and password confirm are equal and their exist input
            if (password.getText().toString().equals(passwordConfirm.getText().toString()) &&
                    email.getText().length() > 0 && password.getText().length() > 0 && passwordConfirm.getText().length() > 0){
                //Show a loading dialog
                loadingDialog =
                        ProgressDialog.show(this, "",
                                "Creating your account. Please wait...", true);
                // Both branches of the completion listener dismiss this dialog.
                loadingDialog.show();

                //Try to crate account
                mAuth.createUserWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                //Check if the task was a success
                                if (task.isSuccessful()) {
                                    //Account creation was successful
                                    //Hide the loading dialog
                                    loadingDialog.dismiss();
                                    //Display message telling user the activity was a success
                                    Toast.makeText(SignUp.this, "Account created. You have been signed in", Toast.LENGTH_LONG)
                                            .show();
                                    //Log the activity on firebase analytics
                                    Bundle params = new Bundle();
                                    // "signup main" tags the SIGN_UP event. SignIn uses "login
                                    // main" for LOGIN.
                                    params.putString(FirebaseAnalytics.Param.METHOD, "signup main");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
                                    //Send verification
                                    verifyAndClose();
                                } else {
                                    //If account creation fails, display a message to the user.
                                    //Hide the loading dialog
                                    loadingDialog.dismiss();

                                    // view is the floating button that was clicked, captured from
                                    // the enclosing lambda.
                                    Snackbar.make(view, "Something went wrong", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        });
            }
            else{
                //Dispaly that the entrance level requirements weren't met
                Snackbar.make(view, "Ensure passwords match and all fields are filled", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }
    /**
     * Create a dialog that asks user to verify their email to use the app
     */
    final void verifyAndClose(){
        // All follow-up after account creation happens only when Ok is pressed. If the dialog is
        // dismissed any other way, no profile update, Users document or verification email
        // follows.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You will receive an email from noreply@app.example" +
                " to verify your account. You can send it again from the profile page.");
        builder.setTitle("Verification");
        // sendVerification() starts GroupSelect when a user is signed in. The next line then
        // starts MainActivity, so two activities are launched and MainActivity is started last.
        builder.setPositiveButton("Ok",(dialog, which) -> {
            //Get current instance of the user
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            //Set the users display name
            UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                    .setDisplayName(displayName.getText().toString()).build();
            // The Users document is written once the profile update completes, whether it
            // succeeded or not. The calls below do not wait for it.
            user.updateProfile(request)
            //Send the user data to firestore with the document name of the uid
            .addOnCompleteListener(task -> createUserFeild());
            //Send verification email to user
            sendVerification();
            //Send to main activity
            startActivity(new Intent(this, MainActivity.class));
        });
        //Create and show dialog
        builder.create().show();
    }

    /**
     * set() replaces any existing Users/<uid> document. The display name and unit are read when
     * this runs, not when Ok was pressed.
     */
    private void createUserFeild() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UserData userData = new UserData(displayName.getText().toString(), selectedUnit);
        FirebaseFirestore.getInstance().collection("Users")
                .document(user.getUid())
                .set(userData);
    }

    /**
     * Does nothing when no user is signed in. Otherwise it requests the verification email and
     * opens GroupSelect without waiting for that request.
     */
    private void sendVerification() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            user.sendEmailVerification()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Only success is reported; a failed send shows nothing.
                            if (task.isSuccessful()) {
                                Toast.makeText(SignUp.this,
                                        "Verification email sent to " + user.getEmail(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            Intent i = new Intent(this, GroupSelect.class);
            startActivity(i);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Reuses add_data_menu; only its go_back item is acted on here.
        inflater.inflate(R.menu.add_data_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so all items count as handled, even ones other than go_back.
        if (item.getItemId() == R.id.go_back){
            goBack();
        }
        return true;
    }

    private void goBack() {finish();}

}
