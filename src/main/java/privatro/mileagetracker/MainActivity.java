package privatro.mileagetracker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Routes at startup: onboarding first, then sign-in if no user is signed in, otherwise group
 * selection.
 */
public class MainActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, initializationStatus -> {});

        //Setup authentication
        mAuth = FirebaseAuth.getInstance();

        //Check if finished onBoarding
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(MainActivity.this);
        // Onboarding takes precedence over the sign-in check.
        if(!sharedPreferenceManager.getOnboardingComplete()){
            launchOnboarding();
        }else{
            //Check current user
            if(mAuth.getCurrentUser() == null){
                signIn();
            }else{
                launchGroupSelect();
            }
        }
        // Only routes, so back from the screen it opened leaves the app.
        finish();
    }

    //Launch onboarding activity
    private void launchOnboarding(){
        startActivity(new Intent(MainActivity.this, Onboarding.class));
    }

    //Launch sign in activity
    private void signIn(){
        startActivity(new Intent(MainActivity.this, SignIn.class));
    }
    //Launch the select group activity
    private void launchGroupSelect(){
        startActivity(new Intent(MainActivity.this, GroupSelect.class));
    }
}
