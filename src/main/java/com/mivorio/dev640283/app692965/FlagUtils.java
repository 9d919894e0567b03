/*
 * Tests whether the bit worth 8 is set in an int; for example, 12 gives true and 7 gives false.
 */
package com.mivorio.dev640283.app692965;

public final class FlagUtils {

    public static boolean isFlagEight(int value) {
        int mask = 8;
        return (value & mask) != 0;
    }
}
