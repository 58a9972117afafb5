/*
 * Names the screens and controllers used as event filters; their name() strings travel in bundles
 * and are read back with valueOf.
 */
package com.rallerex.dumptruck.app.core.event;

public enum FilterValue {
	MAIN,
	BROWSE,
	BROWSE_CONTROLLER,
	FAVORITES_CONTROLLER,
	IMAGE_VIEWER,
	EMPTY_VIEW,
	UPLOADS,
	CHOOSE_UPLOAD_FOLDER,
	FAVORITES,
	METADATA,
	LOGIN,
	GETTING_STARTED,
	CREATE_ACCOUNT,
	SPLASH,
	THUMBNAILS,
	THUMBNAILS_CONTROLLER,
	DOWNLOAD_PROGRESS,
	STREAM,
}
