package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.start;
import static privatro.mileagetracker.AppDriver.toSignIn;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOnboardsThenLaterStartsGoStraightToSignIn() {
        toSignIn();
        next(start(MainActivity.class, new Intent()), SignIn.class);
    }

    @Test
    public void signedInUserStartsAtGroupSelect() {
        signUp(newEmail(), "Starter", false);
        next(start(MainActivity.class, new Intent()), GroupSelect.class);
        assertEquals("exampledev.mileagetracker", BuildConfig.APPLICATION_ID);
    }
}
