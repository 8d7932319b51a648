package by.talvitia.ineedaflat.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts product id lists to the long arrays intents carry, and back.
 */
public class ArrayUtils {
    private ArrayUtils() {
    }

    public static long[] fromLongList(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public static List<Long> fromLongArray(long[] array) {
        List<Long> list = new ArrayList<Long>(array.length);
        for (long value : array) {
            list.add(value);
        }
        return list;
    }
}
