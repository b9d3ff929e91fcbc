// Stand-in for the native communication engine: user status, online for the user logged in here.
package com.justalk.cloud.lemon;

import org.json.JSONArray;
import org.json.JSONException;

public class MtcBuddy implements MtcConstants, MtcUserConstants {

    public static int Mtc_BuddyQueryUsersStatus(int cookie, String uris, String unused) {
        JSONArray users = new JSONArray();
        try {
            JSONArray array = new JSONArray(uris);
            for (int i = 0; i < array.length(); i++) {
                String uri = array.getString(i);
                String userId = MtcUser.Mtc_UserGetId(uri);
                int status = 0;
                if (userId.equalsIgnoreCase(MtcCli.sUser)) {
                    status = 3;
                } else {
                    for (String account : MtcUe.sAccounts.keySet()) {
                        if (account.equalsIgnoreCase(userId)) {
                            status = 1;
                        }
                    }
                }
                users.put(MtcCli.json(MtcBuddyUserUriKey, uri, MtcBuddyStatusKey, status));
            }
        } catch (JSONException e) {
            return ZFAILED;
        }
        if (MtcCli.sUser == null) {
            MtcCli.notify(MtcBuddyQueryUsersStatusDidFailNotification, cookie, "{}");
        } else {
            MtcCli.notify(MtcBuddyQueryUsersStatusOkNotification, cookie, MtcCli.json(MtcBuddyUsersKey, users));
        }
        return ZOK;
    }
}
