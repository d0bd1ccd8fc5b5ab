package com.brarano.api.v2;

import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;

public class BaseCabinV2Routes implements BaseRoutes {

	private static final String TAG = BaseCabinV2Routes.class.getSimpleName();
	static final String SERVER = "https://www.taskhub.example/api/";

	/**
	 * Gives the base URL with "v2/" added, so every route built from it points at version 2 of the
	 * API.
	 */
	public static String getVersionedServerUrl() {
		return getServer(SERVER) + "v2/";
	}

	/**
	 * The API base chosen with the DebugApiUrl setting (shaped like "https://host/api/"), or null to
	 * use the built-in ones. Routes read it when their constants are first loaded.
	 */
	protected static String sOverriddenServer;

	public static void setOverriddenServer(String server) {
		sOverriddenServer = TextUtils.isEmpty(server) ? null : server;
	}

	/**
	 * The overridden API base, or the given built-in one.
	 */
	public static String getServer(String defaultServer) {
		return sOverriddenServer != null ? sOverriddenServer : defaultServer;
	}

	/**
	 * A web address outside the API (e.g. ".../web/reset/"): the built-in address, or the same path
	 * on the overridden server's origin.
	 */
	public static String getWebUrl(String defaultUrl) {
		return sOverriddenServer == null ? defaultUrl
				: sOverriddenServer.replaceFirst("api/$", "") + defaultUrl.replaceFirst("^\\w+://[^/]+/", "");
	}

	public static final String USER_ID = "uid";
	public static final String GROUP_ID = "gid";

	/**
	 * Query key for paging backwards: "before" marks where the previous page ended.
	 */
	public static final String PAGE_MARKER = "before";
	public static final String UPDATED_AFTER = "after";
	public static final String MORE_PAGES = "more";
	public static final String ID = "_id";
	public static final String CREATED_AT = "createdAt";
	public static final String UPDATED_AT = "updatedAt";
	public static final String ADDITIONAL_METADATA = "additionalMetadata";

	 public interface BaseLocation {
		String LATITUDE = "lat";
		String LONGITUDE = "lon";
		String ACCURACY = "acc";
		String ALTITUDE = "altitude";
		String SPEED = "speed";
		String BEARING = "bearing";
		String DEVICE_ID = "deviceId";
		String UPDATED_AT = "updatedAt";
		String LOCATION = "location";
	}

	public interface Device {
		 String DEVICE_ID = "deviceId";
		 String DEVICE_NAME = "deviceName";
		 String GCM_ID = "gcmId";
		 String BATTERY = "battery";

		 enum ClientTypes {
			android, web, ios, unknown;

			 /**
			  * Matches the exact, case-sensitive enum name and never returns null. A null or empty
			  * value quietly becomes unknown, while any other unrecognised value is logged before
			  * falling back to unknown.
			  */
			 public static ClientTypes fromValue(String aValue) {
				if (android.toString().equals(aValue)) {
					return android;
				} else if (web.toString().equals(aValue)) {
					return web;
				} else if (ios.toString().equals(aValue)) {
					return ios;
				} else if (unknown.toString().equals(aValue)) {
					return unknown;
				} else if (!TextUtils.isEmpty(aValue)) {
					Log.w(TAG, "Could not parse client type: " + aValue);
				}

				return unknown;
			}
		}

		  /**
		   * Key under which a device reports one of the ClientTypes names.
		   */
		  String CLIENT_TYPE = "clientType";
		  String DEVICE = "device";
		  String LOCATION = "location";
		  String CLIENT_VERSION = "clientVersion";

		 // Default to Android
		 String CLIENT_TYPE_DEFAUlT_VALUE = ClientTypes.android.toString();
	}
}
