/*
 * Constants for talking to the server: HTTP status codes, the server's error codes, endpoint URLs,
 * request and response field names, the request method enum, and in-app web page URLs. The base
 * URL parts are read from CircusProperties when the interface is initialized, so they stay fixed
 * for the life of the process. Every endpoint is built by plain string concatenation of SERVER,
 * VERSION and a path.
 */
package com.lanrodex.circus.communication;

import com.lanrodex.circus.CircusProperties;

import java.net.URLEncoder;

public interface ServerConstants {	
	
	interface Codes {
		public static final int OK = 200;
		public static final int CREATED = 201;
		public static final int UNAUTHORIZED = 401;
		public static final int FORBIDDEN = 403;
		public static final int BAD_REQUEST = 400;
		public static final int ERROR = 500;
	}
	
	interface ErrorCodes {
		public static final int NO_ERROR = -1;
		/**
		 * DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE is what CircusSyncHttpClient.getErrorCode returns
		 * when its handler is not a SynchronousJsonResponseHandler. Both special values are
		 * negative, which sets them apart from the positive server codes below.
		 */
		public static final int DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE = -2;
		
		/**
		 * Server error codes sit in blocks of a hundred: 100 and 101, then 200, then 300. They
		 * share numbers with HTTP codes, since ITEM_NOT_FOUND and Codes.OK are both 200, so a
		 * value means nothing without knowing which of the two it came from.
		 */
		public static final int USER_ALERADY_EXISTS = 100;
		public static final int OVER_GROUP_LIMIT = 101;
		
		public static final int ITEM_NOT_FOUND = 200;

		public static final int LOCATION_SHARING_DISABLED = 300;
	}
	
	public static final String HEADER_SET_COOKIE = "Set-Cookie";
	
	/**
	 * Read once at class initialization, and VERSION gets a trailing slash. With api.version "v1",
	 * every URL below is SERVER + "v1/" + path. No separator is added after SERVER, so the
	 * property value decides whether one is present.
	 */
	public static final String SERVER = CircusProperties.getInstance().getStringProperty("api.url");
	public static final String VERSION = CircusProperties.getInstance().getStringProperty("api.version") + "/";
	
	public static final String AUTH_COOKIE_NAME = "cabin.auth.loggedin";
	
	/**
	 * Path segments end in a slash so that an id or an action can be appended directly.
	 */
	public static final String ADMIN = "admin/";
	public static final String PROFILE = "profile/";
	public static final String CARDS = "cards/";
	public static final String COMMENTS = "comments/";
	public static final String TASKS = "tasks/";
	public static final String PLACES = "places/";
	
	public static final String AUTO_GENERATED_CARD_AUTHOR = "team24life";
	
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	
	class Urls {
		/**
		 * RequestFacade.executeSync compares the request URL with this exact string to tell a
		 * failed login apart from an expired session.
		 */
		public static final String LOGIN = SERVER + VERSION + "login";
		public static final String LOGIN_CHECK = SERVER + VERSION + "logincheck";
		public static final String LOGOUT = SERVER + VERSION + "logout";
		public static final String SIGNUP = SERVER + VERSION + "signup";
		
		public static final String GET_TIME = SERVER + VERSION + "time";
		public static final String CHECK_AUTHENTICATION = SERVER + VERSION + PROFILE + "ping";
		public static final String MY_PROFILE = SERVER + VERSION + PROFILE;
		public static final String GET_MEMBERS = SERVER + VERSION + PROFILE + "members";
		public static final String UPDATE_LOCATION = SERVER + VERSION + PROFILE + "location";
		public static final String SEND_DATA = SERVER + VERSION + PROFILE + "userData";
		/**
		 * ADD_CARD and GET_CARDS are the same string, as are the task pair and the place pair; the
		 * HTTP action chosen by the caller tells them apart.
		 */
		public static final String ADD_CARD = SERVER + VERSION + CARDS;
		public static final String GET_CARDS = SERVER + VERSION + CARDS;
		public static final String ADD_TASK = SERVER + VERSION + TASKS;
		public static final String GET_TASKS = SERVER + VERSION + TASKS;
		public static final String ADD_PLACE = SERVER + VERSION + PLACES;
		public static final String GET_PLACES = SERVER + VERSION + PLACES;
		public static final String INVITE_MEMBER = SERVER + VERSION + ADMIN + "invite";
		public static final String CANCEL_INVITE = SERVER + VERSION + ADMIN + "invite/cancel";
		public static final String PUSHER_AUTHENTICATION = SERVER + VERSION + PROFILE + "pusherAuth";
		public static final String CHANGE_PASSWORD = SERVER + VERSION + PROFILE + "password";
		public static final String CURRENT_WEEK_MOVEMENT = SERVER + VERSION + PROFILE + "currentWeekMovement";
		public static final String PAST_WEEK_MOVEMENT = SERVER + VERSION + PROFILE + "pastWeekMovement";
		
		/**
		 * The partner and reset URLs hang off api.domain directly, without SERVER or VERSION.
		 */
		public static final String PARTNERS = CircusProperties.getInstance().getStringProperty("api.domain") + "partners/";
		public static final String FOURSQUARE_DISCONNECT = PARTNERS + "foursquare/disconnect/";
		public static final String RESET_PASSWORD = CircusProperties.getInstance().getStringProperty("api.domain") + "web/reset/";
		
		/**
		 * Ids in these builders are inserted as given, so they must already be safe for a URL
		 * path. For example, getUpdateCommentUrl("c1", "k2") ends in "cards/c1/comments/k2".
		 */
		public static final String getUpdateCardUrl(String id) {
			return SERVER + VERSION + CARDS + id;
		}
		
		public static final String getAddCommentUrl(String cardId) {
			return SERVER + VERSION + CARDS + cardId + "/" + COMMENTS;
		}
		
		public static final String getUpdateCommentUrl(String cardId, String commentId) {
			return SERVER + VERSION + CARDS + cardId + "/" + COMMENTS + commentId;	
		}
		
		public static final String getUpdateTaskUrl(String taskId) {
			return SERVER + VERSION + TASKS + taskId;
		}
		
		public static final String getDeleteTaskUrl(String taskId) {
			return SERVER + VERSION + TASKS + taskId + "/delete";
		}
		
		public static final String getUpdatePlaceUrl(String placeId) {
			return SERVER + VERSION + PLACES + placeId;
		}
		
		/**
		 * Labels are URL-encoded because they are free text; URLEncoder.encode without a charset
		 * uses the platform default, and the "+" it writes for a space is replaced with "%20".
		 */
		public static final String getDeletePlacesUrl(String label) { 
			return SERVER + VERSION + PLACES + URLEncoder.encode(label).replace("+", "%20") + "/delete";
		}
		
		public static final String getDeleteCardUrl(String id) {
			// Unlike in getDeletePlacesUrl, a space in the id stays as the "+" that URLEncoder
			// writes.
			return SERVER + VERSION + CARDS + URLEncoder.encode(id) + "/delete";
		}
		
		public static final String getDeleteCommentUrl(String cardId, String id) {
			// Both ids are encoded separately, so a slash inside either one becomes %2F instead of
			// adding a path segment.
			return SERVER + VERSION + CARDS + URLEncoder.encode(cardId) + "/" + COMMENTS + URLEncoder.encode(id) + "/delete";
		}
		
		public static final String getRequestLocationUrl(String userId) {
			// Example: userId "u7" gives SERVER + VERSION + "profile/members/u7/requestLocation".
			return SERVER + VERSION + PROFILE + "members/" + userId + "/requestLocation";
		}
		
		public static final String getRegisterGcmUrl(String regId) {
			return SERVER + VERSION + PROFILE + "gcmId/" + regId;
		}
		
		public static final String getFreezeAccountUrl(String userId) {
			return SERVER + VERSION + PROFILE + "members/" + userId + "/freeze";
		}
		
		public static final String getUnlockAccountUrl(String userId) {
			return SERVER + VERSION + PROFILE + "members/" + userId + "/unlock";
		}
		
		public static final String getRemoveAccountUrl(String userId) {
			// Removal goes under admin/ with the user id directly after it, not under
			// profile/members/ like freeze and unlock.
			return SERVER + VERSION + ADMIN + userId + "/delete";
		}
	}
	
	/**
	 * Field names used as JSON keys and request parameter names. Several Java names differ from
	 * the key they hold, for example TEXT is "title" and AUTHOR is "uid", so code must use the
	 * constants and not guess keys from the names.
	 */
	interface Parameters {
		public static final String ERROR = "error";
		public static final String ERROR_CODE = "code";
		
		public static final String PASSWORD = "password";
		public static final String FOURSQUARE_CONNECTED = "foursquareId";
		
		public static final String ID = "_id";
		public static final String ROLE = "role";
		public static final String LAST_LOCATION = "lastLocation";
		public static final String LOCATION_INFO = "locationInfo";
		public static final String LIMIT = "limit";
		public static final String OFFSET = "offset";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lon";
		public static final String TIME = "time";
		public static final String LABEL = "label";
		public static final String LOCATION_LATITUDE = "location.lat";
		public static final String LOCATION_LONGITUDE = "location.lon";
		public static final String AGE = "age";
		public static final String PRIORITY = "priority";
		public static final String REMINDER_INTERVAL = "reminderPopupInterval";
		public static final String PARENT = "parent";
		public static final String GCM_IDS = "gcmIds";
		public static final String EMAIL_VERIFIED = "emailVerified";
		public static final String PROFILE_PHOTO_URI = "profilePhotoUri";
		public static final String RECURRENCE_DATA = "recurrenceData";
		public static final String ASSIGNED_TO = "assignedTo";
		public static final String DUE_DATE = "dueDate";
		public static final String COMPLETED_BY = "completedBy";
		public static final String COMPLETED_DATE = "completedDate";
		public static final String BATTERY_LEVEL = "batteryLevel";
		public static final String IS_SHARING_DATA = "isSharingLocation";
		
		public static final String EMAIL = "email";
		public static final String NICKNAME = "nickname";
		
		public static final String IS_USER = "isUser";
		public static final String IS_INVITEE = "isInvitee";
		public static final String IS_ADMIN = "isAdmin";
		public static final String IS_EXPIRED = "isExpired";
		public static final String IS_FROZEN = "isFrozen";
		public static final String UPDATED_AFTER = "updatedAfter";
		
    	public static final String AUTHOR = "uid";
    	public static final String TEXT = "title";
    	public static final String GROUP_ID = "gid";
    	public static final String TYPE = "mediaType";
    	public static final String MEDIA_DESCRIPTOR_URI = "mediaUri";
    	public static final String ADDITIONAL_METADATA = "additionalMetadata";
    	public static final String CREATED_AT = "createdAt";
    	public static final String UPDATED_AT = "updatedAt";
		public static final String IS_DELETED = "isDeleted";
		public static final String PARENT_CARD_ID = "cardId";
		public static final String OFFSET_BY_CARD_ID = "cardIdOffset";
		
		public static final String COMMENT = "comment";
		
		public static final String MOVEMENT_SUMMARY = "movement";
		
		public static final String RECIPIENTS = "participants";
		
		/**
		 * This COMMENTS is the key "comments", not the outer path segment "comments/". Inside
		 * Parameters the simple name refers to this one, while Urls, which sits outside
		 * Parameters, still gets the path segment.
		 */
		public static final String COMMENTS = "comments";
		
		public static final String OLD_PASSWORD = "oldPassword";
		
		public static final String PLACES_LOC = "loc";

		public static final String LOCATION_OBJECT = "location";
		
		public static final String GROUP_MEMBERS = "members";
		public static final String INVITEES = "invitees";

		public static final String INVITEE_NICKNAME = "inviteeNickname";
		public static final String INVITER_NICKNAME = "creatorNickname";
		public static final String INVITER_EMAIL = "creatorEmail";
		public static final String REMOVED = "removedMembers";
		
		@Deprecated
		public static final String RESULTS = "results";
		
		public static final String REQUESTER_ID = "requesterId";
		
		public static final String CORRELATION_ID = "correlationId";
	}
	
	/**
	 * Chooses the client method in RequestFacade.executeSync, where DELETE is the only action sent
	 * without parameters.
	 */
	enum Action {POST, PUT, GET, DELETE};
	
	interface Web {
		/**
		 * The page name follows web.url directly, and each constant already includes the
		 * inapp=true query.
		 */
		public static final String GROUP_MANAGEMENT_URL = CircusProperties.getInstance().getStringProperty("web.url") + "group-management.html?inapp=true";
		public static final String CHANGE_PASSWORD_URL = CircusProperties.getInstance().getStringProperty("web.url") + "change-password.html?inapp=true";
	}
}
