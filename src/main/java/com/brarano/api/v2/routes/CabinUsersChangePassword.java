/*
 * Changes the account password. The old and new passwords are sent as "oldPassword" and "password"
 * once validation has checked that the old one is non-empty and the new one passes PasswordHelper.
 * The reply body is not parsed: the result is a Boolean chosen by status code.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.accounts.PasswordHelper;
import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes;

import java.net.HttpURLConnection;

public class CabinUsersChangePassword extends BaseCabinApiAction<Boolean> implements CabinRoutes.UserChangePassword {
    private final static String TAG = CabinUsersChangePassword.class.getSimpleName();

    protected String mOldPassword;
    protected String mNewPassword;

    public CabinUsersChangePassword(Context context, String oldPassword, String newPassword) {
        super(context);

        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    protected String getUri() {
        return URI;
    }

    @Override
    protected BaseRoutes.Action getAction() {
        return ACTION;
    }

    @Override
    protected void populateRequestParameters() {
        mRequestParameters.put("oldPassword", mOldPassword);
        mRequestParameters.put("password", mNewPassword);
    }

    @Override
    protected BasicApiResponse.ValidationFailedResponse<Boolean> performValidation() {
        // The checks run in order and stop at the first failure, so an empty old password is
        // reported before the new one is examined. The new password passes only when
        // validatePassword returns exactly Valid.
        if (TextUtils.isEmpty(mOldPassword)) {
            Log.w(TAG, "Old password was not provided");
            return new BasicApiResponse.ValidationFailedResponse<>("No old password provided");
        } else if (PasswordHelper.validatePassword(mNewPassword)
                != PasswordHelper.PasswordValidationResult.Valid) {
            Log.w(TAG, "New password does not pass password validation rules.");
            return new BasicApiResponse.ValidationFailedResponse<>("New password does not " +
                    "pass rules");
        }

        return null;
    }

    @Override
    protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
        // No content returned
        return handleAllOtherResponses(context, response);
    }

    @Override
    protected BasicApiResponse<Boolean> handleAllOtherResponses(Context context,
            ServerResponse response) {
        BasicApiResponse<Boolean> result;

        switch (response.getResponseCode()) {
            case HttpURLConnection.HTTP_NO_CONTENT:
                Log.d(TAG, "Password has been changed");
                result = new BasicApiResponse<>(true, response.getGMTServerTime());
                break;
            // Status 422 yields false together with the server time and skips the superclass
            // handler, so it is reported as an ordinary result rather than an UnexpectedResponse.
            case 422:
                Log.d(TAG, "Password validation error");
                result = new BasicApiResponse<>(false, response.getGMTServerTime());
                break;
            // Every other code is passed to the superclass handler first and then reported as an
            // UnexpectedResponse carrying false.
            default:
                super.handleAllOtherResponses(context, response);
                result = new BasicApiResponse.UnexpectedResponse<>(false, response);
        }

        return result;
    }
}
