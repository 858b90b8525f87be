/*
 * Classifies the platform into one of four integer constants, using the lower-cased os.name
 * property read once when the class loads, and returns 0 when nothing matches. getType tests win,
 * then mac, then nix, nux or aix as Linux, then sunos, and the first match decides.
 */
package com.lanmezo.signature;

public class OS {

    private static String OPERATING_SYSTEM = System.getProperty("os.name").toLowerCase();

    public static final int OPERATING_SYSTEM_WIN = 1;
    public static final int OPERATING_SYSTEM_LINUX = 2;
    public static final int OPERATING_SYSTEM_SUNOS = 3;
    public static final int OPERATING_SYSTEM_MAC = 4;

    public static int getType() {

        if (OPERATING_SYSTEM.indexOf("win") >= 0) {
            return OPERATING_SYSTEM_WIN;
        } else if (OPERATING_SYSTEM.indexOf("mac") >= 0) {
            return OPERATING_SYSTEM_MAC;
        } else if (OPERATING_SYSTEM.indexOf("nix") >= 0 || OPERATING_SYSTEM.indexOf("nux") >= 0 || OPERATING_SYSTEM.indexOf("aix") >= 0) {
            return OPERATING_SYSTEM_LINUX;
        } else if (OPERATING_SYSTEM.indexOf("sunos") >= 0) {
            return OPERATING_SYSTEM_SUNOS;
        }

        return 0;

    }

}
