/*
 * Enumerates every event kind sent through the messaging layer, grouped by feature area. Each
 * constant picks one of four private constructors, which can set a mandatory flag and a list of
 * mandatory bundle keys; the getters return whatever was set, so the flag is false and the key
 * list is null unless a constructor assigned them.
 */
package com.rallerex.dumptruck.app.core.event;

public enum EventType {
	TYPE_UNSPECIFIED,

	// Template-related types (single object)
	TEMPLATE_REQUEST,
	/**
	 * The String varargs constructor records the filter key as this event's only mandatory
	 * parameter while mandatory stays false; dispatchTemplateUpdate always puts that key in the
	 * bundle, so template updates carry it.
	 */
	TEMPLATE_UPDATE("param.event.tag.filter"),

	// -- auth ------------------------------
	LOGIN,
	LOGIN_COMPLETE,
	LOGIN_ERROR,
	SIGNUP,
	SIGNUP_COMPLETE,
	SIGNUP_ERROR,
	REQUEST_AUTH_TOKEN,
	AUTH_TOKEN_RECEIVED,
	AUTH_TOKEN_ERROR,

	// MVC Button Press
	MVC_BUTTON_PRESSED,

	// -- app controller -----------------------
	NETWORK_ON(false),
	/**
	 * Passing false matches the field default, so isMandatory returns false here exactly as it
	 * would for a bare constant.
	 */
	NETWORK_OFF(false),
	TAB_SELECTION_MAIN_SCREEN,
	TAB_CHANGE_BROWSE,
	TAB_CHANGE_FAVORITES,
	TAB_CHANGE_UPLOADS,
	BACK_PRESSED,
	APP_EXIT,

	// -- upload events --------------------------
	UPLOAD_FILE_LIST,
	UPLOAD_FILE_COMPLETE,
	UPLOAD_FILE_PROGRESS_UPDATE,
	UPLOAD_FILE_ERROR,
	UPLOAD_ALL_DONE,
	UPLOAD_FILE_CANCEL_INITIATED,
	UPLOAD_FILE_CANCEL_FINISH,
	UPLOAD_FILE_RETRY,
	UPLOAD_RESET_INITIATED,
	UPLOAD_RESET_CLEANUP,
	UPLOAD_RESET_COMPLETE,
	UPLOAD_HISTORY_LIST_CLEANUP,
	UPLOAD_FOLDER_CHOOSE,

	// -- browse events -------------------------
	LIST_FILES,
	BROWSE_SEARCH_FILES,
	FILES_LIST_RECEIVED,
	FILES_LIST_EXCEPTION,
	FOLDER_SELECTED,
	/**
	 * The explicit false leaves mandatory at its default value.
	 */
	DESELECT_FILE(false),
	BROWSE_BACK,
	OPEN_EXTERNAL_VIEWER,
	FOLDER_NAVIGATE_HOME,
	FILE_SELECTED,
	FILE_DELETED,
	FAVORITE_ACTION_TRIGGERED,
	FAVORITE_FILE,
	FAVORITE_FILES,
	FULL_SCREEN_IMAGE,
	INVALIDATE_BROWSING_CACHE,
	REQUEST_IMAGE_LIST,
	VIEW_FILE_PROGRESS,


	// -- download events -------------------------
	DOWNLOAD_PROGRESS_UPDATE,
	DOWNLOAD_COMPLETE,
	// cache events -------------------------
	FILE_DELETED_FROM_CACHE,
	CLEAR_BROWSING_CACHE,
	CREATE_FOLDER,
	// -- favorites events -------------------------
	LIST_FAVORITE_FILES,
	FAVORITES_INVALIDATE,
	FAVORITE_FILES_LIST_RECEIVED,
	FAVORITE_LIST_TRIGGER_REORDER,
	FAVORITE_LIST_TRIGGER_UI_REORDER,
	FAVORITE_LIST_UPDATE_ITEMS_ORDER,
	FAVORITE_LIST_TRIGGER_SELECT,

	// -- metadata events -------------------------
	UPDATE_IMAGE_LIST,
	IMAGE_SELECTED,
	NEXT_IMAGE,
	PREVIOUS_IMAGE,
	UPDATE_DOWNLOAD_STATUS,
	REFRESH_IMAGE_VIEWER_UI,
	SHOW_ADDITIONAL_UI,
	HIDE_ADDITIONAL_UI,
	DELETE_CURRENT_IMAGE,
	DELETE_CURRENT_RECORD,

	// DirectoryCacheManager types
	CREATE_DIRECTORY,
	DIRECTORY_CREATED,
	DELETE_RESOURCE,
	RESOURCE_DELETED,
	RENAME_RESOURCE,
	RESOURCE_RENAMED,
	RESOURCE_NAME_USED,

	// events for thumbnails controller
	THUMBNAILS_INIT,
	THUMBNAILS_SHUTDOWN,
	THUMBNAILS_RESUME,
	THUMBNAILS_BITMAP_READY,
	THUMBNAILS_BITMAP_REQUEST,
	THUMBNAILS_CONTENT_REQUEST,
	THUMBNAILS_FAVORITE_ACTION,

	// Used for DataEvents that need to be forwarded to rerouted models (from Thumbnails controller, for example)
	CM_CONTENT_NEEDED_REROUTED,
	CM_RECORDS_CHANGE_REROUTED,
	CM_POPULATE_RECORDS_REROUTED,

	// thumbnails lists
	THUMBNAILS_RECORDS_LIST_REQUEST, 		// subscribers will send us this request
	THUMBNAILS_RECORDS_LIST_RESPONSE,		// we will send back this response

	// DataEvents
	TYPE_DIR_LIST,
	TYPE_PROP_UPDATE,
	TYPE_DELETE,
	TYPE_RENAME,
	TYPE_CREATE_FOLDER,
	TYPE_SEARCH_LIST,
	TYPE_REMOTE_SEARCH_UPDATE,
	TYPE_CM_RECORDS_CHANGE,
	TYPE_CM_FAVORITE,
	TYPE_CM_CONTENT_NEEDED,
	TYPE_CM_POPULATE_RECORDS,
	TYPE_CM_LIST_FAVORITES,
	TYPE_UM_RECORDS_CHANGE,
	TYPE_CACHE_CHANGED,

	// ConnectivityStatus
	TYPE_LOGOUT,
	TYPE_BAD_PASSWORD;

	/**
	 * Only the two boolean constructors change this, and no constant shown passes true.
	 */
	private boolean mandatory = false;
	/**
	 * Stays null for every constant built without the String varargs constructor, which here means
	 * all but TEMPLATE_UPDATE.
	 */
	private String[] mandatoryParams;

	private EventType() {
	}

	private EventType(String... mandatoryParams) {
		this.mandatoryParams = mandatoryParams;
	}

	private EventType(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Combines both settings; no constant shown uses this form.
	 */
	private EventType(boolean mandatory, String... mandatoryParams) {
		this.mandatoryParams = mandatoryParams;
		this.mandatory = mandatory;
	}

	/**
	 * Returns the field array itself rather than a copy, so writes to it change the constant for
	 * every caller; it is null for constants without mandatory keys.
	 */
	public String[] getMandatoryParams() {
		return mandatoryParams;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
