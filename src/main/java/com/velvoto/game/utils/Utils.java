/*
 * Holds a static helper that shows the given text as a short toast.
 */
package com.velvoto.game.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    /**
     * 弹出提示文字
     */
    public static void showPop(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
