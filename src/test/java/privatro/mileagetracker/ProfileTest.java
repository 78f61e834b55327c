/*
 * One scenario through the profile page: it first shows the signed-in email, name and Km unit.
 * Renaming Ana to Anita and picking the second unit makes her page, and the drive view it opens,
 * show Mi for her own and Bea's distances. Bea's page shows the new name, and the verification
 * button reports a sent email. Signing out finishes the profile page, opens SignIn, and a later
 * app start goes to SignIn too.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static privatro.mileagetracker.AppDriver.addDrive;
import static privatro.mileagetracker.AppDriver.anaAndBea;
import static privatro.mileagetracker.AppDriver.assertShows;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.menu;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.pageOf;
import static privatro.mileagetracker.AppDriver.pickDialogItem;
import static privatro.mileagetracker.AppDriver.signIn;
import static privatro.mileagetracker.AppDriver.start;
import static privatro.mileagetracker.AppDriver.text;
import static privatro.mileagetracker.AppDriver.texts;
import static privatro.mileagetracker.AppDriver.type;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileChangesNameAndUnitSendsVerificationAndSignsOut() throws InterruptedException {
        // users[0] is Ana and users[1] Bea, as the name and the "Bea Drives" block show below.
        String[] users = anaAndBea();
        // Bea's 20 gives Ana's page a second block, so the unit change can be seen on another
        // member's drives too.
        addDrive(pageOf(users[1]), "0", "20", false);
        GroupSelect select = signIn(users[0]);
        menu(select, R.id.my_profile);
        MyProfile profile = next(select, MyProfile.class);
        assertEquals(users[0], text(profile, R.id.profileEmail));
        assertEquals("Ana", text(profile, R.id.profileName));
        assertEquals("Unit: Km", text(profile, R.id.profileUnit));

        type(profile, R.id.profileName, "Anita");
        click(profile, R.id.profileUnit);
        // Item 1 of the unit dialog; the Mi texts below show it is miles.
        pickDialogItem(1);
        click(profile, R.id.saveProfile);
        click(profile, R.id.sendVerification);
        assertShows(profile, "Verification email sent to " + users[0]);

        MainPage ana = pageOf(users[0]);
        // The 30 entered here shows as "30.0 Mi", and Bea's earlier 20 as "20.0 Mi", with Ana's
        // own block listed first.
        addDrive(ana, "0", "30", false);
        assertEquals(Arrays.asList("My Drives", "30.0 Mi", "Total: 30.0 Mi", "Bea Drives", "20.0 Mi", "Total: 20.0 Mi"),
                texts((ViewGroup) ana.findViewById(R.id.userViews)));
        ((ViewGroup) ana.findViewById(R.id.userViews)).getChildAt(1).performClick();
        assertEquals("Total Mi: 30.0", text(next(ana, ViewDrive.class), R.id.totalKm));
        // Bea's page labels Ana's block with the saved name.
        assertTrue(texts((ViewGroup) pageOf(users[1]).findViewById(R.id.userViews)).contains("Anita Drives"));

        menu(ana, R.id.my_profile);
        profile = next(ana, MyProfile.class);
        click(profile, R.id.signOut);
        assertTrue(profile.isFinishing());
        next(profile, SignIn.class);
        // A fresh MainActivity after sign-out also lands on SignIn rather than GroupSelect.
        next(start(MainActivity.class, new Intent()), SignIn.class);
    }
}
