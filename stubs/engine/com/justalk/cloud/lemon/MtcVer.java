// Stand-in for the native communication engine: its version.
package com.justalk.cloud.lemon;

public class MtcVer {
    public static String Mtc_GetLemonVersion() {
        return "0.0-stand-in";
    }
}
