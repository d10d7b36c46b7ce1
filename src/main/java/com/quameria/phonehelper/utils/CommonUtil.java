package com.quameria.phonehelper.utils;

import java.util.List;

public class CommonUtil {

    /**
     * Returns a string containing the items of the list joined by the separator.
     */
    public static String join(List<String> list, String separator) {

        // An empty list gives "", one item gets no separator, and [a, b, c] with ", " gives "a, b,
        // c".
        StringBuffer result = new StringBuffer();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            result.append(list.get(i));
            // Do not append separator on the last item
            if (i < len - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Returns a string containing the items of the array joined by the separator.
     */
    public static String join(String[] list, String separator) {

        StringBuffer result = new StringBuffer();

        int len = list.length;
        for (int i = 0; i < len; i++) {
            // Null elements are appended as the text "null".
            result.append(list[i]);
            // Do not append separator on the last item
            if (i < len - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }
}
