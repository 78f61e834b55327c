package privatro.mileagetracker;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

/**
 * Shows the active drives of one group. They are split into the user's own drives, own business
 * drives, one section per other user (business drives kept separate), and joint drives.
 */
public class MainPage extends AppCompatActivity  {
    //UI instances
    LinearLayout splitEntriesList;
    LinearLayout userEntriesSection;
    TextView messageView1;
    TextView messageView2;
    TextView messageView3;
    //DataSet info
    GroupDataSet currentGroupData;
    /**
     * Used when the user's document has no preferred unit or the read fails.
     */
    String unitExtension = "Km";
    //Firebase
    FirebaseUser user;
    FirebaseFirestore db;
    private FirebaseAuth mAuth;
    AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);


        //Get extra
        currentGroupData = (GroupDataSet) getIntent().getSerializableExtra("dataSet");
        //Set title
        this.setTitle(currentGroupData.getGroupName());

        //Ad instance
        adView = findViewById(R.id.adView);
        //Ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        //Load
        adView.loadAd(adRequest);
        //If pro, remove
        if(ProCheck.isPro(getPackageManager())){
            LinearLayout linearLayout = findViewById(R.id.linearLayout2);
            linearLayout.removeView(adView);
        }

        //UI fetching
        userEntriesSection = findViewById(R.id.userViews);
        splitEntriesList = findViewById(R.id.splitEntries);
        messageView1 = findViewById(R.id.message_view);
        messageView2 = findViewById(R.id.message_view2);
        messageView3 = findViewById(R.id.message_view3);


        //Firebase setup
        mAuth = FirebaseAuth.getInstance();
        this.user = mAuth.getCurrentUser();
        this.db = FirebaseFirestore.getInstance();
    }

    //Launch to view the drive reconciliations to make.
    private void launchViewRec(){
        Intent intent = new Intent(MainPage.this, ReconciliationList.class);
        intent.putExtra("dataSet", currentGroupData);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Check user preference for units
        db.collection("Users").document(mAuth.getCurrentUser().getUid()).get().addOnCompleteListener(task -> {
           if(task.isSuccessful()){
               UserData userData = task.getResult().toObject(UserData.class);
               if(userData != null && userData.getPreferedUnit() != null){
                   unitExtension = userData.getPreferedUnit();
               }
               fillDriveDataList();
           }else{
               fillDriveDataList();
           }
        });
    }

    //Populate the drive list with all of the sets that should be there;
    private void fillDriveDataList(){
        //Create proress diallg
        ProgressDialog progressDialog = ProgressDialog.show(MainPage.this, "", "Loading. Please wait...", true);
        progressDialog.show();


        //Store data into arrays of data sets
        //Store entries that were made on the account
        ArrayList<DriveData> ownDrives = new ArrayList<>();
        //Store business drives made by the users
        ArrayList<DriveData> ownBusinessDrives = new ArrayList<>();
        //Store drives made by other users
        ArrayList<ArrayList<DriveData>> otherUserDrives = new ArrayList<>();
        //List for all user split drives
        ArrayList<DriveData> splitDrives = new ArrayList<>();

        //Clear list on screen
        userEntriesSection.removeAllViews();
        splitEntriesList.removeAllViews();

        //Get all of the drive entries
        db.collection("GroupDataSets/" + currentGroupData.getDocumentId() + "/Drives")
                .whereEqualTo("active", true)
                .get()
                .addOnCompleteListener(task -> {
                   if(task.isSuccessful()){
                       //Iterate through drives
                       for(QueryDocumentSnapshot driveDocument : task.getResult()){
                           //Convert drive document to drive data object
                           DriveData data = driveDocument.toObject(DriveData.class);
                           //Store the document pathway as an ID
                           data.setDocumentId(driveDocument.getId());
                           //Sort into groups
                           if(!data.isJointDrive()){
                               if(data.getUserId().equals(mAuth.getUid())){
                                   //Own entry
                                   if(data.isBusiness()){
                                       ownBusinessDrives.add(data);
                                   }else{
                                       ownDrives.add(data);
                                   }
                               }else{
                                   //Another user's
                                   //Check if already have this user in the list, if so, add to it.
                                   String userId = data.getUserId();
                                   //If is business, add business in front of the id for the username search later
                                   if(data.isBusiness()){
                                       // Keys another user's business drives apart from their
                                       // personal ones, e.g. user "abc" gets "businessabc", giving
                                       // two sections.
                                       userId = "business" + userId;
                                   }
                                   boolean found = false;

                                   for(ArrayList<DriveData> userDriveList : otherUserDrives){
                                       // Only the first drive in each list holds the key, because
                                       // only it is rewritten below. Later drives keep their plain
                                       // user id.
                                       if(userDriveList.get(0).getUserId().equals(userId)){
                                           userDriveList.add(data);
                                           found = true;
                                           break;
                                       }
                                   }
                                   if(!found){
                                       ArrayList<DriveData> newUserDriveList = new ArrayList<>();
                                       //Switch the userId to contain business userId for reference.
                                       data.setUserId(userId);
                                       newUserDriveList.add(data);
                                       otherUserDrives.add(newUserDriveList);
                                   }
                               }
                           }else{
                               //Add to slit drive list
                               splitDrives.add(data);
                           }
                       }
                       // Logic for laying out the information into sections

                       //If all empty, no drives logged
                       if((ownDrives.size() == 0)&(otherUserDrives.size() == 0 & ownBusinessDrives.size() == 0)){
                           //Log no drives
                           userEntriesSection.addView(messageView1);
                           userEntriesSection.addView(messageView2);
                       }else{
                           //If there are any entries of their own
                           if(ownDrives.size() > 0){
                               //add label
                               userEntriesSection.addView(getLabelView("My Drives"));
                           }
                       }

                       //Their entries;
                       float totalMileage = 0;
                       for(DriveData data : ownDrives){
                           totalMileage+= (data.getEndKM() - data.getStartKM());
                           userEntriesSection.addView(getView((data.getEndKM() - data.getStartKM()) + " " + unitExtension, data));
                       }
                       // The total row appears only when the sum is positive, so zero-length
                       // drives get no total.
                       if(totalMileage > 0){
                           //Totals way on the bottom
                           userEntriesSection.addView(getView("Total: " + totalMileage + " " + unitExtension));
                       }


                       //Business entries;
                       //If there are any entries of their own
                       if(ownBusinessDrives.size() > 0){
                           //add label
                           userEntriesSection.addView(getLabelView("My Business Drives"));
                       }

                       float totalBusinessMileage = 0;
                       for(DriveData data : ownBusinessDrives){
                           totalBusinessMileage+= (data.getEndKM() - data.getStartKM());
                           userEntriesSection.addView(getView((data.getEndKM() - data.getStartKM()) + " " + unitExtension, data));
                       }
                       if(totalBusinessMileage > 0){
                           //Totals way on the bottom
                           userEntriesSection.addView(getView("Total: " + totalBusinessMileage + " " + unitExtension));
                       }



                       //Stats for other user drives
                       //For each ArrayList of user drives, make a label and list, free placement etc.
                       int[] count = {0};
                       for(ArrayList<DriveData> userDrives : otherUserDrives){
                           //Create empty label
                           TextView textView = (TextView) getLabelView();
                           //Edit when document found
                           //Add to screen
                           userEntriesSection.addView(textView);

                           //Go through the user drives and add to screen
                           float total = 0;
                           for(DriveData data : userDrives){
                               total+= (data.getEndKM() - data.getStartKM());
                               userEntriesSection.addView(getView((data.getEndKM() - data.getStartKM()) + " " + unitExtension, data));
                           }

                           //Totals way on the bottom
                           userEntriesSection.addView(getView("Total: " + total + " " + unitExtension));

                           //Then use lookup userId to set the label
                           String userId = userDrives.get(0).getUserId();
                           //If containes business, remove it.
                           if(userId.contains("business")){
                               userId = userDrives.get(0).getUserId().substring(8);
                           }
                           db.collection("Users").document(userId).get().addOnCompleteListener(otherUserTask -> {
                              // On failure, or with no such user, the label stays empty, but the
                              // count still advances so the dialog can close.
                              if(otherUserTask.isSuccessful() && otherUserTask.getResult().exists()){
                                  //Get user data
                                  UserData userData = otherUserTask.getResult().toObject(UserData.class);
                                  //Edit label
                                     //If business, say business
                                  if(userDrives.get(0).isBusiness()){
                                      textView.setText(userData.getDisplayName() + " Business");
                                     }else{
                                         textView.setText(userData.getDisplayName() + " Drives");
                                     }
                              }

                              //add 1 to the loaded amount
                              count[0]++;
                              //check if all labels are filled
                              if(count[0] == otherUserDrives.size()){
                                  progressDialog.dismiss();
                              }
                           });
                       }
                       //If none, clear no matter
                       if(otherUserDrives.size() == 0){
                           progressDialog.dismiss();
                       }

                       //Filling in the entries that are split among multiple users

                       //No entry message
                        if(splitDrives.size() == 0){
                            splitEntriesList.addView(messageView3);
                        }


                       //Layout the split drives with each user's share
                       for(DriveData splitDrive : splitDrives){
                           // Share is distance divided by the listed users plus one, e.g. 90 with
                           // two users in usersInDrive gives 90 / 3 = 30 each.
                           splitEntriesList.addView(getView("" + (splitDrive.getEndKM() - splitDrive.getStartKM()) + " " + unitExtension + " - " + ((splitDrive.getEndKM() - splitDrive.getStartKM()) / (splitDrive.getUsersInDrive().size()+1)) + " " + unitExtension + " each", splitDrive));
                       }
                   }else{
                       progressDialog.dismiss();
                   }
                });


    }

    //Return a label on top to demarkate sections of the table.
    private View getLabelView(String string){
        TextView textView = new TextView(this);

        textView.setText(string);
        // setPadding and setMargins take pixels, not dp.
        textView.setPadding(0, 8, 0, 16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        return textView;
    }

    //Returns an empty label
    private View getLabelView(){
        TextView textView = new TextView(this);

        textView.setPadding(0, 8, 0, 16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        return textView;
    }



    //Array take data object, prepare the layout to be put on main screen
    private TextView getView(String string, DriveData data) {
        TextView textView = new TextView(this);

        textView.setText(string);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.BLACK);
        //Set an on click listener to bring up information about the drive on click
        textView.setOnClickListener(view -> {
           //Create a new activity with the provided data and come back
            Intent intent = new Intent(MainPage.this, ViewDrive.class);
            intent.putExtra("driveData", data);
            intent.putExtra("dataSet", currentGroupData);
            startActivity(intent);
        });

        return textView;
    }

    //Bold total line with a top margin
    private TextView getView(String string) {
        TextView textView = new TextView(this);

        textView.setText(string);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 30, 0, 0);

        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.BLACK);


        return textView;
    }

    //Used to launch the add drive
    private void launchAddDrive(){
        //Start intent
        Intent intent = new Intent(this, AddDrive.class);
        intent.putExtra("dataSet", currentGroupData);
        startActivity(intent);
    }

    //Launch the fill up activity
    private void launchFillActivity(){
        Intent intent = new Intent(this, AddFill.class);
        intent.putExtra("dataSet", currentGroupData);
        startActivity(intent);
    }

    //Launch the set picker
    private void launchGroupSelect(){
        //Set pref
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(this);
        // Cleared so GroupSelect's check does not immediately reopen this group.
        sharedPreferenceManager.setLastGroup(null);
        //Launch
        startActivity(new Intent(MainPage.this, GroupSelect.class));
    }

    //Pass info to new create group object to add more users for pro
    private void addNewMembers(){
        Intent intent = new Intent(MainPage.this, CreateNewGroup.class);
        // CreateNewGroup receives the current group's document id under "addingNew".
        intent.putExtra("addingNew", currentGroupData.getDocumentId());
        startActivity(intent);
    }

    //Launch profile manager
    private void myProfile(){
        startActivity(new Intent(MainPage.this, MyProfile.class));
    }

    //Take user to pro location on play store
    private void getPro(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + ProCheck.PRO_KEY_PACKAGE)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ProCheck.PRO_KEY_PACKAGE)));
        }
    }

    private void leaveGroup(){
        AlertDialog.Builder alert = new AlertDialog.Builder(MainPage.this);
        alert.setMessage("Do you want to leave this group?");
        alert.setTitle("Leave " + currentGroupData.getGroupName());

        alert.setPositiveButton("Yes", (dialogInterface, i) -> {
            // arrayRemove takes out every occurrence of the user's id.
            db.collection("GroupDataSets").document(currentGroupData.getDocumentId())
                    .update("userIds", FieldValue.arrayRemove(mAuth.getUid()))
                    .addOnSuccessListener(v -> {
                        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(MainPage.this);
                        // Cleared so GroupSelect does not reopen the group just left.
                        sharedPreferenceManager.setLastGroup(null);
                        finish();

                    }).addOnFailureListener(e -> {
                Snackbar.make(splitEntriesList, "Something went wrong leaving the group", Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            });
        });
        alert.setNegativeButton("No", (dialogInterface, i) -> {

        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    //Inflate the menu depending on pro status
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Pro users get a menu variant.
        if(ProCheck.isPro(getPackageManager())){
            menuInflater.inflate(R.menu.main_menu_no_pro, menu);
        }else{
            menuInflater.inflate(R.menu.main_menu, menu);
        }
        return true;
    }
    //Open an email to support
    void support(){
        Intent support = new Intent(Intent.ACTION_SEND);
        support.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mileage.example"});
        support.putExtra(Intent.EXTRA_SUBJECT, "Mileage Tracker Support");
        support.putExtra(Intent.EXTRA_TEXT, "");
        support.setType("message/rfc822");
        startActivity(Intent.createChooser(support, "Choose an Email client :"));
    }

    //What happens on item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_list:
                launchViewRec();
                break;
            case R.id.action_add_drive:
                //launch add drive activity
                launchAddDrive();
                break;
            case R.id.action_add_fill:
                //Launch the activity to all the user to add a fill up
                launchFillActivity();
                break;
            case R.id.action_go_back:
                //Launch group selecter
                launchGroupSelect();
                break;
            case R.id.support:
                //Launch support menu
                support();
                break;
            case R.id.action_add_new_members:
                //Add new users to group
                addNewMembers();
                break;
            case R.id.my_profile:
                //Profile management
                myProfile();
                break;
            case R.id.get_pro:
                //Pro page
                getPro();
                break;
            case R.id.leave_group:
                leaveGroup();
        }
        return true;
    }
}
