/*
 * Concrete browse screen; every behaviour comes from DtBaseBrowseActivity, which starts it for
 * folders.
 */
package com.rallerex.dumptruck.app.ui.activity;

import com.rallerex.dumptruck.app.core.event.EventListener;

public class DtBrowseActivity extends DtBaseBrowseActivity implements EventListener {
}
