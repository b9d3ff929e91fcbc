// Stand-in for the native communication engine: the accounts, kept in memory for this process.
package com.justalk.cloud.lemon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MtcUe implements MtcConstants, MtcUeConstants {

    static final class Account {
        final String password;
        final String uid = UUID.randomUUID().toString();
        final Map<String, String> properties = new HashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    static final Map<String, Account> sAccounts = new HashMap<>();

    public static int Mtc_UeCreate(int cookie, String user, String password) {
        if (sAccounts.containsKey(user)) {
            MtcCli.notify(MtcUeCreateDidFailNotification, cookie, "{}");
        } else {
            sAccounts.put(user, new Account(password));
            MtcCli.notify(MtcUeCreateOkNotification, cookie, "{}");
        }
        return ZOK;
    }

    public static int Mtc_UeSetProperty(int cookie, String key, String value) {
        if (MtcCli.sUser == null) {
            return ZFAILED;
        }
        sAccounts.get(MtcCli.sUser).properties.put(key, value);
        return ZOK;
    }

    public static int Mtc_UeGetProperty(int cookie, String key) {
        if (MtcCli.sUser == null) {
            return ZFAILED;
        }
        String value = sAccounts.get(MtcCli.sUser).properties.get(key);
        MtcCli.notify(MtcUeGetPropertyOkNotification, cookie, MtcCli.json(
                MtcUePropertyNameKey, key, MtcUePropertyValueKey, value == null ? "" : value));
        return ZOK;
    }

    public static String Mtc_UeGetUid() {
        return MtcCli.sUser == null ? "" : sAccounts.get(MtcCli.sUser).uid;
    }

    public static String Mtc_UeGetUri() {
        return MtcCli.sUser == null ? "" : MtcUser.Mtc_UserFormUri(3, MtcCli.sUser);
    }
}
