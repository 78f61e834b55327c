/*
 * Runs the sign-up and sign-in screens as a user would, through AppDriver, and checks the outcome
 * in FirebaseAuth and the Users collection. Each test makes its own accounts with newEmail, so one
 * test never signs up an address that another test already used.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static privatro.mileagetracker.AppDriver.assertShows;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.clickTo;
import static privatro.mileagetracker.AppDriver.dialogInput;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.pressDialogButton;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.toSignIn;
import static privatro.mileagetracker.AppDriver.type;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * getResult is called without waiting, so the get task must already be complete when this line
     * runs.
     */
    static UserData storedUser(String uid) {
        return FirebaseFirestore.getInstance().collection("Users").document(uid).get().getResult().toObject(UserData.class);
    }

    @Test
    public void signUpStoresNameAndUnitOfEachAccount() {
        // Two accounts in one test show that each Users document keeps its own name and unit.
        String email = newEmail();
        signUp(email, "Alice", true);
        FirebaseUser alice = FirebaseAuth.getInstance().getCurrentUser();
        // AppDriver's signUp signs out first, so after this line the current user is Bruno, and
        // alice is still the earlier object.
        signUp(newEmail(), "Bruno", false);
        FirebaseUser bruno = FirebaseAuth.getInstance().getCurrentUser();

        assertEquals(email, alice.getEmail());
        assertEquals("Alice", alice.getDisplayName());
        assertEquals("Alice", storedUser(alice.getUid()).getDisplayName());
        // Alice picked item 1 in the unit dialog, which SignUp stores as MILES. Bruno never opened
        // the dialog and gets KILOMETERS.
        assertEquals(UserData.MILES, storedUser(alice.getUid()).getPreferedUnit());
        assertEquals("Bruno", storedUser(bruno.getUid()).getDisplayName());
        assertEquals(UserData.KILOMETERS, storedUser(bruno.getUid()).getPreferedUnit());
    }

    @Test
    public void signUpRefusesMismatchedPasswordsAndAnEmailAlreadyUsed() {
        String email = newEmail();
        // This account is kept only so that its email can be reused below to make a second sign-up
        // fail.
        signUp(email, "First", false);
        SignUp signUp = next(clickTo(toSignIn(), R.id.signUp), SignUp.class);
        type(signUp, R.id.emailEditTextSignup, newEmail());
        type(signUp, R.id.passwordEditTextSignup, "secret1");
        // secret1 and secret2 differ, so the screen refuses before any account is made and nobody
        // is signed in.
        type(signUp, R.id.passwordConfirmEditText, "secret2");
        click(signUp, R.id.floatingActionButton);
        assertShows(signUp, "Ensure passwords match and all fields are filled");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // This time the passwords match, but the email belongs to the first account, and the
        // failure shows the generic message.
        type(signUp, R.id.emailEditTextSignup, email);
        type(signUp, R.id.passwordConfirmEditText, "secret1");
        click(signUp, R.id.floatingActionButton);
        assertShows(signUp, "Something went wrong");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInNeedsBothFieldsAndTheRightPassword() {
        String email = newEmail();
        signUp(email, "Carla", false);
        SignIn signIn = toSignIn();
        // With both fields empty, the screen stops at its own check and never calls sign-in.
        click(signIn, R.id.signIn);
        assertShows(signIn, "Fill all fields before signing in");

        type(signIn, R.id.emailEditText, email);
        type(signIn, R.id.passwordEditText, "wrong");
        click(signIn, R.id.signIn);
        assertShows(signIn, "Something went wrong");
        // A wrong password keeps the user on SignIn: no activity is started.
        assertNull(shadowOf(signIn).getNextStartedActivity());

        type(signIn, R.id.passwordEditText, "secret1");
        click(signIn, R.id.signIn);
        // With the right password the screen moves on to GroupSelect as that account.
        next(signIn, GroupSelect.class);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void forgotPasswordSendsAResetOnlyForATypedEmail() {
        String email = newEmail();
        signUp(email, "Dana", false);
        SignIn signIn = toSignIn();
        click(signIn, R.id.forgotPassword);
        // Ok with the dialog's field left blank only shows the prompt again and sends nothing.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows(signIn, "Enter your verified email to reset password");

        click(signIn, R.id.forgotPassword);
        // A typed address goes to the reset request, and the screen confirms that the email was
        // sent.
        dialogInput().setText(email);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows(signIn, "Email sent");
    }
}
