// Stand-in for the native communication engine: saving the provision always succeeds here.
package com.justalk.cloud.lemon;

public class MtcProf implements MtcConstants {
    public static int Mtc_ProfSaveProvision() {
        return ZOK;
    }
}
