/*
 * Robolectric tests that drive the fill and reconciliation screens through AppDriver helpers, then
 * check both the text on screen and what Firestore holds under GroupDataSets/<group id>/Fills,
 * Drives and Reconciliations. Most tests log drives for Ana and Bea, add a fill through the helper
 * below, and trace the cost split per kilometre into the Reconcile screen, the saved
 * ReconciliationData and the mailed summary. Some tests call db.hold and db.release to pause a
 * read, change data or fail the read, and only then let the app go on. One test flips the static
 * InterstitialAd.noFill flag and restores it in a finally block, so later tests still get an ad.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static privatro.mileagetracker.AppDriver.addDrive;
import static privatro.mileagetracker.AppDriver.anaAndBea;
import static privatro.mileagetracker.AppDriver.assertShows;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.emailsTo;
import static privatro.mileagetracker.AppDriver.idle;
import static privatro.mileagetracker.AppDriver.menu;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.pageOf;
import static privatro.mileagetracker.AppDriver.pickDate;
import static privatro.mileagetracker.AppDriver.tapRow;
import static privatro.mileagetracker.AppDriver.text;
import static privatro.mileagetracker.AppDriver.texts;
import static privatro.mileagetracker.AppDriver.type;
import static privatro.mileagetracker.AppDriver.uid;
import static privatro.mileagetracker.AppDriver.waitFor;

import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FillTest {

    /**
     * Opens AddFill from the group page's menu and returns the activity that the menu started.
     */
    private static AddFill openAddFill(MainPage page) {
        menu(page, R.id.action_add_fill);
        return next(page, AddFill.class);
    }

    /** Adds a fill on 5 December 2026 and opens the reconciliation it leads to. */
    private static Reconcile fill(MainPage page, String cost) {
        AddFill add = openAddFill(page);
        type(add, R.id.costInput, cost);
        // Month index 11 is December, because months here are zero-based, as the saved date
        // "12/05/26" in a later test shows.
        pickDate(add, 2026, 11, 5);
        click(add, R.id.saveFill);
        // Saving a valid fill goes straight to the Reconcile screen, so every caller gets the
        // split for all drives that are still active.
        return next(add, Reconcile.class);
    }

    /** Bea logs a drive from 0 to beaEnd, then Ana one from 0 to anaEnd; returns Ana's group page. */
    private static MainPage drivesOfBeaThenAna(String beaEnd, String anaEnd) throws InterruptedException {
        // Index 0 is Ana and index 1 is Bea. Bea logs first, so Ana's page is the last one opened
        // and becomes the current user.
        String[] users = anaAndBea();
        addDrive(pageOf(users[1]), "0", beaEnd, false);
        MainPage ana = pageOf(users[0]);
        addDrive(ana, "0", anaEnd, false);
        return ana;
    }

    /** Opens the reconciliation at this place in the group's list. */
    private static ViewReconciliation openReconciliation(MainPage page, int position) {
        menu(page, R.id.action_list);
        ReconciliationList list = next(page, ReconciliationList.class);
        // The position counts rows in the list's own order, which puts the later date first (see
        // pastReconciliationsOpenWithTheirDrivesAndPayments).
        shadowOf((ListView) list.findViewById(R.id.reconciliations)).performItemClick(position);
        return next(list, ViewReconciliation.class);
    }

    private static List<String> owed(Reconcile reconcile) {
        // Reads the text of each row in the "others owe" panel, one string per payer.
        return texts((ViewGroup) reconcile.findViewById(R.id.otherOwed));
    }

    private static CollectionReference collection(MainPage page, String name) {
        // The group's document id picks out its subcollections, so the page must already have
        // loaded currentGroupData.
        return FirebaseFirestore.getInstance().collection("GroupDataSets/" + page.currentGroupData.getDocumentId() + "/" + name);
    }

    private static List<ReconciliationData> reconciliations(MainPage page) {
        List<ReconciliationData> found = new ArrayList<>();
        // Uses getResult() without waiting, which relies on the test Firestore having already
        // finished the query.
        for (QueryDocumentSnapshot document : collection(page, "Reconciliations").get().getResult()) {
            found.add(document.toObject(ReconciliationData.class));
        }
        return found;
    }

    @Test
    public void addFillNeedsBothFieldsAndAConnection() throws InterruptedException {
        MainPage ana = pageOf(anaAndBea()[0]);
        AddFill add = openAddFill(ana);
        type(add, R.id.costInput, "40");
        click(add, R.id.saveFill);
        // The date is still empty, so saving is refused before any connection check.
        assertShows(add, "Fill all fields before saving");
        pickDate(add, 2026, 11, 5);
        // With no active network, a filled-in form is still refused, and neither a Fills document
        // nor a Reconcile screen is created.
        shadowOf(add.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(add, R.id.saveFill);
        assertShows(add, "Go online before adding fill");
        assertTrue(collection(ana, "Fills").get().getResult().isEmpty());
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void reconcileSplitsTheCostBySharedAndBusinessDistance() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage bea = pageOf(users[1]);
        String beaId = uid();
        addDrive(bea, "0", "40", false);
        addDrive(bea, "40", "60", true);
        MainPage ana = pageOf(users[0]);
        addDrive(ana, "100", "120", false);
        // The extra 0 marks this drive as shared with group member 0. The split below counts half
        // of its 40 km for each of them.
        addDrive(ana, "120", "160", false, 0);

        // Ana: 20 + half of the shared 40 = 40; Bea: 40 + 20 = 60; Bea's business: 20. 60 paid over 120.
        Reconcile reconcile = fill(ana, "60");
        assertEquals("You are owed 40.00 $", text(reconcile, R.id.reconcileMessage));
        assertEquals(new HashSet<>(Arrays.asList("Bea owes 30.0 $", "Beas business owes 10.0 $")),
                new HashSet<>(owed(reconcile)));

        ReconciliationData saved = reconciliations(ana).get(0);
        assertEquals("12/05/26", saved.getDate());
        // Ana's own share is 60 × 20/120 = 20. It is compared within a tolerance because it is
        // computed as a float.
        assertEquals(20f, saved.getPaymentInfo().get(uid()), 0.001f);
        assertEquals(Float.valueOf(30f), saved.getPaymentInfo().get(beaId));
        // A business share is stored under "business" plus the user id, separate from that user's
        // personal share.
        assertEquals(Float.valueOf(10f), saved.getPaymentInfo().get("business" + beaId));
        assertEquals(3, saved.getPaymentInfo().size());
        // Five retired documents: the four drives plus the new fill. Each one reads back inactive
        // through FillData's active flag.
        assertEquals(5, saved.getDocuments().size());
        for (DocumentReference document : saved.getDocuments()) {
            assertFalse(document.get().getResult().toObject(FillData.class).isActive());
        }
        // The summary mail goes out asynchronously, so the test polls until a body with all three
        // amounts arrives.
        waitFor(() -> emailsTo(users[0]).stream().anyMatch(body -> body.contains("are owed in total 40.00$")
                && body.contains("Bea: 30.0$") && body.contains("Beas business: 10.0$")));

        click(reconcile, R.id.okay);
        MainPage back = next(reconcile, MainPage.class);
        // Every drive was retired by the reconciliation, so the page falls back to its empty-state
        // rows.
        assertEquals(Arrays.asList("No drives logged yet.", "Add a drive from the menu."),
                texts((ViewGroup) back.findViewById(R.id.userViews)));
    }

    @Test
    public void reconcileChargesTheUsersOwnBusinessApartAndASecondFillOnlyNewDrives() throws InterruptedException {
        String[] users = anaAndBea();
        addDrive(pageOf(users[1]), "0", "60", false);
        MainPage ana = pageOf(users[0]);
        addDrive(ana, "0", "30", false);
        addDrive(ana, "30", "40", true);
        // 100 km in total (Bea 60, Ana 30, Ana's business 10) and 50 paid gives 0.5 per km: Bea
        // 30, Ana 15, Ana's business 5. Ana is owed 50 − 15 = 35.
        Reconcile reconcile = fill(ana, "50");
        assertEquals("You are owed 35.00 $", text(reconcile, R.id.reconcileMessage));
        assertEquals(new HashSet<>(Arrays.asList("Your business owes 5.0 $", "Bea owes 30.0 $")),
                new HashSet<>(owed(reconcile)));
        // Ana's own business share is a payer in its own right, kept under its business key.
        assertEquals(Float.valueOf(5f), reconciliations(ana).get(0).getPaymentInfo().get("business" + uid()));
        assertEquals(15f, reconciliations(ana).get(0).getPaymentInfo().get(uid()), 0.001f);

        addDrive(pageOf(users[1]), "60", "90", false);
        ana = pageOf(users[0]);
        addDrive(ana, "40", "50", false);
        // Only the new drives count, because the first reconciliation retired the old ones. Bea 30
        // km and Ana 10 km at 20/40 = 0.5 per km gives Bea 15 and Ana 5, so Ana is owed 15.
        reconcile = fill(ana, "20");
        assertEquals("You are owed 15.00 $", text(reconcile, R.id.reconcileMessage));
        // No "Your business" row appears, because Ana logged no new business drive.
        assertEquals(Collections.singletonList("Bea owes 15.0 $"), owed(reconcile));
        assertEquals(2, reconciliations(ana).size());
    }

    @Test
    public void pastReconciliationsOpenWithTheirDrivesAndPayments() throws InterruptedException {
        MainPage ana = drivesOfBeaThenAna("70", "30");
        fill(ana, "50");
        // A second reconciliation has the same documents but null payment info, so it can be
        // listed and opened but has no past payments.
        ReconciliationData old = new ReconciliationData(reconciliations(ana).get(0).getDocuments(), "11/01/26", null);
        collection(ana, "Reconciliations").add(old);

        menu(ana, R.id.action_list);
        ReconciliationList list = next(ana, ReconciliationList.class);
        ListView rows = list.findViewById(R.id.reconciliations);
        // The later date is listed first even though its reconciliation was saved first.
        assertEquals(Arrays.asList("12/05/26", "11/01/26"), texts(rows));
        shadowOf(rows).performItemClick(0);
        ViewReconciliation view = next(list, ViewReconciliation.class);
        assertEquals("Cost 50.0$", view.getTitle().toString());
        assertEquals(Arrays.asList("My Drives", "30.0 Km", "Total: 30.0 Km", "Bea", "70.0 Km", "Total: 70.0 Km"),
                texts((ViewGroup) view.findViewById(R.id.userViews)));
        // Neither drive was shared, so the split section shows only its placeholder.
        assertEquals(Collections.singletonList("No shared drives."), texts((ViewGroup) view.findViewById(R.id.splitEntries)));

        menu(view, R.id.past_payments);
        ReconcilePastFill past = next(view, ReconcilePastFill.class);
        // Ana 30 km and Bea 70 km at 50/100 = 0.5 per km gives Ana 15 and Bea 35.
        assertEquals("You payed 15.00 $", text(past, R.id.reconcileMessage));
        assertEquals(Collections.singletonList("Bea payed 35.00 $"), texts((ViewGroup) past.findViewById(R.id.otherOwed)));
        click(past, R.id.okay);
        assertTrue(past.isFinishing());

        shadowOf(rows).performItemClick(1);
        view = next(list, ViewReconciliation.class);
        menu(view, R.id.past_payments);
        // The old reconciliation has no payment info, so past payments are refused and no screen
        // opens.
        assertShows(view, "This fill is not eligible for viewing past payment data");
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void theOwnerOfAnotherMembersSharedDriveGetsAShare() throws InterruptedException {
        String[] users = anaAndBea();
        MainPage bea = pageOf(users[1]);
        String beaId = uid();
        // Bea's only drive, 20 km, is shared with member 0 (Ana), so each is charged 10 km: 10
        // paid at 0.5 per km is 5 each.
        addDrive(bea, "0", "20", false, 0);
        MainPage ana = pageOf(users[0]);
        Reconcile reconcile = fill(ana, "10");
        assertEquals("You are owed 5.00 $", text(reconcile, R.id.reconcileMessage));
        assertEquals(Collections.singletonList("Bea owes 5.0 $"), owed(reconcile));
        Map<String, Float> paid = reconciliations(ana).get(0).getPaymentInfo();
        assertEquals(Float.valueOf(5f), paid.get(uid()));
        assertEquals(Float.valueOf(5f), paid.get(beaId));
        // Two payers and no business key, because the drive was not marked as business.
        assertEquals(2, paid.size());
    }

    @Test
    public void aDriveOpenedFromAReconciliationCanBeDeleted() throws InterruptedException {
        MainPage ana = pageOf(anaAndBea()[0]);
        addDrive(ana, "0", "30", false);
        fill(ana, "50");
        ViewReconciliation view = openReconciliation(ana, 0);
        // Tapping a drive row from a reconciliation opens ViewDrive for that drive, and the drive
        // can be deleted from there.
        tapRow(view.findViewById(R.id.userViews), "30.0 Km");
        ViewDrive drive = next(view, ViewDrive.class);
        click(drive, R.id.deleteDrive);
        assertEquals("Drive Deactivated", ShadowToast.getTextOfLatestToast());
        assertTrue(drive.isFinishing());
    }

    @Test
    public void aReconciliationRetiresOnlyTheUsersFillsAndShowsWhatCanBeRead() throws InterruptedException {
        MainPage ana = drivesOfBeaThenAna("70", "30");
        String beaId = ana.currentGroupData.getUserIds().get(1);
        // Fills whose reconciliations never ran, one of each.
        collection(ana, "Fills").add(new FillData(uid(), "12/04/26", 20f, true));
        DocumentReference beas = collection(ana, "Fills").add(new FillData(beaId, "12/04/26", 40f, true)).getResult();
        fill(ana, "30");
        List<DocumentReference> retired = reconciliations(ana).get(0).getDocuments();
        // Four retired documents: two drives and Ana's two fills. Bea's fill is not among them and
        // stays active.
        assertEquals(4, retired.size());
        assertTrue(beas.get().getResult().toObject(FillData.class).isActive());

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String beasDrive = retired.stream().filter(document -> document.getPath().contains("Drives")
                && beaId.equals(document.get().getResult().toObject(DriveData.class).getUserId())).findFirst().get().getPath();
        // Holds the read of Bea's retired drive and then fails it. The loading dialog must still
        // close, and only Ana's drives are shown.
        db.hold(beasDrive);
        ViewReconciliation view = openReconciliation(ana, 0);
        db.release(beasDrive, new IllegalStateException("offline"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("My Drives", "30.0 Km", "Total: 30.0 Km"), texts((ViewGroup) view.findViewById(R.id.userViews)));

        db.hold("Users/" + beaId);
        menu(view, R.id.past_payments);
        ReconcilePastFill past = next(view, ReconcilePastFill.class);
        // When Bea's user record can't be read, her raw id is used as the name.
        db.release("Users/" + beaId, new IllegalStateException("offline"));
        idle();
        // 50 of fills over 100 km is 0.5 per km: Ana 30 km pays 15, Bea 70 km pays 35.
        assertEquals("You payed 15.00 $", text(past, R.id.reconcileMessage));
        assertEquals(Collections.singletonList(beaId + " payed 35.00 $"), texts((ViewGroup) past.findViewById(R.id.otherOwed)));
    }

    @Test
    public void reconcileFinishesWhenAReadFailsOrThereIsNothingToSplit() throws InterruptedException {
        MainPage ana = drivesOfBeaThenAna("60", "40");
        String beaId = ana.currentGroupData.getUserIds().get(1);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Bea's user read fails during the reconcile, so the owed row falls back to her id. Bea's
        // 60 km out of 100 at 0.5 per km is 30.
        db.hold("Users/" + beaId);
        Reconcile reconcile = fill(ana, "50");
        db.release("Users/" + beaId, new IllegalStateException("offline"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singletonList(beaId + " owes 30.0 $"), owed(reconcile));

        // Another reconciliation retires the new fill while this one reads the drives.
        addDrive(ana, "40", "50", false);
        String drives = "GroupDataSets/" + ana.currentGroupData.getDocumentId() + "/Drives";
        db.hold(drives);
        fill(ana, "20");
        // While the drives read is held, every active fill is marked inactive. When the read
        // resumes there is nothing left to split.
        for (QueryDocumentSnapshot fill : collection(ana, "Fills").whereEqualTo("active", true).get().getResult()) {
            fill.getReference().update("active", false);
        }
        db.release(drives, null);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second reconcile still closes its dialog but saves nothing, so only the first
        // reconciliation exists.
        assertEquals(1, reconciliations(ana).size());
    }

    @Test
    public void withNoAdToShowOkStillLeaves() throws InterruptedException {
        MainPage ana = pageOf(anaAndBea()[0]);
        addDrive(ana, "0", "30", false);
        // Static flag that makes the ad report no fill. It is reset in the finally block so the
        // tests that follow are not affected.
        InterstitialAd.noFill = true;
        try {
            Reconcile reconcile = fill(ana, "50");
            // With no ad to show, okay must still return to the group page, and okay on the
            // past-payments screen must still finish it.
            click(reconcile, R.id.okay);
            next(reconcile, MainPage.class);
            ViewReconciliation view = openReconciliation(ana, 0);
            menu(view, R.id.past_payments);
            ReconcilePastFill past = next(view, ReconcilePastFill.class);
            click(past, R.id.okay);
            assertTrue(past.isFinishing());
        } finally {
            InterstitialAd.noFill = false;
        }
    }
}
