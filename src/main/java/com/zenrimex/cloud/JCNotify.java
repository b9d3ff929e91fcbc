/*
 * Turns an engine notification, given as a name, a cookie and a JSON info string, into typed
 * holder objects. create parses info leniently. parse then switches on the name, sets the
 * top-level type, creates the matching family holder and fills it with org.json opt getters, so
 * missing keys give 0, false or an empty string. Family helpers such as cli and conf set type and
 * a fresh holder together, and each name calls exactly one of them, so only the sub-object
 * matching type is non-null. Static helpers read the pieces several notifications share:
 * participants, results, call ids, group items and JSON arrays.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;
import android.util.Base64;

import com.justalk.cloud.lemon.MtcCall;
import com.justalk.cloud.lemon.MtcCallConstants;
import com.justalk.cloud.lemon.MtcCliConstants;
import com.justalk.cloud.lemon.MtcConfConstants;
import com.justalk.cloud.lemon.MtcGroupConstants;
import com.justalk.cloud.lemon.MtcImConstants;
import com.justalk.cloud.lemon.MtcUeConstants;
import com.justalk.cloud.lemon.MtcUserConstants;
import com.justalk.cloud.zmf.ZmfVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One engine notification, parsed into the sub-object its listeners read. type is 0 client,
 * 1 conference, 2 call, 3 message, 4 storage, 5 group, 6 account and 9 media; each sub-object has
 * its own type. The names and info keys are the ones the engine's constant interfaces declare.
 */
class JCNotify implements MtcCliConstants, MtcUeConstants, MtcConfConstants, MtcCallConstants,
        MtcImConstants, MtcGroupConstants, MtcUserConstants {

    /**
     * Stays -1 only while parsing; create returns null whenever parse leaves it unset.
     */
    int type = -1;
    /**
     * Copied as given from create and not read here.
     */
    int cookie;
    /**
     * Only the field matching type is set; the others stay null.
     */
    Cli cliNotify;
    Conf confNotify;
    Call callNotify;
    Im messageNotify;
    Storage storageNotify;
    Group groupNotify;
    Account accountNotify;
    Media mediaNotify;

    /**
     * Subtypes: 1 login ok, 2 login failed, 3 did logout, 4 logouted, 5 reconnecting, 6 reconnect
     * ok, 7 property got.
     */
    static class Cli {
        int type;
        LoginOk loginOk;
        Status loginFail;
        Status didLogout;
        Status logouted;
        PropertyGetOk propertyGetOk;

        static class LoginOk {
            String uid;
        }

        static class Status {
            /**
             * Read from the status code key, 0 when absent.
             */
            int statusCode;
        }

        static class PropertyGetOk {
            /**
             * Filled from the property value key, not from a name key.
             */
            String name;
        }
    }

    /**
     * Subtypes: 1 join ok, 2 join failed, 3 left, 4 query ok, 5 query failed, 6 participant
     * joined, 7 participant left, 8 participant changed, 9 volume, 10 terminated, 11 property
     * changed, 12 message, 13 SIP invite ok, 14 SIP invite failed, 15 cancel reservation ok, 16
     * cancel reservation failed, 17 net status.
     */
    static class Conf {
        int type;
        JoinOk joinOk;
        JoinFail joinFail;
        Result leave;
        QueryOk queryOk;
        Result queryFail;
        PartpEvent addParticipant;
        PartpEvent removeParticipant;
        ParticipantChanged participantChanged;
        VolumeChanged volumeChanged;
        PropChange propChange;
        MessageReceived messageReceived;
        Result stop;
        NetStatus netStatus;

        /**
         * uri keeps the raw user URI; userId is derived from it through the engine.
         */
        static class Partp {
            String userId;
            String displayName;
            String uri;
            int role;
            int state;
        }

        static class PartpNetStatus {
            String userId;
            int status;
        }

        /**
         * Shared by leave, query failure and both cancel-reservation results.
         */
        static class Result {
            int number;
            int reason;
        }

        /**
         * The two screen fields are null when their key is absent and empty when the key holds an
         * empty value, so the two cases stay distinct.
         */
        static class PropChange {
            int number;
            String screenUserId;
            String screenRenderId;
            String title;
            String customProperty;
        }

        /**
         * A join result also carries the channel properties, filled by the same props helper as a
         * property change.
         */
        static class JoinOk extends PropChange {
            int confId;
            String confUri;
            List<Partp> partps;
        }

        static class JoinFail {
            int confId;
            int reason;
        }

        static class QueryOk {
            int number;
            int clientCount;
            /**
             * Holds only user ids; the rest of each participant entry is dropped.
             */
            List<String> mMembers;
        }

        static class PartpEvent {
            int number;
            Partp partp;
        }

        static class ParticipantChanged extends Partp {
            int number;
        }

        static class VolumeChanged {
            int number;
            /**
             * Keyed by user id, so a user listed twice keeps the last volume.
             */
            Map<String, Integer> mapVolume;
        }

        static class MessageReceived {
            int number;
            String type;
            String content;
            String fromUserId;
        }

        static class NetStatus {
            int number;
            List<PartpNetStatus> partpNetStatusList;
        }
    }

    /**
     * Subtypes: 1 did term, 2 termed, 3 incoming, 4 talking, 5 connecting, 6 alerted, 7 message, 8
     * remote video status, 9 missed, 10 net status, 11 trying.
     */
    static class Call {
        int type;
        Id didTerm;
        Termed termed;
        Incoming incoming;
        Id talking;
        Id connecting;
        Id alerted;
        Message message;
        OtherVideoStatus otherVideoStatus;
        MissCall missCall;
        NetStatus netStatus;
        Trying trying;

        static class Id {
            /**
             * Read with optLong, 0 when absent.
             */
            long callId;
        }

        static class Termed extends Id {
            int statusCode;
            String desc;
        }

        static class Incoming extends Id {
            String userId;
            String displayName;
            boolean video;
            String renderId;
            String serverCallId;
            String extraParam;
        }

        static class Message extends Id {
            /**
             * 0 when the message came as call info, 1 when it came as stream data.
             */
            int tunnel;
            String type;
            String content;
        }

        static class OtherVideoStatus extends Id {
            int status;
        }

        /**
         * Unlike the other call holders it has no call id; it is identified by user, time and
         * server call id.
         */
        static class MissCall {
            String userId;
            boolean video;
            String displayName;
            long time;
            String serverCallId;
        }

        static class NetStatus extends Id {
            boolean send;
            boolean video;
            int status;
        }

        static class Trying extends Id {
            String serverCallId;
        }
    }

    /**
     * Only subtype 1, a received message, is produced.
     */
    static class Im {
        int type;
        RecvMessage recvMessage;

        static class RecvMessage {
            String messageLabel;
            long messageId;
        }
    }

    /**
     * Subtypes: 1 progress, 2 upload ok, 3 upload failed, 4 download ok, 5 download failed.
     */
    static class Storage {
        int type;
        Progress storageProgress;
        SendOk sendOk;

        static class Progress {
            int progress;
        }

        static class SendOk {
            String uri;
            int fileSize;
        }
    }

    /**
     * Subtypes: 1 create ok, 2 create failed, 3 list fetched, 4 list fetch failed, 5 list changed,
     * 6 one group fetched, 7 one group fetch failed, 8 info changed, 9 and 10 relation removal ok
     * or failed, 11 and 12 removal ok or failed, 13 and 14 relation update or set ok or failed, 15
     * and 16 property set ok or failed.
     */
    static class Group {
        int type;
        NotifyItem createOk;
        FetchGroupOk fetchGroupOk;
        FetchGroupInfoOk fetchGroupInfoOk;
        /**
         * Its group id comes from the rid key, not the id key.
         */
        GroupId fetchGroupInfoFail;
        GroupId groupInfoChange;
        GroupId dissolveOk;
        GroupId dissolveFail;
        GroupId changeGroupPropOk;
        GroupId changeGroupPropFail;

        static class GroupId {
            String groupId;
        }

        static class NotifyItem extends GroupId {
            String name;
            int changeType;
        }

        static class NotifyMember {
            String tag;
            String displayName;
            int memberType;
            int changeType;
            String uid;
        }

        static class FetchGroupOk {
            /**
             * Created empty, so a result with no list entries gives an empty list, not null.
             */
            List<NotifyItem> groupItems = new ArrayList<>();
            long updateTime;
            boolean fullUpdate;
        }

        static class FetchGroupInfoOk extends GroupId {
            String name;
            List<NotifyMember> members = new ArrayList<>();
            long updateTime;
            boolean fullUpdate;
        }
    }

    /**
     * Subtypes: 1 status query ok, 2 status query failed.
     */
    static class Account {
        int type;
        QueryUserStatus queryUserStatus;

        static class QueryUserStatus {
            List<QueryUserStatusItem> resultList = new ArrayList<>();
        }

        static class QueryUserStatusItem {
            String userId;
            int status;
        }
    }

    /**
     * Subtypes: 1 render received, 2 render started; both carry only the render id.
     */
    static class Media {
        int type;
        Render renderReceived;
        Render renderStart;

        static class Render {
            String renderId;
        }
    }

    /**
     * Returns null for a name it does not know. info may be null or not JSON; the fields then
     * keep their defaults, so a login failure or an incoming call is never null.
     */
    static JCNotify create(String name, int cookie, String info) {
        JSONObject json;
        try {
            // A null or empty info parses as an empty object.
            json = new JSONObject(TextUtils.isEmpty(info) ? "{}" : info);
        } catch (Exception e) {
            // Info that is not JSON also gives an empty object, so every field falls back to its
            // opt default instead of create failing.
            json = new JSONObject();
        }
        JCNotify notify = new JCNotify();
        notify.cookie = cookie;
        // The null check comes first because a switch on a null string throws
        // NullPointerException.
        return name != null && notify.parse(name, json) ? notify : null;
    }

    private boolean parse(String name, JSONObject json) {
        switch (name) {
            case MtcCliServerLoginOkNotification:
                // cli must run before the next line, which reaches the new holder through
                // cliNotify.
                cli(1).loginOk = new Cli.LoginOk();
                cliNotify.loginOk.uid = json.optString(MtcCliUidKey);
                return true;
            case MtcCliServerLoginDidFailNotification:
                cli(2).loginFail = status(json);
                return true;
            case MtcCliServerDidLogoutNotification:
                cli(3).didLogout = status(json);
                return true;
            case MtcCliServerLogoutedNotification:
                cli(4).logouted = status(json);
                return true;
            case MtcCliReconnectingNotification:
                cli(5);
                return true;
            case MtcCliReconnectOkNotification:
                cli(6);
                return true;
            case MtcUeGetPropertyOkNotification:
                cli(7).propertyGetOk = new Cli.PropertyGetOk();
                cliNotify.propertyGetOk.name = json.optString(MtcUePropertyValueKey);
                return true;

            case MtcConfJoinOkNotification:
                // The join holder is filled completely, then attached to the fresh Conf that
                // conf(1) creates.
                Conf.JoinOk joinOk = props(new Conf.JoinOk(), json);
                joinOk.confId = json.optInt(MtcConfIdKey);
                joinOk.confUri = json.optString(MtcConfUriKey);
                // partps turns a missing array into an empty list.
                joinOk.partps = partps(json.optJSONArray(MtcConfPartpLstKey));
                conf(1).joinOk = joinOk;
                return true;
            case MtcConfJoinDidFailNotification:
                conf(2).joinFail = new Conf.JoinFail();
                confNotify.joinFail.confId = json.optInt(MtcConfIdKey);
                confNotify.joinFail.reason = json.optInt(MtcConfReasonKey);
                return true;
            case MtcConfDidLeaveNotification:
                conf(3).leave = result(json);
                return true;
            case MtcConfQueryRoomOkNotification:
                Conf.QueryOk queryOk = new Conf.QueryOk();
                queryOk.number = json.optInt(MtcConfNumberKey);
                queryOk.mMembers = new ArrayList<>();
                for (Conf.Partp partp : partps(json.optJSONArray(MtcConfPartpLstKey))) {
                    queryOk.mMembers.add(partp.userId);
                }
                // Counts only entries that were JSON objects; for example, two objects and one
                // number in the list give 2.
                queryOk.clientCount = queryOk.mMembers.size();
                conf(4).queryOk = queryOk;
                return true;
            case MtcConfQueryRoomDidFailNotification:
                conf(5).queryFail = result(json);
                return true;
            case MtcConfParticipantJoinedNotification:
                conf(6).addParticipant = partpEvent(json);
                return true;
            case MtcConfParticipantLeftNotification:
                conf(7).removeParticipant = partpEvent(json);
                return true;
            case MtcConfParticipantChangedNotification:
                // conf(8) runs first because the next line writes through confNotify.
                conf(8).participantChanged = partp(new Conf.ParticipantChanged(), json);
                confNotify.participantChanged.number = json.optInt(MtcConfNumberKey);
                return true;
            case MtcConfVolumeChangedNotification:
                Conf.VolumeChanged volumeChanged = new Conf.VolumeChanged();
                volumeChanged.number = json.optInt(MtcConfNumberKey);
                volumeChanged.mapVolume = new HashMap<>();
                for (JSONObject item : items(json.optJSONArray(MtcConfVolumeLstKey))) {
                    // A user URI that appears twice overwrites the earlier volume.
                    volumeChanged.mapVolume.put(userId(item.optString(MtcConfUserUriKey)),
                            item.optInt(MtcConfVolumeKey));
                }
                conf(9).volumeChanged = volumeChanged;
                return true;
            case MtcConfTerminatedNotification:
                // Termination carries no payload; the subtype alone tells it.
                conf(10);
                return true;
            case MtcConfPropertyChangedNotification:
                conf(11).propChange = props(new Conf.PropChange(), json);
                return true;
            case MtcConfMessageDidReceiveNotification:
                Conf.MessageReceived message = new Conf.MessageReceived();
                message.number = json.optInt(MtcConfNumberKey);
                message.type = json.optString(MtcConfMessageTypeKey);
                message.content = json.optString(MtcConfContentKey);
                message.fromUserId = userId(json.optString(MtcConfUserUriKey));
                conf(12).messageReceived = message;
                return true;
            case MtcSgwDeliSipInviteOkNotification:
                // The SIP invite results are filed under the conference family with no payload.
                conf(13);
                return true;
            case MtcSgwDeliSipInviteDidFailNotification:
                conf(14);
                return true;
            case MtcConfCancelReservationOkNotification:
                // Both cancel-reservation outcomes fill stop; only the subtype, 15 or 16, tells
                // them apart.
                conf(15).stop = result(json);
                return true;
            case MtcConfCancelReservationDidFailNotification:
                conf(16).stop = result(json);
                return true;
            case MtcConfNetStatusChangedNotification:
                Conf.NetStatus netStatus = new Conf.NetStatus();
                netStatus.number = json.optInt(MtcConfNumberKey);
                netStatus.partpNetStatusList = new ArrayList<>();
                for (JSONObject item : items(json.optJSONArray(MtcConfNetStatusLstKey))) {
                    Conf.PartpNetStatus status = new Conf.PartpNetStatus();
                    status.userId = userId(item.optString(MtcConfUserUriKey));
                    status.status = item.optInt(MtcConfNetStatusKey);
                    netStatus.partpNetStatusList.add(status);
                }
                conf(17).netStatus = netStatus;
                return true;

            case MtcCallDidTermNotification:
                call(1).didTerm = callId(new Call.Id(), json);
                return true;
            case MtcCallTermedNotification:
                call(2).termed = callId(new Call.Termed(), json);
                callNotify.termed.statusCode = json.optInt(MtcCallStatusCodeKey);
                callNotify.termed.desc = json.optString(MtcCallDescKey);
                return true;
            case MtcCallIncomingNotification:
                Call.Incoming incoming = callId(new Call.Incoming(), json);
                incoming.userId = userId(json.optString(MtcCallUserUriKey));
                incoming.displayName = json.optString(MtcCallInfoDisplayNameKey);
                incoming.video = json.optBoolean(MtcCallInfoHasVideoKey);
                // The render id is asked from the engine with the call id narrowed to int.
                incoming.renderId = MtcCall.Mtc_CallGetName((int) incoming.callId);
                incoming.serverCallId = json.optString(MtcCallServerCallIdKey);
                incoming.extraParam = json.optString(MtcCallInfoUserDataKey);
                call(3).incoming = incoming;
                return true;
            case MtcCallTalkingNotification:
                call(4).talking = callId(new Call.Id(), json);
                return true;
            case MtcCallConnectingNotification:
                call(5).connecting = callId(new Call.Id(), json);
                return true;
            case MtcCallAlertedNotification:
                call(6).alerted = callId(new Call.Id(), json);
                return true;
            case MtcCallInfoDidReceiveNotification:
            case MtcCallStreamDataDidReceiveNotification:
                call(7).message = callId(new Call.Message(), json);
                // Both names share this case; for example, a stream-data notification gives tunnel
                // 1.
                callNotify.message.tunnel = name.equals(MtcCallInfoDidReceiveNotification) ? 0 : 1;
                callNotify.message.type = json.optString(MtcCallMessageTypeKey);
                callNotify.message.content = json.optString(MtcCallContentKey);
                return true;
            case MtcCallVideoReceiveStatusChangedNotification:
                call(8).otherVideoStatus = callId(new Call.OtherVideoStatus(), json);
                callNotify.otherVideoStatus.status = json.optInt(MtcCallVideoStatusKey);
                return true;
            case MtcCallMissedNotification:
                Call.MissCall missCall = new Call.MissCall();
                missCall.userId = userId(json.optString(MtcCallUserUriKey));
                missCall.video = json.optBoolean(MtcCallInfoHasVideoKey);
                missCall.displayName = json.optString(MtcCallInfoDisplayNameKey);
                // The time is taken as the raw long from info, 0 when absent.
                missCall.time = json.optLong(MtcCallTimeKey);
                missCall.serverCallId = json.optString(MtcCallServerCallIdKey);
                call(9).missCall = missCall;
                return true;
            case MtcCallNetStatusChangedNotification:
                call(10).netStatus = callId(new Call.NetStatus(), json);
                callNotify.netStatus.send = json.optBoolean(MtcCallIsSendKey);
                callNotify.netStatus.video = json.optBoolean(MtcCallIsVideoKey);
                callNotify.netStatus.status = json.optInt(MtcCallNetStatusKey);
                return true;
            case MtcCallTryingNotification:
                call(11).trying = callId(new Call.Trying(), json);
                callNotify.trying.serverCallId = json.optString(MtcCallServerCallIdKey);
                return true;

            case MtcImInfoDidReceiveNotification:
                // Messages have no family helper, so type and the holder are set here directly.
                type = 3;
                messageNotify = new Im();
                messageNotify.type = 1;
                messageNotify.recvMessage = new Im.RecvMessage();
                messageNotify.recvMessage.messageLabel = json.optString(MtcImLabelKey);
                messageNotify.recvMessage.messageId = json.optLong(MtcImMsgIdKey);
                return true;

            case MtcFs2ProgressNotification:
                storage(1).storageProgress = new Storage.Progress();
                storageNotify.storageProgress.progress = json.optInt(MtcFs2ProgressKey);
                return true;
            case MtcFs2UploadOkNotification:
                storage(2).sendOk = new Storage.SendOk();
                storageNotify.sendOk.uri = json.optString(MtcFs2UriKey);
                storageNotify.sendOk.fileSize = json.optInt(MtcFs2FileSizeKey);
                return true;
            case MtcFs2UploadDidFailNotification:
                storage(3);
                return true;
            case MtcFs2DownloadOkNotification:
                storage(4);
                return true;
            case MtcFs2DownloadDidFailNotification:
                storage(5);
                return true;

            case MtcGroupCreateOkNotification:
                group(1).createOk = item(json);
                return true;
            case MtcGroupCreateDidFailNotification:
                group(2);
                return true;
            case MtcGroupRefreshOkNotification:
                // A refresh of one group comes back from MtcWrapOperation with the group's name
                // merged in as DisplayName; a refresh of the list has none.
                if (json.has(MtcGroupDisplayNameKey)) {
                    // A single-group result reads its id from the id key, unlike the failure case,
                    // which uses rid.
                    Group.FetchGroupInfoOk infoOk = groupId(new Group.FetchGroupInfoOk(), json, MtcGroupIdKey);
                    infoOk.name = json.optString(MtcGroupDisplayNameKey);
                    // Members come from the relation list; entries that are not objects are
                    // skipped.
                    for (JSONObject item : items(json.optJSONArray(MtcGroupRelationListKey))) {
                        Group.NotifyMember member = new Group.NotifyMember();
                        member.tag = item.optString(MtcGroupTagKey);
                        member.displayName = item.optString(MtcGroupDisplayNameKey);
                        member.memberType = item.optInt(MtcGroupRelationTypeKey);
                        member.changeType = item.optInt(MtcGroupChangeTypeKey);
                        member.uid = item.optString(MtcGroupUidKey);
                        infoOk.members.add(member);
                    }
                    infoOk.updateTime = json.optLong(MtcGroupUpdateTimeKey);
                    infoOk.fullUpdate = json.optBoolean(MtcGroupFullUpdateKey);
                    group(6).fetchGroupInfoOk = infoOk;
                } else {
                    Group.FetchGroupOk fetchOk = new Group.FetchGroupOk();
                    for (JSONObject item : items(json.optJSONArray(MtcGroupListKey))) {
                        // Each list entry goes through the same item helper used for a created
                        // group.
                        fetchOk.groupItems.add(item(item));
                    }
                    fetchOk.updateTime = json.optLong(MtcGroupUpdateTimeKey);
                    fetchOk.fullUpdate = json.optBoolean(MtcGroupFullUpdateKey);
                    group(3).fetchGroupOk = fetchOk;
                }
                return true;
            case MtcGroupRefreshDidFailNotification:
                // A rid key marks the failed refresh of one group (subtype 7); without it the list
                // refresh failed (subtype 4).
                if (json.has(MtcGroupRidKey)) {
                    group(7).fetchGroupInfoFail = groupId(new Group.GroupId(), json, MtcGroupRidKey);
                } else {
                    group(4);
                }
                return true;
            case MtcGroupListChangedNotification:
                group(5);
                return true;
            case MtcGroupInfoChangedNotification:
                group(8).groupInfoChange = groupId(new Group.GroupId(), json, MtcGroupIdKey);
                return true;
            case MtcGroupRemoveRelationOkNotification:
                group(9);
                return true;
            case MtcGroupRemoveRelationDidFailNotification:
                group(10);
                return true;
            case MtcGroupRemoveOkNotification:
                group(11).dissolveOk = groupId(new Group.GroupId(), json, MtcGroupIdKey);
                return true;
            case MtcGroupRemoveDidFailNotification:
                group(12).dissolveFail = groupId(new Group.GroupId(), json, MtcGroupIdKey);
                return true;
            case MtcGroupUpdateRelationOkNotification:
            case MtcGroupSetRelationsOkNotification:
                // Updating one relation and setting relations both report as subtype 13, and their
                // failures as 14.
                group(13);
                return true;
            case MtcGroupUpdateRelationDidFailNotification:
            case MtcGroupSetRelationsDidFailNotification:
                group(14);
                return true;
            case MtcGroupSetPropertiesOkNotification:
                group(15).changeGroupPropOk = groupId(new Group.GroupId(), json, MtcGroupIdKey);
                return true;
            case MtcGroupSetPropertiesDidFailNotification:
                group(16).changeGroupPropFail = groupId(new Group.GroupId(), json, MtcGroupIdKey);
                return true;

            case MtcBuddyQueryUsersStatusOkNotification:
                // Account results also have no helper and set type 6 and the holder inline.
                type = 6;
                accountNotify = new Account();
                accountNotify.type = 1;
                accountNotify.queryUserStatus = new Account.QueryUserStatus();
                // One status item per user entry; each user URI is turned into a user id.
                for (JSONObject item : items(json.optJSONArray(MtcBuddyUsersKey))) {
                    Account.QueryUserStatusItem status = new Account.QueryUserStatusItem();
                    status.userId = userId(item.optString(MtcBuddyUserUriKey));
                    status.status = item.optInt(MtcBuddyStatusKey);
                    accountNotify.queryUserStatus.resultList.add(status);
                }
                return true;
            case MtcBuddyQueryUsersStatusDidFailNotification:
                type = 6;
                accountNotify = new Account();
                accountNotify.type = 2;
                return true;

            // Media notifications come from the video engine's constants; they must be
            // compile-time constants to serve as case labels.
            case ZmfEngine.ZmfVideoRenderDidReceive:
                media(1).renderReceived = new Media.Render();
                mediaNotify.renderReceived.renderId = json.optString(ZmfVideo.RenderIdKey);
                return true;
            case ZmfEngine.ZmfVideoRenderDidStart:
                media(2).renderStart = new Media.Render();
                mediaNotify.renderStart.renderId = json.optString(ZmfVideo.RenderIdKey);
                return true;
            default:
                // Unknown names give false, which makes create return null.
                return false;
        }
    }

    private Cli cli(int subType) {
        // Every family helper sets type and replaces its holder together, so the top-level type
        // always names the holder that was filled.
        type = 0;
        cliNotify = new Cli();
        cliNotify.type = subType;
        return cliNotify;
    }

    private Conf conf(int subType) {
        type = 1;
        confNotify = new Conf();
        confNotify.type = subType;
        return confNotify;
    }

    private Call call(int subType) {
        type = 2;
        callNotify = new Call();
        callNotify.type = subType;
        return callNotify;
    }

    private Storage storage(int subType) {
        type = 4;
        storageNotify = new Storage();
        storageNotify.type = subType;
        return storageNotify;
    }

    private Group group(int subType) {
        type = 5;
        groupNotify = new Group();
        groupNotify.type = subType;
        return groupNotify;
    }

    private Media media(int subType) {
        type = 9;
        mediaNotify = new Media();
        mediaNotify.type = subType;
        return mediaNotify;
    }

    private static Cli.Status status(JSONObject json) {
        Cli.Status status = new Cli.Status();
        // Defaults to 0 when the key is missing.
        status.statusCode = json.optInt(MtcCliStatusCodeKey);
        return status;
    }

    private static Conf.Result result(JSONObject json) {
        Conf.Result result = new Conf.Result();
        // Both fields default to 0 when missing.
        result.number = json.optInt(MtcConfNumberKey);
        result.reason = json.optInt(MtcConfReasonKey);
        return result;
    }

    /** The custom property travels in Base64. */
    private static <T extends Conf.PropChange> T props(T props, JSONObject json) {
        props.number = json.optInt(MtcConfNumberKey);
        props.title = json.optString(MtcConfTitleKey);
        // An absent key gives null; a present one is turned into a user id.
        props.screenUserId = json.has(MtcConfScreenUserKey) ? userId(json.optString(MtcConfScreenUserKey)) : null;
        props.screenRenderId = json.has(MtcConfScreenRenderIdKey) ? json.optString(MtcConfScreenRenderIdKey) : null;
        // A missing data key decodes as an empty string. Invalid Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught in create.
        props.customProperty = new String(Base64.decode(json.optString(MtcConfDataKey), Base64.DEFAULT));
        return props;
    }

    private static <T extends Conf.Partp> T partp(T partp, JSONObject json) {
        partp.uri = json.optString(MtcConfUserUriKey);
        // Derived from the URI just stored, so both fields always describe the same user.
        partp.userId = userId(partp.uri);
        partp.displayName = json.optString(MtcConfDisplayNameKey);
        partp.role = json.optInt(MtcConfRoleKey);
        partp.state = json.optInt(MtcConfStateKey);
        return partp;
    }

    private static List<Conf.Partp> partps(JSONArray array) {
        List<Conf.Partp> partps = new ArrayList<>();
        for (JSONObject item : items(array)) {
            // Each array element is read as one participant object.
            partps.add(partp(new Conf.Partp(), item));
        }
        return partps;
    }

    private static Conf.PartpEvent partpEvent(JSONObject json) {
        Conf.PartpEvent event = new Conf.PartpEvent();
        event.number = json.optInt(MtcConfNumberKey);
        // The participant fields are read from the top-level info itself, not from a nested
        // object.
        event.partp = partp(new Conf.Partp(), json);
        return event;
    }

    private static <T extends Call.Id> T callId(T id, JSONObject json) {
        // Used by every call holder except MissCall, which has no id.
        id.callId = json.optLong(MtcCallIdKey);
        return id;
    }

    private static <T extends Group.GroupId> T groupId(T id, JSONObject json, String key) {
        // The key is passed in so the same helper can read either the id key or the rid key.
        id.groupId = json.optString(key);
        return id;
    }

    private static Group.NotifyItem item(JSONObject json) {
        // Reads id, name and change type from one group entry; the same helper builds created
        // groups and fetched list entries.
        Group.NotifyItem item = groupId(new Group.NotifyItem(), json, MtcGroupIdKey);
        item.name = json.optString(MtcGroupNameKey);
        item.changeType = json.optInt(MtcGroupChangeTypeKey);
        return item;
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        // A null array gives an empty list; the null check runs before each length read.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // Elements that are not JSON objects are dropped; for example, one object, one
                // number and one null give a single item.
                items.add(item);
            }
        }
        return items;
    }

    private static String userId(String uri) {
        // Relies on the MtcEngine singleton for the URI-to-id mapping, so parsing any user field
        // needs that engine.
        return MtcEngine.getInstance().userUriToUserId(uri);
    }
}
