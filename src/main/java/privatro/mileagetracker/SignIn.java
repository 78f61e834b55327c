package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * Entry screen. It signs in with email and password through Firebase Auth, opens GroupSelect on
 * success, and links to SignUp and to a password reset dialog.
 */
public class SignIn extends AppCompatActivity {

    private FirebaseAuth mAuth;

    EditText emailInputField;
    EditText passwordInputField;
    FloatingActionButton signInButton;
    FirebaseAnalytics mFirebaseAnalytics;
    TextView signUp;
    TextView forgotPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        //Initialize firebase auth service
        mAuth = FirebaseAuth.getInstance();

        //Look for email and pass inputs
        emailInputField = findViewById(R.id.emailEditText);
        passwordInputField = findViewById(R.id.passwordEditText);
        signInButton = findViewById(R.id.signIn);
        signUp = findViewById(R.id.signUp);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //reset for the feild
        forgotPassword = findViewById(R.id.forgotPassword);
        // The lambda calls the method forgotPassword(), not the TextView field that shares its
        // name.
        forgotPassword.setOnClickListener(view -> forgotPassword());

        //Set on signi button listener
        signInButton.setOnClickListener(view ->
                signIn());
        //Set on signup text field listener
        signUp.setOnClickListener(view ->
                signUp());
    }

    /**
     * Start sign up activity
     */
    private void signUp() {
        // finish() is not called, so SignIn stays on the back stack under SignUp.
        Intent i = new Intent(this, SignUp.class);
        startActivity(i);
    }

    /**
     * Sign a user in with given email and password
     */
    private void signIn() {

        //Check that both fields have input
        if (emailInputField.getText().toString().length() > 0 && passwordInputField.getText().toString().length() > 0){
            //Display alert dialog to prevent user from attempting interaction with the app until some process has ended
            final ProgressDialog loadingDialog = ProgressDialog.show(this, "","Logging you in. Please wait...", true);
            // The dialog blocks input until the sign-in task completes. Both branches of
            // onComplete dismiss it, so any new branch must dismiss it too.
            loadingDialog.show();

            //Sign in with creds in inputs
            mAuth.signInWithEmailAndPassword(emailInputField.getText().toString(), passwordInputField.getText().toString())
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        // The listener is tied to this activity, so it is dropped if the activity
                        // stops before the task completes.
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            //If it was successful
                            if (task.isSuccessful()) {
                                //log the event of a sign in to firebase
                                loadingDialog.dismiss();
                                Bundle params = new Bundle();
                                // "login main" tags the LOGIN event. SignUp uses "signup main" for
                                // its SIGN_UP event.
                                params.putString(FirebaseAnalytics.Param.METHOD, "login main");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
                                //Open group select activity
                                launchGroupSelect();
                            } else {
                                //If sign in fails, display a message to the user.
                                Log.e("tag", task.getException().toString());
                                loadingDialog.dismiss();
                                // The Snackbar is anchored to the sign-in button. Its "Action"
                                // entry has no listener.
                                Snackbar.make(signInButton, "Something went wrong", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }

                        }
                    });
        }
        else//If the fields aren't both filled
            Snackbar.make(findViewById(R.id.emailEditText), "Fill all fields before signing in", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
    }

    /**
     * Dialog window to send a password reset email to a user
     */
    private void forgotPassword (){
        //Create input field for window
        EditText input = new EditText(this);
        //Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Set parameters
        builder.setMessage("Enter your verified email address");
        builder.setTitle("Forgot Password");
        //Add send button listener
        builder.setPositiveButton("Send", (dialog, which) -> {
            //Do a password reset for given email
            sendEmail(input.getText().toString());
        });
        //Set builder to be cancelable
        builder.setCancelable(true);
        //Add close button listener
        builder.setNegativeButton("Close", (dialog, which) -> {});
        //Set the window content
        builder.setView(input);
        //Create and show the dialog
        builder.create().show();
    }

    /**
     * Send the password reset email to given email
     *
     * @param email - given email
     */
    private void sendEmail(String email) {
        // Empty input only shows a prompt, and no request is sent.
        if (email.length() > 0) {
            // This is the same default instance held in mAuth. Only success is reported; a failed
            // request shows nothing.
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Snackbar.make(findViewById(R.id.emailEditText), "Email sent", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }
        else
            Snackbar.make(findViewById(R.id.emailEditText), "Enter your verified email to reset password", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
    }

    /**
     * Launch the group select view
     */
    private void launchGroupSelect() {
        // SignIn is not finished, so the back button returns here from GroupSelect.
        Intent i = new Intent(this, GroupSelect.class);
        startActivity(i);
    }
}
