package privatro.mileagetracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

/**
 * Lists the groups whose "userIds" array holds the signed-in user's id, and reopens the last group
 * used when it is still among them.
 */
public class GroupSelect extends AppCompatActivity {
    ListView groupsList;
    /**
     * Used to hold all firestore data
     */
    private ArrayList<GroupDataSet> dataSets = new ArrayList<>();
    LinearLayout options;
    FloatingActionButton addSet;
    TextView create;
    TextView join;
    /**
     * Number of groups loaded by the last query. It is passed to JoinGroup and CreateNewGroup and
     * reset on every resume.
     */
    private int groupsIn = 0;
    FirebaseUser user;
    FirebaseFirestore db;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_select);
        this.setTitle("Select Group");
        //Variable setup
        this.db = FirebaseFirestore.getInstance();
        this.mAuth = FirebaseAuth.getInstance();
        this.user = mAuth.getCurrentUser();

        groupsList = findViewById(R.id.listview);

        options = findViewById(R.id.options);
        options.setVisibility(View.INVISIBLE);

        create = findViewById(R.id.create);
        join = findViewById(R.id.join);

        addSet = findViewById(R.id.add_set);
        addSet.setOnClickListener(view -> {
            if(options.getVisibility() == View.INVISIBLE)
                options.setVisibility(View.VISIBLE);
            else
                options.setVisibility(View.INVISIBLE);
        });

        join.setOnClickListener(view -> joinNewSet());
        create.setOnClickListener(view -> createSet());


    }

    @Override
    protected void onResume() {
        super.onResume();
        //Always clear data before setup
        dataSets.clear();
        groupsIn = 0;
        //GetInformation
        getAllAllowedSets();
    }

    //Launch activity for allowing the user to join a new set of drives
    private void joinNewSet(){
        Intent intent = new Intent(GroupSelect.this, JoinGroup.class);
        //Add extra
        intent.putExtra("groupsIn", groupsIn);
        startActivity(intent);
    }

    //Launch an activity for allowing the user to create a new set
    private void createSet(){
        Intent intent = new Intent(GroupSelect.this, CreateNewGroup.class);
        //Add extra
        intent.putExtra("groupsIn", groupsIn);
        startActivity(intent);
    }

    /**
     * Reopens the stored group only when its document id is among the freshly loaded groups, so a
     * group the user has left is not opened.
     */
    private void checkPreviousSet(){
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(this);
        GroupDataSet set = sharedPreferenceManager.getLastGroup();
        if(set != null) {
            //Verify the groupDataSet exists
            for (GroupDataSet dataSet : dataSets) {
                if(dataSet.getDocumentId().equals(set.getDocumentId())){
                    //Launch to last data set
                    launchGroup(dataSet);
                }
            }
        }
    }

    /**
     * Get all of the sets that the user is allowed to view
     */
    private void getAllAllowedSets(){
        // Only documents whose userIds array contains this user's id are returned. On a failed
        // query nothing changes, so the list stays empty.
        db.collection("GroupDataSets")
                .whereArrayContains("userIds", mAuth.getUid())
                .get()
                .addOnCompleteListener(task -> {
                   if(task.isSuccessful()){
                       for(QueryDocumentSnapshot documentSnapshots : task.getResult()){
                           GroupDataSet set = documentSnapshots.toObject(GroupDataSet.class);
                           //Set ID so we know later
                           set.setDocumentId(documentSnapshots.getId());
                           //Add, increment
                           dataSets.add(set);
                           // After the loop, groupsIn equals dataSets.size().
                           groupsIn++;
                       }
                       if(dataSets.size() != 0){
                           //Remove the message
                           TextView noGroup = findViewById(R.id.no_groups);
                           noGroup.setVisibility(View.INVISIBLE);
                       }
                       //Check previous set
                       checkPreviousSet();
                       setupView();
                   }
                });
    }

    //Create a list view with all options
    private void setupView(){
        //Setup list view with all data set names
        ArrayList<String> names = new ArrayList<>();
        // Names keep the order of dataSets, so the clicked position i maps to dataSets.get(i).
        for(GroupDataSet set : dataSets){
            names.add(set.getGroupName());
        }
        //Set adapter
        //Android inbuilt, no layout needed!
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        groupsList.setAdapter(arrayAdapter);
        //Add a listener so that they can change set views
        groupsList.setOnItemClickListener((adapterView, view, i, id) -> {
            //Launch activity with the given set
            launchGroup(dataSets.get(i));
        });
    }

    //Launch the set picked by the user
    private void launchGroup(GroupDataSet set){
        //Also set preference
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(this);
        // Storing the group means the next resume of this screen reopens it automatically.
        // MainPage clears the preference before coming back here, so the user is not sent straight
        // back in.
        sharedPreferenceManager.setLastGroup(set);
        //Begin
        Intent intent = new Intent(GroupSelect.this, MainPage.class);
        // Sent as a Serializable extra; MainPage reads it with getSerializableExtra under the same
        // key.
        intent.putExtra("dataSet", set);
        startActivity(intent);
    }

    //Open an email to support
    void support(){
        Intent support = new Intent(Intent.ACTION_SEND);
        support.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mileage.example"});
        support.putExtra(Intent.EXTRA_SUBJECT, "Mileage Tracker Support");
        support.putExtra(Intent.EXTRA_TEXT, "");
        // The message/rfc822 type limits the chooser to apps that handle email.
        support.setType("message/rfc822");
        startActivity(Intent.createChooser(support, "Choose an Email client :"));
    }

    //Launch profile manager
    private void myProfile(){
        startActivity(new Intent(GroupSelect.this, MyProfile.class));
    }


    //Methods for the top menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_group_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than my_profile opens the support email.
        if(id == R.id.my_profile){
            myProfile();
        }else{
            support();
        }
        return true;
    }
}
