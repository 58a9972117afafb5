/*
 * Builds a JSON object of shared analytics properties: OS, SDK level, language, device model,
 * vendor and CPU architecture, screen size from the default display's metrics, the caller's app
 * type, the installed version name and the app language.
 */
package library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelUtilities {
    public static void addCommonTracking(Context context, String appType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("os", "android");
            obj.put("os version", android.os.Build.VERSION.SDK_INT);
            obj.put("os language", java.util.Locale.getDefault().getDisplayLanguage());
            obj.put("device model", android.os.Build.MODEL);
            obj.put("device vendor", android.os.Build.MANUFACTURER);
            obj.put("device architecture", System.getProperty("os.arch"));

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics d = new DisplayMetrics();
            display.getMetrics(d);
            // Height comes first, so a portrait screen 1080 wide and 1920 tall gives "1920x1080".
            String deviceSize = Integer.valueOf(d.heightPixels).toString() + "x" + Integer.valueOf(d.widthPixels).toString();

            obj.put("screen resolution", deviceSize);

            obj.put("app type", appType);
            // Looks up the caller's own package; if this throws NameNotFoundException, the app
            // language key is never added.
            obj.put("app version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            obj.put("app language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

}
