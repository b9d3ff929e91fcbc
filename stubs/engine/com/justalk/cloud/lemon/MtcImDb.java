// Stand-in for the native communication engine: message settings with no effect here.
package com.justalk.cloud.lemon;

public class MtcImDb {
    public static void Mtc_ImDbSetAutoRecv(boolean autoRecv) {
    }
}
