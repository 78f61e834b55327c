/*
 * Tests logging, listing, editing and deleting drives on a group page, with Ana and Bea from
 * anaAndBea as members of one group. Ana reads in Km and Bea in Mi. The page labels the stored
 * numbers with the reader's unit and does not convert them, as the first test's totals show. Some
 * tests hold and release Firestore paths so that a load arrives late or fails.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privatro.mileagetracker.AppDriver.addDrive;
import static privatro.mileagetracker.AppDriver.anaAndBea;
import static privatro.mileagetracker.AppDriver.assertShows;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.dialog;
import static privatro.mileagetracker.AppDriver.groupsOf;
import static privatro.mileagetracker.AppDriver.idle;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.openAddDrive;
import static privatro.mileagetracker.AppDriver.openJoin;
import static privatro.mileagetracker.AppDriver.pageOf;
import static privatro.mileagetracker.AppDriver.pickDate;
import static privatro.mileagetracker.AppDriver.pressDialogButton;
import static privatro.mileagetracker.AppDriver.resume;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.tapRow;
import static privatro.mileagetracker.AppDriver.text;
import static privatro.mileagetracker.AppDriver.texts;
import static privatro.mileagetracker.AppDriver.type;
import static privatro.mileagetracker.AppDriver.uid;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * The texts of the personal and member sections, headers and totals included, in the order
     * they appear on screen.
     */
    private static List<String> drives(MainPage page) {
        return texts((ViewGroup) page.findViewById(R.id.userViews));
    }

    /**
     * Only the shared-drive section, where each row reads "total - share each".
     */
    private static List<String> shared(MainPage page) {
        return texts((ViewGroup) page.findViewById(R.id.splitEntries));
    }

    /** The drive row with this text, tapped, opens ViewDrive. */
    private static ViewDrive view(MainPage page, String row) {
        // Rows with "each" belong to the shared section and all other rows to userViews, so
        // tapping the row opens ViewDrive for that drive.
        tapRow(page.findViewById(row.contains("each") ? R.id.splitEntries : R.id.userViews), row);
        return next(page, ViewDrive.class);
    }

    @Test
    public void groupPageShowsEachSectionWithTotalsInTheUsersUnit() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage bea = pageOf(users[1]);
        // Before any drive is added, each section shows only its placeholder text.
        assertEquals(Arrays.asList("No drives logged yet.", "Add a drive from the menu."), drives(bea));
        assertEquals(Collections.singletonList("No shared drives."), shared(bea));
        addDrive(bea, "50", "70", false);
        addDrive(bea, "10", "15", true);
        // Bea's 0 to 90 drive is shared with picker item 0, Ana. It shows only in the shared
        // section, as 90 split by two drivers, 45 each.
        addDrive(bea, "0", "90", false, 0);
        MainPage ana = pageOf(users[0]);
        addDrive(ana, "100", "130", false);
        addDrive(ana, "200", "212", true);
        addDrive(ana, "300", "301", false);

        // Ana's own drives come first (30 + 1 = 31), then her business drive (12), then Bea's
        // personal drive (70 - 50 = 20) and business drive (15 - 10 = 5). Every label is in Ana's
        // unit.
        assertEquals(Arrays.asList("My Drives", "30.0 Km", "1.0 Km", "Total: 31.0 Km",
                "My Business Drives", "12.0 Km", "Total: 12.0 Km",
                "Bea Drives", "20.0 Km", "Total: 20.0 Km",
                "Bea Business", "5.0 Km", "Total: 5.0 Km"), drives(ana));
        assertEquals(Collections.singletonList("90.0 Km - 45.0 Km each"), shared(ana));
        bea = pageOf(users[1]);
        // The same numbers, read as Bea, carry Mi and are not converted. Her own drives come first
        // and Ana's after.
        assertEquals(Arrays.asList("My Drives", "20.0 Mi", "Total: 20.0 Mi",
                "My Business Drives", "5.0 Mi", "Total: 5.0 Mi",
                "Ana Drives", "30.0 Mi", "1.0 Mi", "Total: 31.0 Mi",
                "Ana Business", "12.0 Mi", "Total: 12.0 Mi"), drives(bea));
    }

    @Test
    public void addDriveIsSharedWithPickedMembersOrBusinessNeverBoth() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage ana = pageOf(users[0]);
        AddDrive add = openAddDrive(ana);
        CheckBox joint = add.findViewById(R.id.jointDrive);
        CheckBox business = add.findViewById(R.id.businessDrive);
        joint.setChecked(true);
        click(add, R.id.multi_spinner);
        // The picker shows Bea as item 0, not Ana, who is the one signed in.
        assertEquals("Bea", dialog().getListView().getAdapter().getItem(0));
        dialog().dismiss();

        // Ticking business unticks joint and shows the warning. Ticking joint then unticks
        // business, so a drive never has both flags.
        business.setChecked(true);
        idle();
        assertFalse(joint.isChecked());
        assertShows(add, "You cannot mix business drives and shared drives");
        joint.setChecked(true);
        assertFalse(business.isChecked());
        // The unsaved screen is closed here, so that addDrive can open a fresh one.
        add.finish();

        addDrive(ana, "0", "40", false, 0);
        assertEquals(Collections.singletonList("40.0 Km - 20.0 Km each"), shared(ana));
        // 40 shared by two is 20 each, and ViewDrive names the picked member before the driver.
        assertEquals("Drivers: Bea, Ana", text(view(ana, "40.0 Km - 20.0 Km each"), R.id.drivers));
    }

    @Test
    public void addDriveNeedsEveryFieldAndKeepsTheStartReadingUntilSaved() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage ana = pageOf(users[0]);
        AddDrive add = openAddDrive(ana);
        type(add, R.id.startKMInput, "1234");
        // Only the start reading is filled in, so the save is refused.
        click(add, R.id.saveDrive);
        assertShows(add, "Fill all fields before saving");
        add.finish();

        add = openAddDrive(ana);
        // The start reading typed before the screen closed comes back on the next open.
        assertEquals("1234", text(add, R.id.startKMInput));
        type(add, R.id.endKmInput, "1300");
        pickDate(add, 2026, 0, 9);
        // DatePicker months count from zero, so month 0 is January and the field reads 01/09/26.
        assertEquals("01/09/26", text(add, R.id.dateInput));
        click(add, R.id.saveDrive);
        assertTrue(add.isFinishing());
        resume(ana);
        // 1300 - 1234 = 66.
        assertEquals(Arrays.asList("My Drives", "66.0 Km", "Total: 66.0 Km"), drives(ana));

        // After a save the start field opens empty again.
        assertEquals("", text(openAddDrive(ana), R.id.startKMInput));
    }

    @Test
    public void viewDriveShowsTheReadingsAndDeleteDeactivatesIt() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage bea = pageOf(users[1]);
        addDrive(bea, "100", "145", false);
        addDrive(bea, "145", "150", false);
        ViewDrive drive = view(bea, "45.0 Mi");
        // addDrive picks month 11, which is December, so the date reads 12/03/26.
        assertEquals("Date: 12/03/26", text(drive, R.id.date));
        assertEquals("Start Mi: 100.0", text(drive, R.id.startKm));
        assertEquals("End Mi: 145.0", text(drive, R.id.endKm));
        assertEquals("Total Mi: 45.0", text(drive, R.id.totalKm));

        click(drive, R.id.deleteDrive);
        assertTrue(drive.isFinishing());
        resume(bea);
        // The deleted 45 leaves the page, and only the 5 from 145 to 150 is counted.
        assertEquals(Arrays.asList("My Drives", "5.0 Mi", "Total: 5.0 Mi"), drives(bea));
    }

    @Test
    public void editDriveReplacesTheReadingsAndDate() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage ana = pageOf(users[0]);
        addDrive(ana, "100", "130", false);
        ViewDrive drive = view(ana, "30.0 Km");
        click(drive, R.id.editDrive);
        EditDrive edit = next(drive, EditDrive.class);
        // The edit screen is filled with the stored float readings, so 100 shows as "100.0".
        assertEquals("100.0", text(edit, R.id.startKMInput));
        assertEquals("130.0", text(edit, R.id.endKmInput));
        assertEquals("12/03/26", text(edit, R.id.dateInput));
        type(edit, R.id.endKmInput, "175");
        pickDate(edit, 2026, 11, 4);
        click(edit, R.id.saveDrive);
        assertTrue(edit.isFinishing());
        resume(ana);
        // The new end of 175 gives 175 - 100 = 75, and the date becomes 12/04/26.
        assertEquals(Arrays.asList("My Drives", "75.0 Km", "Total: 75.0 Km"), drives(ana));
        assertEquals("Date: 12/04/26", text(view(ana, "75.0 Km"), R.id.date));
    }

    @Test
    public void thePickerListsMembersInTheOrderTheirIdsAreSaved() throws InterruptedException {
        String[] users = anaAndBea();
        // anaAndBea leaves Bea signed in, so uid() is Bea's id.
        String beaId = uid();
        String code = groupsOf(beaId).get(0).getDocumentId();
        JoinGroup join = openJoin(signUp(newEmail(), "Cid", false));
        type(join, R.id.code, code);
        click(join, R.id.join);
        String cidId = uid();
        MainPage ana = pageOf(users[0]);
        // Bea's name arrives after Cid's.
        FirebaseFirestore.getInstance().hold("Users/" + beaId);
        AddDrive add = openAddDrive(ana);
        FirebaseFirestore.getInstance().release("Users/" + beaId, null);
        idle();
        type(add, R.id.startKMInput, "0");
        type(add, R.id.endKmInput, "30");
        pickDate(add, 2026, 11, 3);
        ((CheckBox) add.findViewById(R.id.jointDrive)).setChecked(true);
        click(add, R.id.multi_spinner);
        ListView list = dialog().getListView();
        // Cid's place in the list is read, not assumed, because the hold can change the order.
        int cid = "Cid".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(cid, null, list), cid, cid);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        click(add, R.id.saveDrive);
        DriveData saved = FirebaseFirestore.getInstance().collection("GroupDataSets/" + code + "/Drives")
                .get().getResult().iterator().next().toObject(DriveData.class);
        // Only Cid was ticked, so the stored drive must name Cid's id alone, wherever his name was
        // listed.
        assertEquals(Collections.singletonList(cidId), saved.getUsersInDrive());
    }

    @Test
    public void theGroupPageStopsLoadingWhenItsDrivesFailOrADriverIsGone() throws InterruptedException {
        String[] users = anaAndBea();
        String code = groupsOf(uid()).get(0).getDocumentId();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String drives = "GroupDataSets/" + code + "/Drives";
        // The Drives load is held and then failed. The loading dialog must still close.
        db.hold(drives);
        MainPage ana = pageOf(users[0]);
        db.release(drives, new IllegalStateException("offline"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A member whose user document is gone, with a drive in the group.
        db.collection("GroupDataSets").document(code).update("userIds", FieldValue.arrayUnion("gone"));
        // A 10 km personal drive and a 30 km joint drive, both by a member that has no Users
        // document.
        db.collection(drives).add(new DriveData(0, 10, "12/01/26", "gone", new ArrayList<>(), false, true, false));
        db.collection(drives).add(new DriveData(10, 40, "12/01/26", "gone", new ArrayList<>(), true, true, false));
        resume(ana);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The member's section header is blank because no name was found, but the drive and its
        // total still show.
        assertEquals(Arrays.asList("", "10.0 Km", "Total: 10.0 Km"), drives(ana));
        // With an empty usersInDrive, all 30 of the joint drive falls to its one driver, so the
        // share is 30.0 each.
        assertEquals("Total Km: 30.0", text(view(ana, "30.0 Km - 30.0 Km each"), R.id.totalKm));
        // AddDrive still opens and stays open while one member has no name.
        assertFalse(openAddDrive(ana).isFinishing());
    }
}
