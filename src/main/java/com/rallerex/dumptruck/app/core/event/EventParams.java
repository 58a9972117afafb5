/*
 * Shared string constants. Most are keys for values carried in an event's Bundle, and a group of
 * STATUS_ strings are plain status words. Controller.checkTemplateRequest reads the Bundle string
 * stored under PARAM_CALL_INITIATOR_TAG and compares it with a FilterValue.
 */
package com.rallerex.dumptruck.app.core.event;

public interface EventParams {

    /**
     * A Bundle stores the value, not the constant name, so a sender and a reader must use the same
     * value. Values must also stay distinct, since two keys with the same value would overwrite
     * each other in one Bundle.
     */
    public static final String PARAM_CALL_INITIATOR_TAG = "param.call.initiator.id";
    public static final String PARAM_CALLER_ID = "param.caller.id";

    public static final String PARAM_BROWSE_FIRST_LOAD = "param.browse.first.load";
    public static final String PARAM_BROWSE_UPDATE_READY = "param.browse.update.ready";

    public static final String PARAM_BROWSE_PARENT_FOLDER = "param.browse.parent.folder";
    public static final String PARAM_BROWSE_CURRENT_ITEMS = "param.browse.current.items";
    public static final String PARAM_BROWSE_EXCEPTION = "param.browse.exception";

    /**
     * PARAM_BROWSE_FOLDER_PATH's value ends in "new.path", not "folder.path", so a search by value
     * finds it under that text.
     */
    public static final String PARAM_BROWSE_CURRENT_FOLDER_PATH = "param.browse.current.folder.path";
    public static final String PARAM_BROWSE_FOLDER_PATH = "param.browse.new.path";
    public static final String PARAM_BROWSE_SEARCH_PATTERN = "param.browse.search.pattern";

    public static final String PARAM_BROWSE_SELECTED_FOLDER_NAME = "param.browse.selected.folder";
    public static final String PARAM_BROWSE_SELECTED_FILE_NAME = "param.browse.selected.file";
    public static final String PARAM_BROWSE_SELECTED_FILE_PATH = "param.browse.selected.file.path";
    public static final String PARAM_BROWSE_SELECTED_CACHED_FILE_PATH = "param.browse.selected.cached.file.path";
    public static final String PARAM_BROWSE_SELECTED_DOWNLOAD_STATUS = "param.browse.selected.download.status";
    /**
     * PARAM_FILE_SIZE's value sits under "param.browse.selected." even though its name has no
     * BROWSE in it.
     */
    public static final String PARAM_FILE_SIZE = "param.browse.selected.file.size";
    public static final String PARAM_BROWSE_SELECTED_RESOURCE_ID = "param.browse.selected.resource.id";

    public static final String PARAM_REMOTE_OPERATION_PATH = "param.remote.operation.path";
    public static final String PARAM_REMOTE_OPERATION_NEW_PATH = "param.remote.operation.new.path";
    public static final String PARAM_REMOTE_OPERATION_STATUS = "param.remote.operation.status";
    public static final String PARAM_REMOTE_OPERATION_NETWORK_ERROR = "param.remote.operation.error";

    public static final String PARAM_FILE_VIEW_TYPE = "param.file.view.type";
    public static final String PARAM_FILE_VIEW_DATA = "param.file.view.data";

    public static final String PARAM_DOWNLOAD_PROGRESS = "param.download.progress";
    public static final String PARAM_DOWNLOAD_PROGRESS_SELECTED_FILE = "param.download.progress.selected.file";

    /**
     * From here some values drop the dotted "param." form, e.g. "history_list" and "fileName".
     * KEY_FILE_SIZE ("fileSize") and PARAM_FILE_SIZE have different values, so they never collide.
     */
    public static final String PARAM_HISTORY_LIST = "history_list";
    public static final String KEY_FILENAME = "fileName";
    public static final String KEY_ITEM_ID = "itemId";
    public static final String KEY_FILE_STATUS = "fileStatus";

    public static final String PARAM_FILE_NAME = "param.file.name";
    public static final String KEY_FILE_SIZE = "fileSize";
    public static final String KEY_FILE_UPLD_SUCCESS_TIME = "fileUpldSuccessTime";

    public static final String PARAM_THUMBNAIL_RECORDS = "param.thumbnail.records";
    public static final String PARAM_THUMBNAIL_RESOURCE_ID = "param.thumbnail.resource.id";
    public static final String PARAM_THUMBNAIL_NEED_CONTENT_LIST = "param.thumbnail.need.content.list";
    public static final String PARAM_THUMBNAIL_ITEMS = "param.thumbnail.items";
    public static final String PARAM_THUMBNAIL_BITMAP = "param.thumbnail.bitmap";
    public static final String PARAM_THUMBNAIL_BITMAP_WIDTH = "param.thumbnail.bitmap.width";
    public static final String PARAM_IS_THUMBNAILS_AVAILABLE = "param.is.thumbnails.available";

    //Strings
    public static final String STATUS_UPLOAD_SUCCESS = "UploadSuccess";
    /**
     * These STATUS_ constants, like STATUS_UPLOAD_SUCCESS above, hold CamelCase words rather than
     * dotted keys. Compare them with equals, not ==, because a string that has passed through a
     * Parcel is a new object.
     */
    public static final String STATUS_UPLOAD_FAILED = "UploadFailed";
    public static final String STATUS_UPLOAD_FAILED_PROTOCOL_ERROR = "UploadFailedProtocolError";
    public static final String STATUS_UPLOAD_CANCELLED = "UploadCancelled";
    public static final String STATUS_INSUFFICIENT_STORAGE = "InsufficientStorage";
    public static final String STATUS_INVALID_FILE_PATH = "InvalidFilePath";

    public static final String PARAM_FILE_MODEL = "file_model";
    public static final String PARAM_UPLOADS_LIST = "uploads_list";
    public static final String PARAM_FILE_PROGRESS = "file_progress";
    public static final String PARAM_IS_FAVORITE = "param.is.favorite";
    public static final String PARAM_FAVORITE_TRIGGERED = "param.favorite.triggered";
    public static final String PARAM_FAVORITE_RECORDS = "param.favorite.records";

    /**
     * These two values are camelCase words with no "param." prefix.
     */
    public static final String PARAM_LOCAL_FILE_PATH = "localFilePath";
    public static final String PARAM_REMOTE_FOLDER_PATH = "remoteFolderPath";
    public static final String PARAM_UPLOAD_FILE_LIST = "param.upload.file.list";

    /**
     * An underscore-style value, unlike the dotted keys around it.
     */
    public static final String PARAM_RETURN_CODE = "return_code";

    public static final String PARAM_FAVORITES_CURRENT_ITEMS = "param.favorites.current.items";
    public static final String PARAM_FAVORITES_CURRENT_ITEMS_ORDER = "param.favorites.current.items.order";
    public static final String PARAM_UPLOADS_INJECTED = "param.uploads.injected";

    public static final String PARAM_UPLOAD_BASE_PATH = "param.upload.base.path";
    public static final String PARAM_UPLOADS_START = "param.uploads.start";

    /**
     * PARAM_ERROR_MESSAGE's value sits under "param.login." even though its name has no LOGIN in
     * it, while PARAM_ERROR_TYPE's value does not.
     */
    public static final String PARAM_LOGIN_USER_NAME = "param.login.user.name";
    public static final String PARAM_LOGIN_USER_PASSWORD = "param.login.user.password";
    public static final String PARAM_LOGIN_USER_URL = "param.login.user.url";
    public static final String PARAM_LOGIN_SUPPORT_EMAIL = "param.login.user.support.email";
    public static final String PARAM_LOGIN_ERROR_CODE = "param.login.error.code";
    public static final String PARAM_ERROR_MESSAGE = "param.login.error.message";
    public static final String PARAM_ERROR_TYPE = "param.error.type";
    public static final String PARAM_AUTH_TOKEN_URL = "param.auth.token.url";
    public static final String PARAM_FORGOT_PASSWORD_URL = "param.forgot.password.url";
    public static final String PARAM_SIGNUP_FIRST_NAME = "param.signup.first.name";
    public static final String PARAM_SIGNUP_LAST_NAME = "param.signup.last.name";
    public static final String PARAM_SIGNUP_USER_NAME = "param.signup.user.name";
    public static final String PARAM_SIGNUP_USER_PASSWORD = "param.signup.user.password";
    public static final String PARAM_SIGNUP_ERROR_MESSAGE = "param.signup.error.message";

    public static final String PARAM_RESOURCE_ID = "param.resource.id";
    /**
     * The value is "param.remote.resorce.is.folder" exactly as written, so refer to it through
     * this constant rather than retyping the text.
     */
    public static final String PARAM_REMOTE_RESOURCE_IS_FOLDER = "param.remote.resorce.is.folder";
    public static final String PARAM_IMAGE_NAME = "param.image.name";
    public static final String PARAM_IMAGE_FILE_PATH = "param.image.file.path";
    public static final String PARAM_IMAGE_SIZE = "param.image.size";
    public static final String PARAM_IMAGE_RECORDS = "param.image.records";
    public static final String PARAM_IMAGE_SELECTED_INDEX = "param.image.selected.index";
    public static final String PARAM_IMAGE_FULLSCREEN = "param.image.fullscreen";

    public static final String PARAM_CURRENT_DETAIL_FRAGMENT = "param.current.detail.fragment";

    public static final String PARAM_MAIN_SCREEN_TAB_INDEX = "param.main.screen.tab.index";
    /**
     * A different key from PARAM_CALL_INITIATOR_TAG, which is the key checkTemplateRequest reads.
     */
    public static final String PARAM_EVENT_TAG_FILTER = "param.event.tag.filter";

    /**
     * "insufficient_storage" differs from STATUS_INSUFFICIENT_STORAGE's "InsufficientStorage" in
     * case and underscore, so the two strings are not equal.
     */
    public static final String PARAM_SHOW_INSUFFICIENT_STORAGE = "insufficient_storage";
}
