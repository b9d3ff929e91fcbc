// Stand-in for the native media engine: receiver of its notifications.
package com.justalk.cloud.zmf;

import org.json.JSONObject;

public interface ZmfObserver {
    void handleNotification(int type, JSONObject info);
}
