package com.rallerex.dumptruck.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/** Steps of the upload tests: the pickers, the phone's media library, lists, and going back. */
public final class PickerSteps {

    private PickerSteps() {
    }

    /** Opens a picker from the main screen's upload menu: the option of the dialog that it shows. */
    public static <T extends Activity> T openPicker(MainActivity main, int option) {
        shadowOf(main).clickMenuItem(R.id.menu_item_upload);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return AppHost.next(main);
    }

    /** Ticks the row of a picker's list that shows {@code name}, once it is shown. */
    public static void tick(ListView list, String name) {
        AppHost.idleUntil(() -> row(list, name) != null);
        row(list, name).findViewById(R.id.selectFile).performClick();
    }

    /** In the upload-folder chooser, opens the listed folder {@code name} and chooses it. */
    public static void chooseFolder(ChooseUploadFolderActivity chooser, String name) {
        ListView folders = chooser.findViewById(R.id.browse_list);
        AppHost.idleUntil(() -> row(folders, name) != null);
        View folder = row(folders, name);
        folders.performItemClick(folder, folders.getPositionForView(folder), 0);
        AppHost.idleUntil(() -> chooser.findViewById(R.id.ll_back_to_parent).isShown());
        chooser.findViewById(R.id.btn_choose).performClick();
        AppHost.idleUntil(chooser::isFinishing);
    }

    /** Puts an item into the device's media library and its file on the storage; returns the file. */
    public static File media(Uri collection, ContentValues values) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri item = resolver.insert(collection, values);
        try (Cursor cursor = resolver.query(item, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[5000]);
            return file;
        }
    }

    /** The activity on top closes and {@code below} comes back, as on the phone. */
    public static void back(Activity below) {
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        AppHost.idleUntil(() -> true);
    }

    /** The shown row of a list that holds the text {@code name}, or null. */
    public static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
