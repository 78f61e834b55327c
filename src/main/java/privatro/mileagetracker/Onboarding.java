package privatro.mileagetracker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run screen. Finishing it records onboarding as complete, so MainActivity skips it from
 * then on, and goes on to sign-in.
 */
public class Onboarding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        findViewById(R.id.getStarted).setOnClickListener(view -> finishOnboarding());
    }

    private void finishOnboarding() {
        new SharedPreferenceManager(this).setOnboardingComplete(true);
        startActivity(new Intent(Onboarding.this, SignIn.class));
        finish();
    }
}
