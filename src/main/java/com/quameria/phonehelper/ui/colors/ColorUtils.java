package com.quameria.phonehelper.ui.colors;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;

import com.quameria.phonehelper.R;
import com.quameria.phonehelper.swipeback.Utils;

public class ColorUtils {

    /**
     * method to colorize an icon
     * @param context context to retrieve colors from resources
     * @param iconType the type of the icon
     * @param background the background icon to colorize
     * @param defaultColor the color used for types without a color of their own
     */
    public static void colorizeIcons(Context context, int iconType, GradientDrawable background,
                                     @ColorInt int defaultColor) {

        // Types not listed here fall to defaultColor, as do all unknown values; -1 has a color of
        // its own and is not treated as a default.
        switch (iconType) {

            case 0:
                background.setColor(Utils.getColor(context, R.color.apk_item));
                break;
            case 1:
                background.setColor(Utils.getColor(context, R.color.audio_item));
                break;
            case 3:
                background.setColor(Utils.getColor(context, R.color.code_item));
                break;
            case 4:
                background.setColor(Utils.getColor(context, R.color.archive_item));
                break;
            case 8:
            // Types 8 and 14 share the video color.
            case 14:
                background.setColor(Utils.getColor(context, R.color.video_item));
                break;
            case 9:
                background.setColor(Utils.getColor(context, R.color.pdf_item));
                break;
            case 13:
                background.setColor(Utils.getColor(context, R.color.text_item));
                break;
            case -1:
                background.setColor(Utils.getColor(context, R.color.generic_item));
                break;
            // Every other type, e.g. 2, 5 to 7, 10 to 12 and anything above 14, takes the caller's
            // color unchanged.
            default:
                background.setColor(defaultColor);
                break;
        }
    }
}
