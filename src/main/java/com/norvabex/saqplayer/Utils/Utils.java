package com.norvabex.saqplayer.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public class Utils {

    /**
     * Gives the status bar a white background with dark icons, from Android 6 on.
     */
    public static void setLightStatusBar(View view, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(Color.WHITE);
        }
    }
}
