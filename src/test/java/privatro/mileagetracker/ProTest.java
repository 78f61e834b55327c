/*
 * Robolectric tests for what the app allows with and without the pro key, which is a package of
 * that name installed on the device. Without it, saving a second new group or joining one brings
 * up a dialog. Its positive button opens the key's store page, and the group count stays at one.
 * The main page then shows a banner and a get_pro menu item that opens the same store page. The
 * second test installs a package under that name before sign-up. Two groups then save, the banner
 * view is absent and get_pro is gone.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.createGroup;
import static privatro.mileagetracker.AppDriver.dialogMessage;
import static privatro.mileagetracker.AppDriver.groupsOf;
import static privatro.mileagetracker.AppDriver.menu;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.openGroup;
import static privatro.mileagetracker.AppDriver.pressDialogButton;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.uid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /**
     * The Uri that both refusal dialogs and the get_pro menu item must open; each started intent's
     * data is compared to it with equals.
     */
    private static final Uri PRO_KEY_PAGE = Uri.parse("market://details?id=exampledev.mileagetrackerprokey");

    /**
     * Builds a real Menu by borrowing a PopupMenu's empty menu and letting the page inflate its
     * options into it, so items can be checked without an action bar; each call inflates a fresh
     * menu.
     */
    private static Menu optionsMenu(MainPage page) {
        Menu menu = new PopupMenu(page, page.findViewById(R.id.userViews)).getMenu();
        page.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void userWithoutProIsHeldToOneGroupAndSeesTheBanner() throws InterruptedException {
        GroupSelect select = signUp(newEmail(), "Free", false);
        createGroup(select, "Only one");

        // The group made above is the one a free user may have, so this save must be refused.
        click(select, R.id.create);
        CreateNewGroup create = next(select, CreateNewGroup.class);
        click(create, R.id.save);
        assertEquals("Sorry, you can not be in more then one group without the pro version",
                dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The store is started from the create screen itself, so its shadow records the intent.
        assertEquals(PRO_KEY_PAGE, shadowOf(create).getNextStartedActivity().getData());
        // The refused save stored nothing: still exactly one group for this user.
        assertEquals(1, groupsOf(uid()).size());

        click(select, R.id.join);
        JoinGroup join = next(select, JoinGroup.class);
        // Joining is gated the same way; only the store link is checked, not the dialog text.
        click(join, R.id.join);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PRO_KEY_PAGE, shadowOf(join).getNextStartedActivity().getData());

        MainPage page = openGroup(select, 0);
        // The banner is asserted by where it sits, as a child of linearLayout2.
        assertSame(page.findViewById(R.id.linearLayout2), page.findViewById(R.id.adView).getParent());
        assertNotNull(optionsMenu(page).findItem(R.id.get_pro));
        menu(page, R.id.get_pro);
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PRO_KEY_PAGE, store.getData());
    }

    @Test
    public void userWithTheProKeyMayCreateMoreGroupsWithoutBanner() throws InterruptedException {
        // A bare PackageInfo under the key's package name counts as owning pro; it is installed
        // before sign-up and before any group is made.
        PackageInfo proKey = new PackageInfo();
        proKey.packageName = "exampledev.mileagetrackerprokey";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(proKey);
        GroupSelect select = signUp(newEmail(), "Paid", false);
        createGroup(select, "First");
        createGroup(select, "Second");
        assertEquals(2, groupsOf(uid()).size());

        MainPage page = openGroup(select, 0);
        // Null means the banner view is not in the layout at all, not merely hidden.
        assertNull(page.findViewById(R.id.adView));
        assertNull(optionsMenu(page).findItem(R.id.get_pro));
        // Other items still inflate, so the missing get_pro item is not the result of an empty
        // menu.
        assertNotNull(optionsMenu(page).findItem(R.id.action_add_fill));
    }
}
