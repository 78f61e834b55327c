package privatro.mileagetracker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Joins a group by adding the user's id to the "userIds" array of the group document whose id is
 * the entered code.
 */
public class JoinGroup extends AppCompatActivity {
    EditText code;
    FloatingActionButton join;
    //Number of groups the user is already in
    private int groupsIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group);
        //Get extras
        groupsIn = getIntent().getIntExtra("groupsIn", 0);
        //Assign/ onclick
        code = findViewById(R.id.code);
        join = findViewById(R.id.join);
        join.setOnClickListener(view -> joinGroup());
    }

    //Redrect user to pro page to buy pro
    private void getPro(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + ProCheck.PRO_KEY_PACKAGE)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ProCheck.PRO_KEY_PACKAGE)));
        }
    }

    //Try to join group
    private void joinGroup(){
        //Check if in only one group and trying to join another while not pro
        if(groupsIn == 1 && !ProCheck.isPro(getPackageManager())){
            AlertDialog.Builder pro = new AlertDialog.Builder(this);
            pro.setMessage("Sorry, you can not be in more then one group without the pro version");
            pro.setTitle("Get Pro");

            pro.setPositiveButton("Get Pro", (dialogInterface, i) -> getPro());
            pro.setCancelable(true);
            pro.setNegativeButton("Cancel", (dialogInterface, i) -> {

            });

            AlertDialog alertDialog = pro.create();
            alertDialog.show();
            return;
        }
        //Check if valid entry: a code is a document id, so it has text and no slash
        if(code.getText().toString().trim().length() < 1 || code.getText().toString().contains("/")){
            Snackbar.make(code, "Enter a valid code", Snackbar.LENGTH_LONG).show();
            return;
        }
        //Join
        FirebaseFirestore.getInstance().collection("GroupDataSets")
                .document(code.getText().toString().trim())
                .update("userIds", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                .addOnSuccessListener(v ->{
                    // Returning to GroupSelect triggers its onResume, which reloads the list with
                    // the new group.
                    finish();
                }).addOnFailureListener(e -> {
                    Snackbar.make(code, "Something went wrong joining the group", Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
        });
    }

    //Methods for the top menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_data_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Other menu items are ignored but still reported as handled.
        if(id == R.id.go_back){
            goBack();
        }
        return true;
    }

    //Go back to previous activity
    private void goBack(){
        finish();
    }

}
