/*
 * Holds everything entered during sign-up: account fields, an optional inviter, role, terms flag,
 * photo locations and a list of invitees. It is built either from intent values or from a Bundle
 * written by saveInstance, which uses the same keys, so the two must stay in step. Invitees are
 * kept as two parallel lists, nicknames and emails, which addInvitee and removeInvitee change
 * together. Index i in one list therefore matches index i in the other.
 */
package com.lanrodex.circus.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrodex.circus.models.CircusUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignUpDetails {

    protected static final String BUNDLE_EMAIL = "Email";
    protected static final String BUNDLE_PASSWORD = "Password";
    protected static final String BUNDLE_NICKNAME = "Nickname";
    protected static final String BUNDLE_PHOTO_URI = "PhotoUri";
    protected static final String BUNDLE_PROCESSED_PHOTO_PATH = "ProcessedPhotoPath";
    protected static final String BUNDLE_PHOTO_FILENAME = "PhotoFilename";
    protected static final String BUNDLE_ROLE = "Role";
    protected static final String BUNDLE_ACCEPT_TERMS = "AcceptTerms";
    protected static final String BUNDLE_INVITER_EMAIL = "InviterEmail";
    protected static final String BUNDLE_INVITER_NICKNAME = "InviterNickname";
    protected static final String BUNDLE_INVITEE_EMAILS = "InviteeEmails";
    protected static final String BUNDLE_INVITEE_NICKNAMES = "InviteeNicknames";
    private static final String TAG = SignUpDetails.class.getSimpleName();
    
    /**
     * Parallel to mInviteeNicknames, with the same length and matching indices.
     */
    protected List<String> mInviteeEmails;
    protected List<String> mInviteeNicknames;
    protected boolean mAcceptTerms = false;
    protected String mEmail;
    protected String mPassword;
    protected Uri mPhotoUri;
    protected String mProcessedPhotoPath;
    protected String mPhotoFilename;
    protected String mNickname;
    protected CircusUser.Role mRole;
    protected String mInviterEmail;
    protected String mInviterNickname;

    public SignUpDetails(Bundle bundle) {
        mInviterEmail = bundle.getString(BUNDLE_INVITER_EMAIL);
        mInviterNickname = bundle.getString(BUNDLE_INVITER_NICKNAME);
        mEmail = bundle.getString(BUNDLE_EMAIL);
        mPassword = bundle.getString(BUNDLE_PASSWORD);
        mNickname = bundle.getString(BUNDLE_NICKNAME);
        
        // Role is stored by enum name and restored with valueOf; an absent or empty value leaves
        // mRole null, and a name not in CircusUser.Role makes valueOf throw
        // IllegalArgumentException.
        if (bundle.containsKey(BUNDLE_ROLE)) {
            final String roleString = bundle.getString(BUNDLE_ROLE);
            if (!TextUtils.isEmpty(roleString)) {
                mRole = CircusUser.Role.valueOf(roleString);
            }
        }
        
        // Written only when a photo was set, so a missing key means no photo.
        if (bundle.containsKey(BUNDLE_PHOTO_URI)) {
            mPhotoUri = (Uri) bundle.getParcelable(BUNDLE_PHOTO_URI);
        }
        mPhotoFilename = bundle.getString(BUNDLE_PHOTO_FILENAME);
        mProcessedPhotoPath = bundle.getString(BUNDLE_PROCESSED_PHOTO_PATH);
        mAcceptTerms = bundle.getBoolean(BUNDLE_ACCEPT_TERMS, false);
        
        // Expects a Bundle written by saveInstance, which stores both invitee arrays; empty lists
        // give empty arrays.
        mInviteeNicknames = new ArrayList<String>();
        mInviteeNicknames.addAll(Arrays.asList(bundle.getStringArray(BUNDLE_INVITEE_NICKNAMES)));
        mInviteeEmails = new ArrayList<String>();
        mInviteeEmails.addAll(Arrays.asList(bundle.getStringArray(BUNDLE_INVITEE_EMAILS)));
    }
    
    /**
     * Starts with no invitees, no role, no photo and terms not accepted.
     */
    public SignUpDetails(String email, String nickname, String password, String inviterEmail, String inviterName) {
        mEmail = email;
        mNickname = nickname;
        mPassword = password;
        mInviterEmail = inviterEmail;
        mInviterNickname = inviterName;
        
        mInviteeNicknames = new ArrayList<String>();
        mInviteeEmails = new ArrayList<String>();
    }
    
    /**
     * There is no duplicate check here, so the same email can be added twice.
     */
    public void addInvitee(String nickname, String email) {
        mInviteeNicknames.add(nickname);
        mInviteeEmails.add(email);
    }
    
    public String getEmail() {
        return mEmail;
    }
    
    /**
     * Returns the live list, not a copy, so callers that modify it break the pairing with the
     * nicknames.
     */
    public List<String> getInviteeEmails() {
        return mInviteeEmails;
    }
    
    public List<String> getInviteeNicknames() {
        return mInviteeNicknames;
    }
    
    public String getInviterEmail() {
        return mInviterEmail;
    }
    
    public String getInviterNickname() {
        return mInviterNickname;
    }
    
    public String getNickname() {
        return mNickname;
    }
    
    public String getPassword() {
        return mPassword;
    }
    
    public String getPhotoFilename() {
        return mPhotoFilename;
    }
    
    public Uri getPhotoUri() {
        return mPhotoUri;
    }
    
    public CircusUser.Role getRole() {
        return mRole;
    }
    
    public boolean isAcceptTerms() {
        return mAcceptTerms;
    }
    
    /**
     * Removes the first exact, case-sensitive match and the nickname at the same index, keeping
     * the lists paired, and returns false when no email matches. For example, with emails [a, b]
     * and names [Ann, Bob], removing b leaves [a] and [Ann].
     */
    public boolean removeInvitee(String email) {
        for (int i = 0; i < mInviteeEmails.size(); i++) {
            if (mInviteeEmails.get(i).equals(email)) {
                mInviteeEmails.remove(i);
                mInviteeNicknames.remove(i);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Role and photo URI are skipped when null, matching the containsKey checks in the Bundle
     * constructor; the invitee lists become arrays in the same order, keeping their pairing.
     */
    public void saveInstance(Bundle outState) {
        outState.putString(BUNDLE_INVITER_EMAIL, mInviterEmail);
        outState.putString(BUNDLE_INVITER_NICKNAME, mInviterNickname);
        outState.putString(BUNDLE_EMAIL, mEmail);
        outState.putString(BUNDLE_PASSWORD, mPassword);
        outState.putString(BUNDLE_NICKNAME, mNickname);
        if (mRole != null) {
            outState.putString(BUNDLE_ROLE, mRole.toString());
        }
        if (mPhotoUri != null) {
            outState.putParcelable(BUNDLE_PHOTO_URI, mPhotoUri);
        }
        outState.putString(BUNDLE_PHOTO_FILENAME, mPhotoFilename);
        outState.putString(BUNDLE_PROCESSED_PHOTO_PATH, mProcessedPhotoPath);
        outState.putBoolean(BUNDLE_ACCEPT_TERMS, mAcceptTerms);
        
        outState.putStringArray(BUNDLE_INVITEE_NICKNAMES, mInviteeNicknames.toArray(new String[0]));
        outState.putStringArray(BUNDLE_INVITEE_EMAILS, mInviteeEmails.toArray(new String[0]));
    }

    public void setAcceptTerms(final boolean acceptTerms) {
        mAcceptTerms = acceptTerms;
    }
    
    public void setNickname(final String nickname) {
        mNickname = nickname;
    }
    
    public void setPhotoFilename(final String filename) {
        mPhotoFilename = filename;
    }
    
    /**
     * Sets the photo URI, filename and processed path together so they describe the same photo;
     * passing all nulls clears it.
     */
    public void setPhotoUri(final Uri uri, final String filename, final String cachePath) {
        mPhotoUri = uri;
        mPhotoFilename = filename;
        mProcessedPhotoPath = cachePath;
    }
    
    public void setRole(final CircusUser.Role role) {
        mRole = role;
    }

    public String getProcessedPhotoPath() {
        return mProcessedPhotoPath;
    }
}
