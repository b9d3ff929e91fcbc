// Stand-in for the native communication engine: conference settings with no effect here.
package com.justalk.cloud.lemon;

public class MtcConfDb {
    public static void Mtc_ConfDbSetStsEnable(boolean enable) {
    }

    public static void Mtc_ConfDbSetMtuSize(int size) {
    }
}
