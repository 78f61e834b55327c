package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens as a user would: starts each activity from the intent the previous
 * one sent, types, taps and reads what is on screen.
 */
final class AppDriver {

    private AppDriver() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // A spoken-feedback service turns off Snackbar animations, which a paused clock leaves
        // half run, holding back the next Snackbar.
        shadowOf(activity.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
        idle();
        return activity;
    }

    /** Opens the screen that was started last, checking that it is of that type; earlier starts are dropped. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).clearNextStartedActivities();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Comes back to a screen, as when the one above it closes. */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static void menu(Activity activity, int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown in the screen's window, Snackbars and added rows included. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        collect(group, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the row with this text among the group's children. */
    static void tapRow(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
    }

    static void assertShows(Activity activity, String text) {
        List<String> shown = texts(activity);
        assertTrue(text + " not in " + shown, shown.contains(text));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The text field that a dialog shows. */
    static EditText dialogInput() {
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void pickDialogItem(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Waits for work that the app does on its own background threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String newEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    /** Starts the app with nobody signed in; on the first run it goes through Onboarding. */
    static SignIn toSignIn() {
        FirebaseAuth.getInstance().signOut();
        MainActivity main = start(MainActivity.class, new Intent());
        if (!shadowOf(main).peekNextStartedActivity().getComponent().getClassName().equals(Onboarding.class.getName())) {
            return next(main, SignIn.class);
        }
        Onboarding onboarding = next(main, Onboarding.class);
        click(onboarding, R.id.getStarted);
        return next(onboarding, SignIn.class);
    }

    /** Signs up a new account from the app's start and returns the group list it lands on. */
    static GroupSelect signUp(String email, String name, boolean miles) {
        SignUp signUp = next(clickTo(toSignIn(), R.id.signUp), SignUp.class);
        type(signUp, R.id.emailEditTextSignup, email);
        type(signUp, R.id.passwordEditTextSignup, "secret1");
        type(signUp, R.id.passwordConfirmEditText, "secret1");
        type(signUp, R.id.displayName, name);
        if (miles) {
            click(signUp, R.id.selectUnit);
            pickDialogItem(1);
        }
        click(signUp, R.id.floatingActionButton);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Ok starts GroupSelect and then MainActivity, which routes the signed-in user on.
        return next(next(signUp, MainActivity.class), GroupSelect.class);
    }

    static Activity clickTo(Activity activity, int id) {
        click(activity, id);
        return activity;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getUid();
    }

    /** Creates a group from the group list, with a row for each invite email, and comes back to the list. */
    static CreateNewGroup createGroup(GroupSelect select, String name, String... invites) throws InterruptedException {
        click(select, R.id.add_set);
        click(select, R.id.create);
        CreateNewGroup create = next(select, CreateNewGroup.class);
        type(create, R.id.editGroupNAme, name);
        invite(create, invites);
        waitFor(create::isFinishing);
        resume(select);
        return create;
    }

    /** Types each email into a new row, saves, and waits until the invites are queued. */
    static void invite(CreateNewGroup create, String... emails) throws InterruptedException {
        for (String email : emails) {
            click(create, R.id.addEmail);
            ViewGroup rows = create.findViewById(R.id.emailsList);
            ((TextView) rows.getChildAt(rows.getChildCount() - 1)).setText(email);
        }
        click(create, R.id.save);
        for (String email : emails) {
            if (email.length() > 3) {
                waitFor(() -> !emailsTo(email).isEmpty());
            }
        }
    }

    /** What a mail service reads of an EmailRequest document. */
    static class Email {
        String body;
    }

    /** The bodies of the emails requested for this address. */
    static List<String> emailsTo(String to) {
        List<String> bodies = new ArrayList<>();
        for (QueryDocumentSnapshot request : FirebaseFirestore.getInstance().collection("EmailRequest")
                .whereEqualTo("to", to).get().getResult()) {
            bodies.add(request.toObject(Email.class).body);
        }
        return bodies;
    }

    /** The groups whose members include this user. */
    static List<GroupDataSet> groupsOf(String uid) {
        List<GroupDataSet> groups = new ArrayList<>();
        for (QueryDocumentSnapshot group : FirebaseFirestore.getInstance().collection("GroupDataSets")
                .whereArrayContains("userIds", uid).get().getResult()) {
            GroupDataSet set = group.toObject(GroupDataSet.class);
            set.setDocumentId(group.getId());
            groups.add(set);
        }
        return groups;
    }

    static List<String> listed(GroupSelect select) {
        return texts((ViewGroup) select.findViewById(R.id.listview));
    }

    /** Taps the group at this place in the list and opens its page. */
    static MainPage openGroup(GroupSelect select, int position) {
        ListView list = select.findViewById(R.id.listview);
        shadowOf(list).performItemClick(position);
        idle();
        return next(select, MainPage.class);
    }

    static JoinGroup openJoin(GroupSelect select) {
        click(select, R.id.add_set);
        click(select, R.id.join);
        return next(select, JoinGroup.class);
    }

    static AddDrive openAddDrive(MainPage page) {
        menu(page, R.id.action_add_drive);
        return next(page, AddDrive.class);
    }

    static GroupSelect signIn(String email) {
        SignIn signIn = toSignIn();
        type(signIn, R.id.emailEditText, email);
        type(signIn, R.id.passwordEditText, "secret1");
        click(signIn, R.id.signIn);
        return next(signIn, GroupSelect.class);
    }

    /** Signs in and opens the user's first group. */
    static MainPage pageOf(String email) {
        return openGroup(signIn(email), 0);
    }

    /** Ana (Km) creates a group that Bea (Mi) joins; returns their emails, Bea signed in. */
    static String[] anaAndBea() throws InterruptedException {
        String ana = newEmail();
        String bea = newEmail();
        createGroup(signUp(ana, "Ana", false), "Car");
        String code = groupsOf(uid()).get(0).getDocumentId();
        JoinGroup join = openJoin(signUp(bea, "Bea", true));
        type(join, R.id.code, code);
        click(join, R.id.join);
        return new String[] {ana, bea};
    }

    static void pickDate(Activity activity, int year, int month, int day) {
        click(activity, R.id.dateInput);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds a drive from the group page on 3 December 2026, shared with the members at these places in the picker. */
    static void addDrive(MainPage page, String start, String end, boolean business, int... sharedWith) {
        AddDrive add = openAddDrive(page);
        type(add, R.id.startKMInput, start);
        type(add, R.id.endKmInput, end);
        pickDate(add, 2026, 11, 3);
        ((CheckBox) add.findViewById(R.id.businessDrive)).setChecked(business);
        if (sharedWith.length > 0) {
            ((CheckBox) add.findViewById(R.id.jointDrive)).setChecked(true);
            click(add, R.id.multi_spinner);
            ListView list = dialog().getListView();
            for (int position : sharedWith) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
            pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        click(add, R.id.saveDrive);
        assertTrue(add.isFinishing());
        resume(page);
    }
}
