package com.quameria.phonehelper.swipeback;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

public class Utils {

    /**
     * The colour of the given colour resource, in the context's theme.
     */
    @ColorInt
    public static int getColor(Context context, @ColorRes int colorRes) {
        return context.getColor(colorRes);
    }
}
