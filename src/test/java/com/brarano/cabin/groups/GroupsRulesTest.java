/*
 * Checks the rules the group jobs rest on. check runs a CheckInviteeEmailTask against the server
 * and waits for its result, while status parses a check answer's JSON directly, so the ranking of
 * its flags is tested without a request. The other tests cover the invite form's refusals, the
 * parameters a new-group request carries, and what the management screen shows a member who is not
 * the admin.
 */
package com.brarano.cabin.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.model.InviteCheckStatus;
import com.brarano.api.v2.model.InviteCheckStatus.CheckedInviteeStatus;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.cabin.R;
import com.brarano.cabin.profile.GroupManagementActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;

/**
 * The rules the group jobs rest on: the invitee checks, what a new group is sent with and what the
 * management screen offers a member who is not the admin.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsRulesTest {
    /**
     * A fresh fixture for each test instance.
     */
    private final GroupsFixture f = new GroupsFixture();

    /**
     * A one-element array lets the anonymous task store its result, and the caller polls until the
     * result is set.
     */
    private CheckedInviteeStatus check(String email) {
        CheckedInviteeStatus[] status = new CheckedInviteeStatus[1];
        new CheckInviteeEmailTask(f.app, null) {
            @Override
            protected void onPostExecute(CheckedInviteeStatus result) {
                // Calls super first, so the task's own result handling, such as its toast, still
                // runs.
                super.onPostExecute(result);
                status[0] = result;
            }
        }.execute(new InviteeImpl(email, "Bo"));
        f.until(() -> status[0] != null);
        return status[0];
    }

    private static CheckedInviteeStatus status(String json) throws Exception {
        // Wraps the parsed JSON as a server object and reads the status that InviteCheckStatus
        // derives from it.
        return new InviteCheckStatus(new ServerObject(new JSONObject(json))).getStatus();
    }

    @Test
    public void theInviteeCheckRanksInvalidThenFullThenIosOnly() throws Exception {
        // An ordinary address checks as Ok against the server.
        assertEquals(CheckedInviteeStatus.Ok, check("bo@example.com"));
        // An invalid address ranks first, whatever the other flags say.
        assertEquals(CheckedInviteeStatus.InvalidEmail, status("{valid:false,ios:true,duplicate:0,exceedsLimit:true}"));
        // Valid but over the limit ranks above the iOS flag.
        assertEquals(CheckedInviteeStatus.OverGroupLimit, status("{valid:true,ios:true,duplicate:0,exceedsLimit:true}"));
        // Valid with only the iOS flag set yields possibleiOSOnlyUser.
        assertEquals(CheckedInviteeStatus.possibleiOSOnlyUser, status("{valid:true,ios:true}"));
        // A duplicate does not stop an invite; the limit counts only beside the duplicate field.
        assertEquals(CheckedInviteeStatus.Ok, status("{valid:true,ios:false,duplicate:true}"));
        assertEquals(CheckedInviteeStatus.Ok, status("{valid:true,ios:false,exceedsLimit:true}"));

        // With no active network, the check yields Unknown and shows the no-network toast.
        shadowOf((ConnectivityManager) f.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(CheckedInviteeStatus.Unknown, check("cy@example.com"));
        assertEquals(f.app.getString(R.string.invite_error_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMalformedOrRepeatedInviteeIsRefusedOnTheForm() {
        String groupId = f.serverGroup("Lees");
        f.logIn(f.ann);
        // Opens the invite screen directly with the group's id as the extra.
        InviteToGroupActivity invite = f.open(new Intent(f.app, InviteToGroupActivity.class).putExtra("ExtraGroupId", groupId));
        EditText name = (EditText) invite.findViewById(R.id.group_create_invite_name);
        EditText email = (EditText) invite.findViewById(R.id.group_create_invite_email);
        name.setText("Bo");
        // An address without an @ is refused with an error on the email field.
        email.setText("bo-at-example");
        invite.findViewById(R.id.group_create_done).performClick();
        assertEquals(invite.getString(R.string.error_invalid_email), email.getError().toString());

        email.setText("bo@example.com");
        // Saves the first invitee to the list without finishing the screen.
        invite.findViewById(R.id.group_create_save_invite).performClick();
        f.until(() -> invite.getInvitees().size() == 1);
        name.setText("Bo");
        // The same address in other letter case still counts as a duplicate.
        email.setText("BO@example.com");
        invite.findViewById(R.id.group_create_done).performClick();
        // The duplicate error names the address as it was typed.
        assertEquals(invite.getString(R.string.invite_error_invite_duplicate, "BO@example.com"), email.getError().toString());
        assertFalse(invite.isFinishing());
        // The screen stays open and sends no invite.
        assertEquals("", f.sentInviteEmails());
    }

    @Test
    public void aNewGroupIsSentWithItsPhoto() {
        Hashtable<String, String> sent = new Hashtable<>();
        // The anonymous request copies its parameters once they are filled, and sending must
        // return a result.
        assertNotNull(f.send(new CabinGroupsCreate(f.app, "Lees", "https://example.com/lees.png", 1) {
            @Override
            protected void populateRequestParameters() {
                super.populateRequestParameters();
                sent.putAll(mRequestParameters);
            }
        }));
        // The photo URI goes out under "profileUri".
        assertEquals("https://example.com/lees.png", sent.get("profileUri"));
    }

    @Test
    public void aMemberWhoIsNotTheAdminMayRemoveNoOneAndOnlyLeave() {
        String groupId = f.serverGroup("Lees");
        f.member(groupId);
        // Logs in as the new member, who is not the admin.
        f.logIn(f.email);
        GroupManagementActivity manage = f.manage(groupId);
        View annRow = f.row(manage, f.ann);
        // On Ann's row, the remove button is hidden and the admin badge is shown.
        assertEquals(View.GONE, annRow.findViewById(R.id.group_mgmt_button3).getVisibility());
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.admin_info).getVisibility());
        // The explanation of the admin role is hidden, and the leave button reads as leaving the
        // group.
        assertEquals(View.GONE, manage.findViewById(R.id.admin_about_role).getVisibility());
        assertEquals(manage.getString(R.string.group_mgmt_leave_group),
                ((Button) manage.findViewById(R.id.group_leave_button)).getText().toString());
    }
}
