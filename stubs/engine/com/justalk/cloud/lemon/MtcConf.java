// Stand-in for the native communication engine: conferences (rooms) kept in memory for this process.
package com.justalk.cloud.lemon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What the conference server would hold and send back. Peers enter and leave a room through
 * peerJoins and peerLeaves; a participant it hears of first in a request gets a record then: the
 * user id as name, role and state 0.
 */
public class MtcConf implements MtcConstants, MtcConfConstants {

    static final class Partp {
        final String uri;
        String name;
        int role;
        int state;

        Partp(String uri, String name, int role, int state) {
            this.uri = uri;
            this.name = name;
            this.role = role;
            this.state = state;
        }

        JSONObject toJson(Room room) {
            JSONObject json = MtcCli.json(MtcConfUserUriKey, uri, MtcConfDisplayNameKey, name,
                    MtcConfRoleKey, role, MtcConfStateKey, state);
            return room == null ? json : put(json, MtcConfNumberKey, room.number);
        }
    }

    static final class Room {
        final String channelId;
        final int number;
        final String uri;
        String data;
        String screenUri;
        final Map<String, Partp> partps = new LinkedHashMap<>();
        // Kept from the join that created the room
        final String password;
        final int fps;
        final int grade;

        Room(String channelId, int number, JSONObject param) {
            this.channelId = channelId;
            this.number = number;
            this.uri = "conf:" + number;
            this.data = param.optString(MtcConfDataKey);
            this.password = param.optString("MtcConfPasswordKey");
            this.fps = param.optInt("MtcConfFpsKey");
            this.grade = param.optInt("MtcConfQualityGradeKey");
        }

        Partp partp(String uri) {
            Partp partp = partps.get(uri);
            if (partp == null) {
                partp = new Partp(uri, MtcUser.Mtc_UserGetId(uri), 0, 0);
                partps.put(uri, partp);
            }
            return partp;
        }

        JSONObject props() {
            JSONObject json = MtcCli.json(MtcConfNumberKey, number, MtcConfTitleKey, channelId,
                    MtcConfDataKey, data);
            if (screenUri != null) {
                put(json, MtcConfScreenUserKey, screenUri);
                put(json, MtcConfScreenRenderIdKey, screenUri + "/screen");
            }
            return json;
        }

        JSONArray partpList() {
            JSONArray list = new JSONArray();
            for (Partp partp : partps.values()) {
                list.put(partp.toJson(null));
            }
            return list;
        }
    }

    private static final Map<String, Room> sRooms = new HashMap<>();
    private static final Map<Integer, Room> sConfs = new HashMap<>();
    // Channel ids of the rooms ended by cancel reservation
    private static final Set<String> sEnded = new HashSet<>();
    private static int sLastConfId;
    private static int sLastNumber;

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Joins the room, or fails with the reason when it is not 0. */
    private static int join(Room room, int reason, int cookie, String name, int role, int state) {
        int confId = ++sLastConfId;
        if (reason != 0) {
            MtcCli.notify(MtcConfJoinDidFailNotification, cookie,
                    MtcCli.json(MtcConfIdKey, confId, MtcConfReasonKey, reason));
            return confId;
        }
        String uri = MtcUe.Mtc_UeGetUri();
        room.partps.put(uri, new Partp(uri, name, role, state));
        sConfs.put(confId, room);
        JSONObject info = put(room.props(), MtcConfIdKey, confId);
        put(info, MtcConfUriKey, room.uri);
        MtcCli.notify(MtcConfJoinOkNotification, cookie, put(info, MtcConfPartpLstKey, room.partpList()));
        return confId;
    }

    public static int Mtc_ConfJoinRoom(int regionId, String channelId, int cookie, String displayName,
                                       boolean unused, String json) {
        if (MtcCli.sUser == null) {
            return ZMAXUINT;
        }
        try {
            JSONObject param = new JSONObject(json);
            Room room = sRooms.get(channelId);
            if (room == null && !sEnded.contains(channelId)) {
                room = new Room(channelId, ++sLastNumber, param);
                sRooms.put(channelId, room);
            }
            // An ended room stays ended, and a room admits only the password it was created with.
            int reason = room == null ? 2005 : room.password.equals(param.optString("MtcConfPasswordKey")) ? 0 : 2104;
            return join(room, reason, cookie, displayName, param.optInt(MtcConfRoleKey), param.optInt(MtcConfStateKey));
        } catch (JSONException e) {
            return ZMAXUINT;
        }
    }

    public static int Mtc_ConfJoin(String confUri, int cookie, String password, int role, String json) {
        if (MtcCli.sUser == null) {
            return ZMAXUINT;
        }
        try {
            JSONObject param = new JSONObject(json);
            Room found = null;
            for (Room room : sRooms.values()) {
                if (room.uri.equals(confUri)) {
                    found = room;
                }
            }
            return join(found, found == null ? 2005 : 0, cookie, param.optString(MtcConfDisplayNameKey), role,
                    param.optInt(MtcConfStateKey));
        } catch (JSONException e) {
            return ZMAXUINT;
        }
    }

    public static int Mtc_ConfLeave(int confId) {
        Room room = sConfs.remove(confId);
        if (room == null) {
            return ZFAILED;
        }
        room.partps.remove(MtcUe.Mtc_UeGetUri());
        MtcCli.notify(MtcConfDidLeaveNotification, 0, MtcCli.json(MtcConfNumberKey, room.number, MtcConfReasonKey, 2001));
        return ZOK;
    }

    /** Ends the room with that number for everyone. */
    public static int Mtc_ConfCancelReservation(int unused, int number) {
        for (Iterator<Room> it = sRooms.values().iterator(); it.hasNext(); ) {
            Room room = it.next();
            if (room.number == number) {
                it.remove();
                sEnded.add(room.channelId);
                sConfs.values().removeIf(r -> r == room);
                MtcCli.notify(MtcConfCancelReservationOkNotification, 0, MtcCli.json(MtcConfNumberKey, number));
                return ZOK;
            }
        }
        MtcCli.notify(MtcConfCancelReservationDidFailNotification, 0,
                MtcCli.json(MtcConfNumberKey, number, MtcConfReasonKey, 2005));
        return ZOK;
    }

    public static int Mtc_ConfQueryRoom(int unused, String channelId, int cookie) {
        Room room = sRooms.get(channelId);
        if (room == null) {
            MtcCli.notify(MtcConfQueryRoomDidFailNotification, cookie, MtcCli.json(MtcConfReasonKey, 2005));
        } else {
            MtcCli.notify(MtcConfQueryRoomOkNotification, cookie,
                    MtcCli.json(MtcConfNumberKey, room.number, MtcConfPartpLstKey, room.partpList()));
        }
        return ZOK;
    }

    /** A message reaches this client when sent to the whole room (null uri) or to this client. */
    private static int send(int confId, String toUri, String type, String content) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        String self = MtcUe.Mtc_UeGetUri();
        if (toUri == null || toUri.equals(self)) {
            JSONObject info = MtcCli.json(MtcConfNumberKey, room.number, MtcConfUserUriKey, self,
                    MtcConfContentKey, content);
            if (type != null) {
                put(info, MtcConfMessageTypeKey, type);
            }
            MtcCli.notify(MtcConfMessageDidReceiveNotification, 0, info);
        }
        return ZOK;
    }

    public static int Mtc_ConfSendText(int confId, String toUri, String content) {
        return send(confId, toUri, null, content);
    }

    public static int Mtc_ConfSendData(int confId, String toUri, String type, String content) {
        return send(confId, toUri, type, content);
    }

    public static int Mtc_ConfSendBypassData(int confId, String type, String content) {
        return send(confId, null, type, content);
    }

    public static int Mtc_ConfCommand(int confId, String name, String paramJson) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    /** Mask 1 is audio (state bit 8), mask 2 is video (state bit 4). */
    private static int send(int confId, int mask, boolean on) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        int bits = ((mask & 1) != 0 ? 8 : 0) | ((mask & 2) != 0 ? 4 : 0);
        Partp self = room.partp(MtcUe.Mtc_UeGetUri());
        change(room, self, self.role, on ? self.state | bits : self.state & ~bits);
        return ZOK;
    }

    /** The server tells the room of a changed record. */
    private static void change(Room room, Partp partp, int role, int state) {
        if (partp.role != role || partp.state != state) {
            partp.role = role;
            partp.state = state;
            MtcCli.notify(MtcConfParticipantChangedNotification, 0, partp.toJson(room));
        }
    }

    public static int Mtc_ConfStartSend(int confId, int mask) {
        return send(confId, mask, true);
    }

    public static int Mtc_ConfStopSend(int confId, int mask) {
        return send(confId, mask, false);
    }

    public static int Mtc_ConfSubscribeAudio(int confId, boolean on) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfSetVideoCapture(int confId, String captureId) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfStartCdn(int confId) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfStopCdn(int confId) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfSetScreenCapture(int confId, String captureId) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfSetScreenUser(int confId, String uri, String unused) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        room.screenUri = uri;
        MtcCli.notify(MtcConfPropertyChangedNotification, 0, room.props());
        return ZOK;
    }

    public static String Mtc_ConfGetStatistics(int confId, String name, String uri) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return "";
        }
        if (uri != null) {
            Partp partp = room.partps.get(uri);
            return partp == null ? "" : partp.toJson(room).toString();
        }
        JSONObject sts = MtcCli.json("Name", name, MtcConfNumberKey, room.number, "Participants", room.partps.size());
        if ("MtcConfStsConfig".equals(name)) {
            put(put(sts, "MtcConfFpsKey", room.fps), "MtcConfQualityGradeKey", room.grade);
        }
        return sts.toString();
    }

    public static int Mtc_ConfSetProp(int confId, String name, String value) {
        Room room = sConfs.get(confId);
        if (room == null || !MtcConfDataKey.equals(name)) {
            return ZFAILED;
        }
        room.data = value;
        MtcCli.notify(MtcConfPropertyChangedNotification, 0, room.props());
        return ZOK;
    }

    public static int Mtc_ConfSetAdaptiveAspect(int confId, boolean enable, float ratio) {
        return sConfs.containsKey(confId) ? ZOK : ZFAILED;
    }

    public static int Mtc_ConfSetRole(int confId, String uri, int mask, int role) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        Partp partp = room.partp(uri);
        change(room, partp, (partp.role & ~mask) | (role & mask), partp.state);
        return ZOK;
    }

    public static int Mtc_ConfSetState(int confId, String uri, int mask, int state) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        Partp partp = room.partp(uri);
        change(room, partp, partp.role, (partp.state & ~mask) | (state & mask));
        return ZOK;
    }

    public static int Mtc_ConfKickUser(int confId, String uri) {
        Room room = sConfs.get(confId);
        if (room == null) {
            return ZFAILED;
        }
        Partp partp = room.partp(uri);
        room.partps.remove(uri);
        MtcCli.notify(MtcConfParticipantLeftNotification, 0, partp.toJson(room));
        return ZOK;
    }

    /** A peer joins the room with that number: the server records it and tells the room. */
    public static void peerJoins(int number, String uri, String name, int role, int state) {
        Room room = roomByNumber(String.valueOf(number));
        Partp partp = new Partp(uri, name, role, state);
        room.partps.put(uri, partp);
        MtcCli.notify(MtcConfParticipantJoinedNotification, 0, partp.toJson(room));
    }

    /** A peer leaves the room with that number: the server drops its record and tells the room. */
    public static void peerLeaves(int number, String uri) {
        Room room = roomByNumber(String.valueOf(number));
        MtcCli.notify(MtcConfParticipantLeftNotification, 0, room.partps.remove(uri).toJson(room));
    }

    static Room roomByNumber(String number) {
        for (Room room : sRooms.values()) {
            if (String.valueOf(room.number).equals(number)) {
                return room;
            }
        }
        return null;
    }
}
