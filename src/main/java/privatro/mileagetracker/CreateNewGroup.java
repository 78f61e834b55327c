/*
 * Creates a group or, when started with an "addingNew" extra, sends invites to an existing one,
 * emailing its document id as the join code. Email fields are added one per tap of addEmail and
 * kept in emailEditTexts, which saveNewSet reads once the device is online. In create mode, a
 * caller-supplied groupsIn of 1 without pro shows a dialog offering getPro instead of creating.
 * Otherwise a GroupDataSet holding only the current user is added to GroupDataSets, and its new id
 * goes out in invites to the entered addresses and in a note to the creator. EmailHelper posts
 * each message from a background thread, and the activity closes from sendCreatorEmail or at the
 * end of the invite loop.
 */
package privatro.mileagetracker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

public class CreateNewGroup extends AppCompatActivity {
    LinearLayout emailsList;
    FloatingActionButton addEmail;
    FloatingActionButton save;
    TextView messageView;
    EditText groupName;
    /**
     * Every email field added so far, in screen order; blank ones are kept here too.
     */
    ArrayList<EditText> emailEditTexts = new ArrayList<>();
    /**
     * Null in create mode; otherwise the document id of the group that invites are sent for.
     */
    String addingNew = null;
    /**
     * Supplied by the caller; 0 when the extra is absent.
     */
    private int groupsIn = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_group);
        emailsList = findViewById(R.id.emailsList);
        addEmail = findViewById(R.id.addEmail);
        save = findViewById(R.id.save);
        groupName = findViewById(R.id.editGroupNAme);
        messageView = findViewById(R.id.invitei);
        addingNew = getIntent().getStringExtra("addingNew");
        groupsIn = getIntent().getIntExtra("groupsIn", 0);
        if(addingNew != null) {
            //change to just invite
            groupName.setVisibility(View.INVISIBLE);
            // Invite mode hides the name field because no group is created.
            messageView.setText("Press + to add emails to invite.");
        }
        addEmail.setOnClickListener(view -> addNewEmail());
        save.setOnClickListener(view -> saveNewSet());
    }
    private void getPro(){
        // Opens the pro listing in a store app. When no app handles that link,
        // ActivityNotFoundException sends the same listing to a browser instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=exampledev.mileagetrackerprokey")));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=exampledev.mileagetrackerprokey")));
        }
    }
    private void saveNewSet() {
        if(isNetworkAvailable()){
            ArrayList<String> emailsAdded = new ArrayList<>();
            for(EditText editText : emailEditTexts){
                // Texts are copied now, on the UI thread, before sendEmails reads them from its
                // own thread.
                emailsAdded.add(editText.getText().toString());
            }
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if(addingNew == null) {
                // The dialog shows only when groupsIn equals 1 and ProCheck.isPro returns false;
                // any other count goes straight to creating.
                if (groupsIn == 1 && !ProCheck.isPro(getPackageManager())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateNewGroup.this);
                    builder.setMessage("Sorry, you can not be in more then one group without the pro version");
                    builder.setTitle("Get Pro");
                    builder.setPositiveButton("Get Pro", (dialog, which) -> getPro());
                    builder.setCancelable(true);
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                    });
                    builder.create().show();
                } else {
                    ArrayList<String> usersIn = new ArrayList<>();
                    // The creator starts as the group's only member; invitees are not added here.
                    usersIn.add(mAuth.getCurrentUser().getUid());
                    GroupDataSet dataSet = new GroupDataSet(groupName.getText().toString(), usersIn);
                    db.collection("GroupDataSets")
                            .add(dataSet).addOnSuccessListener(documentReference -> {
                        // The generated document id is the join code; the GroupDataSet itself is
                        // not given it through setDocumentId here.
                        sendEmails(emailsAdded, documentReference.getId());
                        sendCreatorEmail(documentReference.getId());
                    }).addOnFailureListener(e ->
                            Snackbar.make(groupName, "Something went wrong creating the group", Snackbar.LENGTH_LONG).show()
                    );
                }
            } else {
                sendEmails(emailsAdded, addingNew);
                // Shown as soon as the thread starts, before any request is posted.
                Toast.makeText(CreateNewGroup.this, "Emails sent", Toast.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(save, "Go online before performing this action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void sendCreatorEmail(String id) {
        //email the group's id to the user who created the group
        Thread thread = new Thread(() -> {
            try {
                EmailHelper emailHelper = new EmailHelper("Your New Mileage Tracker Group",
                        "Your new Mileage Tracker group has been created, and emails have been sent to all users you have indicated. <br/><br/>" +
                                "In case you need to send it to anyone else, the code is: " + id,
                        FirebaseAuth.getInstance().getCurrentUser().getEmail());
                // Runs off the UI thread; any exception is only printed.
                emailHelper.PostEmailRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        // Closes right after starting the thread, without waiting for the post.
        finish();
    }

    private void sendEmails(ArrayList<String> emails, String id) {
        Thread thread = new Thread(() -> {
            try {
                for(String email : emails) {
                    // Skips blank and very short entries: "" and "a@b" (three characters) are not
                    // sent, "ab@c" is.
                    if(email.length() > 3){
                        EmailHelper emailHelper = new EmailHelper("New Mileage Tracker Invite",
                                "You have been invited to join a new Mileage Tracker group. Sign in and use the following code to join the group: <br/><br/>"
                                        + id + "<br/><br/> If you do not think this email is meant for you, you can ignore it.",
                                email);
                        emailHelper.PostEmailRequest();
                    }
                }
                // Closes the activity once every invite is posted. An exception ends the loop
                // early and skips this finish.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    private void addNewEmail() {
        messageView.setVisibility(View.INVISIBLE);
        // Collapsing the height as well as hiding the message lets the new fields take its space.
        messageView.setHeight(0);
        emailsList.addView(getNewEmailView());
    }

    private EditText getNewEmailView() {
        EditText editText = new EditText(this);
        editText.setHint("Enter email");
        // Registering the field here is what makes saveNewSet send to it.
        emailEditTexts.add(editText);
        return editText;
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
