// Stand-in for the native engine's timer library: nothing to set up here.
package com.justalk.cloud.avatar;

import android.content.Context;

public class ZpandTimer {
    public static void init(Context context, String packageName) {
    }
}
