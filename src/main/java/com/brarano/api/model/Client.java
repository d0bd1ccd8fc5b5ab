/*
 * Models a connected client as a type plus version string and moves it between three forms: an
 * Android Parcel, a JSON object for the server, and a list parsed from a server JSON array.
 * Parcels carry the enum constant name, which is read back through ClientType.fromValue. JSON uses
 * each type's server literal, which parseClients matches. For android, web and ios the constant
 * name and the server literal are the same text, so both paths agree.
 */
package com.brarano.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Client (eg. android) that is connected to the server will pushes
 * messages should be sent to.
 */
public class Client implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {

        @Override
        public Client createFromParcel(Parcel parcel) {

            return new Client(parcel);
        }

        @Override
        public Client[] newArray(int size) {

            return new Client[size];
        }
    };
    protected static final String FIELD_CLIENT_TYPE = "type";
    protected static final String FIELD_CLIENT_VERSION = "version";
    public static final String TYPE_ANDROID = "android";
    public static final String TYPE_WEB = "web";
    public static final String TYPE_IOS = "ios";
    private static final String TAG = Client.class.getSimpleName();
    protected ClientType mType;
    protected String mVersion;

    public Client(ClientType type, String version) {

        mType = type;
        mVersion = version;
    }

    public Client(Parcel parcel) {

        // A type written as null comes back as unknown rather than null, since fromValue maps
        // empty or unmatched text to unknown.
        mType = ClientType.fromValue(parcel.readString());
        mVersion = parcel.readString();
    }

    public ClientType getType() {

        return mType;
    }

    public String getVersion() {

        return mVersion;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // The order here, type then version, must match the Parcel constructor.
        parcel.writeString((mType != null) ? mType.toString() : null);
        parcel.writeString(mVersion);
    }

    public JSONObject getAsJson() {

        JSONObject jo = new JSONObject();

        // Sends the server literal, not the enum constant name.
        JSONUtils.safePutString(jo, FIELD_CLIENT_TYPE, mType.getServerLiteral());
        JSONUtils.safePutString(jo, FIELD_CLIENT_VERSION, mVersion);

        return jo;
    }

    /**
     * Returns an empty list, never null, for null, empty or malformed input. Entries with no type
     * are skipped silently, and entries with an unrecognised type are logged and skipped. For
     * example, [{"type":"ios","version":"1.2"},{"type":"tv"}] yields one ios client with version
     * 1.2.
     */
    public static List<Client> parseClients(String jsonString) {

        List<Client> returnList = new ArrayList<Client>();

        // Create a JSON array from the string
        JSONArray clientArray = null;
        if (!TextUtils.isEmpty(jsonString)) {

            try {

                clientArray = new JSONArray(jsonString);

            } catch (JSONException je) {

                Log.e(TAG, "Could not create JSON array from : " + jsonString, je);
                return returnList;
            }

            // Turn the client json in Client objects
            for (int i = 0; i < clientArray.length(); i++) {

                JSONObject client = JSONUtils.safeGetObjectFromArray(clientArray, i);

                String clientType = JSONUtils.safeGetString(client, FIELD_CLIENT_TYPE);
                if (!TextUtils.isEmpty(clientType)) {

                    // Get the client type to use
                    ClientType type = null;
                    // The unknown constant's literal is null, so it never matches the non-empty
                    // text checked above, and parsing never produces unknown.
                    for (ClientType clientTypeEnum : ClientType.values()) {

                        if (clientType.equals(clientTypeEnum.getServerLiteral())) {

                            type = clientTypeEnum;
                            break;
                        }
                    }

                    if (type == null) {

                        Log.w(TAG, "Could not parse client type from: " + client.toString());

                    } else {

                        returnList.add(new Client(type, JSONUtils.safeGetString(
                                        client, FIELD_CLIENT_VERSION)));
                    }
                }
            }
        }

        return returnList;
    }

    /**
     * Enumeration for the client type.
     */
    public enum ClientType {
        /**
         * Has no server literal; it marks a type that could not be read.
         */
        unknown(null),
        android(TYPE_ANDROID),
        web(TYPE_WEB),
        ios(TYPE_IOS);

        protected String mServerLiteral;

        ClientType(String serverLiteral) {

            mServerLiteral = serverLiteral;
        }

        /**
         * Get the literal string used by the server to represent this client
         * type.
         */
        public String getServerLiteral() {

            return mServerLiteral;
        }

        /**
         * Get the client type enum from the given string value.
         */
        public static ClientType fromValue(String type) {

            // Matches on the constant name, so fromValue("web") gives web, while fromValue("WEB")
            // gives unknown after a warning.
            if (!TextUtils.isEmpty(type)) {

                for (ClientType clientType : ClientType.values()) {

                    if (clientType.toString().equals(type)) {

                        return clientType;
                    }
                }

                Log.w(TAG, "Unknown client type: " + type);
                return unknown;
            }

            return unknown;
        }
    }

}
