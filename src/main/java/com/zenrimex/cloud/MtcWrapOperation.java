/*
 * Tracks one pending asynchronous group request, matching engine notifications to it by cookie,
 * and turns the notifications it handles into one result notify. For a group-info fetch it waits
 * for a refresh success, then issues a properties request under the same cookie and merges the
 * group's name into the saved refresh payload. finish stays false only while that properties reply
 * is still awaited; a failure at either step is reported as a refresh failure in notify.
 */
package com.zenrimex.cloud;

import com.justalk.cloud.lemon.Mtc;
import com.justalk.cloud.lemon.MtcGroup;

import org.json.JSONException;
import org.json.JSONObject;

class MtcWrapOperation {

    static final int OPERATION_TYPE_GROUP_INFO = 0;

    int cookie;
    int type;
    JCParam.GroupFetch groupFetchParms;
    String info;

    boolean finish;
    JCNotify notify;

    /**
     * @param cookie 操作标识
     * @return true:已处理 false:不处理
     */
    boolean deal(int cookie, String name, String payload) {
        // A different cookie means the notification belongs to another operation, so it is left
        // unhandled.
        if (this.cookie != cookie) return false;
        if (type == OPERATION_TYPE_GROUP_INFO) {
            // dealGroupInfo returns whether the operation is complete, and that result is stored
            // in finish.
            finish = dealGroupInfo(name, payload);
            return true;
        }
        return false;
    }

    private boolean dealGroupInfo(String name, String payload) {
        if ("MtcGroupRefreshOkNotification".equals(name)) {
            // 请求 群属性
            int ret = MtcGroup.Mtc_GroupGetProperties(cookie, groupFetchParms.groupId);
            if (Mtc.ZOK != ret) {
                notifyRefreshFail(2002);
                return true;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("MtcGroupRefreshOkNotification", payload);
                // The refresh payload is kept under its notification name in info until the
                // properties reply arrives to be merged with it.
                info = json.toString();
                // Returning false leaves finish false, so the operation keeps waiting for the
                // properties notification.
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                notifyRefreshFail(2002);
                return true;
            }
        } else if ("MtcGroupRefreshDidFailNotification".equals(name)) {
            notify = JCNotify.create(name, cookie, payload);
        } else if ("MtcGroupGetPropertiesOkNotification".equals(name)) {
            try {
                // This step relies on the info saved by the refresh-success step, so that
                // notification must come first under this cookie.
                JSONObject json = new JSONObject(info);
                json = new JSONObject(json.optString("MtcGroupRefreshOkNotification"));
                // For example, refresh payload {"Id":"g1"} and properties
                // {"Properties":{"Name":"Team"}} become {"Id":"g1","DisplayName":"Team"}, which is
                // reported under the refresh-success name.
                json.put("DisplayName",
                         new JSONObject(payload).optJSONObject("Properties").optString(
                                 "Name"));
                notify = JCNotify.create("MtcGroupRefreshOkNotification", cookie, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                notifyRefreshFail(2002);
                return true;
            }
        } else if ("MtcGroupGetPropertiesDidFailNotification".equals(name)) {
            // A properties failure is reported to the caller as a refresh failure, so failures at
            // both steps appear under one name.
            notify = JCNotify.create("MtcGroupRefreshDidFailNotification", cookie, payload);
        }
        return true;
    }

    private void notifyRefreshFail(int reasonCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("RidType", 0);
            json.put("Rid", groupFetchParms.groupId);
            json.put("ReasonCode", reasonCode);
            json.put("ReasonDetail", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The notify is created even if a put above failed, carrying whichever fields were added.
        notify = JCNotify.create("MtcGroupRefreshDidFailNotification", cookie, json.toString());
    }
}
