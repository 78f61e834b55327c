/*
 * Two routes out of MainActivity: once toSignIn has run, a new start goes straight to SignIn, and
 * a start with a signed-up user goes to GroupSelect.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.start;
import static privatro.mileagetracker.AppDriver.toSignIn;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOnboardsThenLaterStartsGoStraightToSignIn() {
        toSignIn();
        // A second, separate start must skip whatever toSignIn passed through.
        next(start(MainActivity.class, new Intent()), SignIn.class);
    }

    @Test
    public void signedInUserStartsAtGroupSelect() {
        signUp(newEmail(), "Starter", false);
        MainActivity main = start(MainActivity.class, new Intent());
        next(main, GroupSelect.class);
        // The launched activity runs under the build's application id.
        assertEquals(BuildConfig.APPLICATION_ID, main.getPackageName());
    }
}
