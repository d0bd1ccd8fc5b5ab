package com.brarano.cabin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.brarano.api.BaseRoutes.LoginStatus;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;
import com.brarano.api.v2.model.impl.SignedUpLoginStatus;
import com.brarano.api.v2.routes.CabinChatList;
import com.brarano.api.v2.routes.CabinChatMessageCreate;
import com.brarano.api.v2.routes.CabinGroupsCreate;
import com.brarano.api.v2.routes.CabinGroupsList;
import com.brarano.api.v2.routes.CabinLogin;
import com.brarano.api.v2.routes.CabinLogout;
import com.brarano.api.v2.routes.CabinUsersCreate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The library's routes, as the app calls them, against the backend stand-in that the DebugApiUrl
 * setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoutesTest {
    private Application mContext;
    private final String mEmail = UUID.randomUUID() + "@example.com";
    private String mUserId;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(mContext);
    }

    private BasicApiResponse<LoginStatus> signUp() {
        return new CabinUsersCreate(mContext, "Ann", "Lee", mEmail, "abcd1234", null) {
            @Override
            protected boolean onSignupSuccess(String userId) {
                mUserId = userId;
                return true;
            }
        }.sendRequest(CabinRequestFacade.getInstance());
    }

    private BasicApiResponse<LoginStatus> logIn(String password) {
        return new CabinLogin(mContext, mEmail, password) {
            @Override
            protected boolean onLoginSuccess(String userId, ArrayList<CabinGroup> groupsForUser) {
                return true;
            }
        }.sendRequest(CabinRequestFacade.getInstance());
    }

    private CabinGroup createGroup(String name) {
        return new CabinGroupsCreate(mContext, name, null, 1).sendRequest(CabinRequestFacade.getInstance()).getResult();
    }

    @Test
    public void signUpThenLogIn() {
        assertTrue(signUp().getResult() instanceof SignedUpLoginStatus);
        assertEquals(LoginStatus.LOGGED_IN, logIn("abcd1234").getResult());
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() {
        signUp();
        assertEquals(LoginStatus.INCORRECT_PASSWORD, logIn("wrong1234").getResult());
    }

    @Test
    public void aCallAfterLogoutEndsInTheSessionExpiredBroadcast() {
        signUp();
        new CabinLogout(mContext) {
            @Override
            protected void onLogoutSuccess() {
            }
        }.sendRequest(CabinRequestFacade.getInstance());

        new CabinGroupsList(mContext).sendRequest(CabinRequestFacade.getInstance());

        List<Intent> broadcasts = Shadows.shadowOf(mContext).getBroadcastIntents();
        assertEquals("com.brarano.cabin.SESSION_EXPIRED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aCreatedGroupIsListed() {
        signUp();
        CabinGroup created = createGroup("Lees");

        ArrayList<CabinGroup> groups = new CabinGroupsList(mContext).sendRequest(CabinRequestFacade.getInstance()).getResult();
        assertEquals(1, groups.size());
        assertEquals(created.getId(), groups.get(0).getId());
        assertEquals("Lees", groups.get(0).getName());
    }

    @Test
    public void aPostedChatMessageIsReadBack() throws Exception {
        signUp();
        CabinGroup group = createGroup("Lees");
        CabinChat everyone = new CabinChatList(mContext, group.getId(), 0).sendRequest(CabinRequestFacade.getInstance())
                .getResult().keys().nextElement();

        CabinChatMessage posted = new CabinChatMessageCreate(mContext, new CabinChatMessageImpl(group.getId(), everyone.getId(),
                new JSONObject().put("title", "Hello").put("uid", mUserId))).sendRequest(CabinRequestFacade.getInstance()).getResult();
        assertNotNull(posted.getId());

        Hashtable<CabinChat, List<CabinChatMessage>> chats = new CabinChatList(mContext, group.getId(), 0)
                .setNumberOfComments(10).sendRequest(CabinRequestFacade.getInstance()).getResult();
        Map.Entry<CabinChat, List<CabinChatMessage>> chat = chats.entrySet().iterator().next();
        assertEquals(everyone.getId(), chat.getKey().getId());
        assertEquals("Hello", chat.getValue().get(chat.getValue().size() - 1).getText());
    }
}
