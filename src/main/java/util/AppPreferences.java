package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's saved settings: brightness, lock state and (through prefs) the last speed.
 */
public class AppPreferences {
    public final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    public static AppPreferences get(Context context) {
        return new AppPreferences(context);
    }

    // screenBrightness of the player window, 0..1
    public float getBrightness() {
        return prefs.getFloat("brightness", 0.5f);
    }

    public void setBrightness(float brightness) {
        prefs.edit().putFloat("brightness", brightness).apply();
    }

    public void setLocked(boolean locked) {
        prefs.edit().putBoolean("lock", locked).apply();
    }
}
