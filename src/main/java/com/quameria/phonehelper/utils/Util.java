package com.quameria.phonehelper.utils;

import java.util.Comparator;

public class Util {

    /**
     * Orders the month and day keys of the media maps ascending.
     */
    public static class MapKeyComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer key1, Integer key2) {
            return key1.compareTo(key2);
        }
    }
}
