/*
 * Opens each of the three upload pickers in turn from a newly signed-up account and presses Upload
 * with nothing selected. Each picker must show its own toast and must not finish. The arrays are
 * parallel, so option i pairs with message i: other files expect no_files_selected, while photo or
 * video and audio share the media message.
 */
package com.rallerex.dumptruck.app.root.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.PickerSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DtPickerActivityTest {

    /** In each picker, Upload with nothing picked shows its message and the picker stays. */
    @Test
    public void pickOfNothingShowsItsMessage() {
        MainActivity main = AppHost.logIn(AppHost.signUp("secret1"), "secret1");
        int[] options = {R.id.other_files_option, R.id.photo_or_video_option, R.id.audio_option};
        int[] messages = {R.string.no_files_selected, R.string.please_select_at_least_one_media_file,
                R.string.please_select_at_least_one_media_file};
        for (int i = 0; i < options.length; i++) {
            DtPickerActivity picker = PickerSteps.openPicker(main, options[i]);
            // One idle pass lets the picker load before Upload is pressed.
            AppHost.idleUntil(() -> true);
            picker.findViewById(R.id.selectBtn).performClick();
            assertEquals(main.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(picker.isFinishing());
            // The capture button and PickerSteps.back leave the picker, so main can open the next
            // one.
            picker.findViewById(R.id.captureBtn).performClick();
            PickerSteps.back(main);
        }
    }
}
