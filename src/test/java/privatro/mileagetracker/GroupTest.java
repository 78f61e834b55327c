/*
 * Robolectric tests of the group screens: creating a group with invites, joining by code, opening
 * a group and reopening the last one, going back, leaving, inviting more members, and the support
 * mail. Users are made through signUp and signIn. Results are checked in Firestore through
 * groupsOf and in sent mail through emailsTo. A group's document id doubles as the join code that
 * is mailed out and typed into JoinGroup. Several tests start a fresh GroupSelect to see whether
 * it forwards to a remembered group on its own.
 */
package privatro.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static privatro.mileagetracker.AppDriver.assertShows;
import static privatro.mileagetracker.AppDriver.anaAndBea;
import static privatro.mileagetracker.AppDriver.click;
import static privatro.mileagetracker.AppDriver.createGroup;
import static privatro.mileagetracker.AppDriver.dialog;
import static privatro.mileagetracker.AppDriver.emailsTo;
import static privatro.mileagetracker.AppDriver.groupsOf;
import static privatro.mileagetracker.AppDriver.invite;
import static privatro.mileagetracker.AppDriver.listed;
import static privatro.mileagetracker.AppDriver.menu;
import static privatro.mileagetracker.AppDriver.newEmail;
import static privatro.mileagetracker.AppDriver.next;
import static privatro.mileagetracker.AppDriver.openAddDrive;
import static privatro.mileagetracker.AppDriver.openGroup;
import static privatro.mileagetracker.AppDriver.openJoin;
import static privatro.mileagetracker.AppDriver.pageOf;
import static privatro.mileagetracker.AppDriver.pressDialogButton;
import static privatro.mileagetracker.AppDriver.resume;
import static privatro.mileagetracker.AppDriver.signIn;
import static privatro.mileagetracker.AppDriver.signUp;
import static privatro.mileagetracker.AppDriver.start;
import static privatro.mileagetracker.AppDriver.type;
import static privatro.mileagetracker.AppDriver.uid;
import static privatro.mileagetracker.AppDriver.waitFor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Test
    public void createdGroupHoldsItsCreatorAndMailsTheJoinCode() throws InterruptedException {
        String creatorEmail = newEmail();
        String friend = newEmail();
        String other = newEmail();
        GroupSelect select = signUp(creatorEmail, "Ana", false);
        assertTrue(select.findViewById(R.id.no_groups).isShown());

        // The invite list holds a blank entry between two addresses. The checks below show it is
        // skipped, while the creator still gets the code.
        createGroup(select, "Commute", friend, "", other);

        List<GroupDataSet> groups = groupsOf(uid());
        assertEquals(1, groups.size());
        assertEquals("Commute", groups.get(0).getGroupName());
        // Only the creator is a member; invited addresses are mailed and not added.
        assertEquals(Collections.singletonList(uid()), groups.get(0).getUserIds());
        String code = groups.get(0).getDocumentId();
        for (String to : Arrays.asList(friend, other, creatorEmail)) {
            assertEquals(1, emailsTo(to).size());
            assertTrue(emailsTo(to).get(0).contains(code));
        }
        // No mail goes to the empty address.
        assertTrue(emailsTo("").isEmpty());
        assertEquals(Collections.singletonList("Commute"), listed(select));
        assertFalse(select.findViewById(R.id.no_groups).isShown());
    }

    @Test
    public void offlineCreateIsRefused() {
        GroupSelect select = signUp(newEmail(), "Offline", false);
        click(select, R.id.add_set);
        click(select, R.id.create);
        CreateNewGroup create = next(select, CreateNewGroup.class);
        type(create, R.id.editGroupNAme, "Never");
        shadowOf(create.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(create, R.id.save);
        assertShows(create, "Go online before performing this action");
        assertTrue(groupsOf(uid()).isEmpty());
    }

    @Test
    public void joinNeedsTheCodeOfAnExistingGroup() throws InterruptedException {
        GroupSelect ownerSelect = signUp(newEmail(), "Owner", false);
        createGroup(ownerSelect, "Carpool");
        String owner = uid();
        String code = groupsOf(owner).get(0).getDocumentId();

        GroupSelect select = signUp(newEmail(), "Joiner", false);
        JoinGroup join = openJoin(select);
        // An empty code, a blank code and a code with a slash are all rejected before any group
        // lookup. Only the empty and slash cases check the message.
        click(join, R.id.join);
        assertShows(join, "Enter a valid code");
        type(join, R.id.code, "  ");
        click(join, R.id.join);
        type(join, R.id.code, "a/b");
        click(join, R.id.join);
        assertShows(join, "Enter a valid code");
        type(join, R.id.code, "no-such-group");
        click(join, R.id.join);
        // A well-formed code with no matching group shows an error and keeps the join screen open.
        assertShows(join, "Something went wrong joining the group");
        assertFalse(join.isFinishing());

        // The trailing space is trimmed, so the real code joins the group.
        type(join, R.id.code, code + " ");
        click(join, R.id.join);
        assertTrue(join.isFinishing());
        // The joiner is appended after the owner, so member order follows join order.
        assertEquals(Arrays.asList(owner, uid()), groupsOf(uid()).get(0).getUserIds());
        // The list updates only when GroupSelect resumes.
        resume(select);
        assertEquals(Collections.singletonList("Carpool"), listed(select));
    }

    @Test
    public void aTapOpensTheGroupAndTheLastGroupReopensByItself() throws InterruptedException {
        GroupSelect select = signUp(newEmail(), "Rea", false);
        createGroup(select, "Weekend");
        MainPage page = openGroup(select, 0);
        assertEquals("Weekend", page.getTitle().toString());

        // A fresh GroupSelect forwards straight to the last group opened, with no tap.
        GroupSelect again = start(GroupSelect.class, new Intent());
        assertEquals("Weekend", next(again, MainPage.class).getTitle().toString());
    }

    @Test
    public void theReopenedGroupOffersMembersWhoJoinedSinceItWasLastOpened() throws InterruptedException {
        String fay = newEmail();
        GroupSelect select = signUp(fay, "Fay", false);
        createGroup(select, "Shared car");
        String code = groupsOf(uid()).get(0).getDocumentId();
        openGroup(select, 0);
        JoinGroup join = openJoin(signUp(newEmail(), "Gus", false));
        type(join, R.id.code, code);
        click(join, R.id.join);

        // Gus joined after Fay last opened the group. Signing back in reopens it, and the
        // shared-drive picker lists Gus, so the member list is read again and not kept from the
        // earlier visit.
        AddDrive add = openAddDrive(next(signIn(fay), MainPage.class));
        ((CheckBox) add.findViewById(R.id.jointDrive)).setChecked(true);
        click(add, R.id.multi_spinner);
        assertEquals("Gus", dialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void backToGroupsForgetsTheGroup() throws InterruptedException {
        GroupSelect select = signUp(newEmail(), "Ben", false);
        createGroup(select, "School run");
        MainPage page = openGroup(select, 0);
        menu(page, R.id.action_go_back);
        // Going back clears the remembered group, so GroupSelect shows the list and starts no
        // activity of its own.
        GroupSelect groups = next(page, GroupSelect.class);
        assertEquals(Collections.singletonList("School run"), listed(groups));
        assertNull(shadowOf(groups).getNextStartedActivity());
    }

    @Test
    public void leavingRemovesTheUserFromTheGroup() throws InterruptedException {
        // Bea is member 1 and Ana, the creator, is member 0.
        MainPage page = pageOf(anaAndBea()[1]);
        String ana = groupsOf(uid()).get(0).getUserIds().get(0);
        menu(page, R.id.leave_group);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertTrue(groupsOf(uid()).isEmpty());
        // Only Bea is removed; Ana stays the sole member.
        assertEquals(Collections.singletonList(ana), groupsOf(ana).get(0).getUserIds());
        GroupSelect fresh = start(GroupSelect.class, new Intent());
        assertTrue(listed(fresh).isEmpty());
        // Leaving also clears the remembered group, so a fresh GroupSelect does not reopen it.
        assertNull(shadowOf(fresh).getNextStartedActivity());
    }

    @Test
    public void inviteMoreMembersMailsTheGroupCode() throws InterruptedException {
        GroupSelect select = signUp(newEmail(), "Inviter", false);
        createGroup(select, "Growing");
        String code = groupsOf(uid()).get(0).getDocumentId();
        MainPage page = openGroup(select, 0);
        menu(page, R.id.action_add_new_members);
        CreateNewGroup create = next(page, CreateNewGroup.class);
        // CreateNewGroup is reused for invites with the name field hidden, and it adds no new
        // group.
        assertEquals(View.INVISIBLE, create.findViewById(R.id.editGroupNAme).getVisibility());
        String late = newEmail();
        invite(create, late);
        assertTrue(emailsTo(late).get(0).contains(code));
        // The screen finishes on its own once the invite goes out, so the test polls for it.
        waitFor(create::isFinishing);
        assertEquals(1, groupsOf(uid()).size());
    }

    @Test
    public void supportOpensAnEmailToSupport() throws InterruptedException {
        GroupSelect select = signUp(newEmail(), "Help", false);
        menu(select, R.id.support);
        // Support opens a chooser that wraps an ACTION_SEND intent addressed to the support
        // mailbox.
        Intent chooser = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@mileage.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        createGroup(select, "Helpdesk");
        MainPage page = openGroup(select, 0);
        // The group page's menu offers the same support action.
        menu(page, R.id.support);
        chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
