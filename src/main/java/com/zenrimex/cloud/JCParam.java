/*
 * Groups plain parameter holders, nested classes that carry constants and mutable fields but no
 * methods. A caller creates one, sets the fields its request needs and hands it to an engine
 * method: JCPushImpl fills Push for MtcEngine.addPushInfo, and JCStorageImpl fills FileDeal for
 * MtcEngine.dealFile. Classes that cover several kinds of action declare int type constants beside
 * a source-only annotation interface, and their type field selects which of the other fields
 * apply.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.view.SurfaceView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Package-private, so only classes in com.zenrimex.cloud can name these holders, even though most
 * nested classes and their fields are public.
 */
class JCParam {

    public static class Init {
        public Context context;

        public String sdkInfoDir;

        /**
         * disk log dir.
         */
        public String sdkLogDir;

        /**
         * disk log level.
         */
        public int sdkLogLevel;

        /**
         * 是否需要加载库
         */
        public boolean needLoadLibrary;
    }

    public static class Push {
        public String data;
    }

    public static class Login {
        public String appkey;
        public String server;
        public String proxy;
        public String username;
        public String password;
        /**
         * Starts at 60 unless the caller sets another value before passing the object on.
         */
        public int timeout = 60;
        public String deviceId;
        public boolean autoCreate;
    }

    public static class Logout {
        /**
         * Starts at 2, much shorter than the Login default of 60.
         */
        public int timeout = 2;
    }

    public static class Net {
        /**
         * CHANGE is the only type constant, and an int field starts at 0, so a new Net already has
         * type CHANGE.
         */
        public static final int CHANGE = 0;

        public int type;
        public int oldNetType;
        public int newNetType;

        @Retention(RetentionPolicy.SOURCE)
        public @interface NetType {}
    }

    public static class QueryUserStatus {
        /**
         * Starts null, unlike ConfStatistics.parts, so the caller must assign a list before use.
         */
        public List<String> userIdList;
    }

    public static class UeProperty {
        public String name;
    }

    public static class Call {
        public String displayName;
        public String userId;
        public boolean video;
        public String extraParam;
    }

    public static class Term {
        public long callId;
        public long reason;
        public String desc;
    }

    public static class Answer {
        public long callId;
        public boolean video;
    }

    public static class CallMedia {
        /**
         * The values skip 3, so the codes for type run 0, 1, 2, 4, 5, 6.
         */
        public static final int ATTACH_CAMERA = 0;
        public static final int MUTE = 1;
        public static final int SPEAKER_MUTE = 2;
        public static final int UPLOAD_VIDEO_STREAM = 4;

        public static final int AUDIO_RECORD = 5;
        public static final int VIDEO_RECORD = 6;

        public long callId;
        public boolean bothAudio;
        public int type;
        public boolean remote;
        public boolean enable;
        public String optionalValue;
        public int videoRecordWidth;
        public int videoRecordHeight;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CallMediaType {}
    }

    /**
     * Has no fields, so an instance carries no data beyond its class.
     */
    public static class CallFetch {

    }

    public static class CallMessage {
        public long callId;
        public String messageType;
        public String content;
    }

    public static class CallStatistics {
        public long callId;
    }

    /**
     * The group classes and their fields are package-private, so only code in com.zenrimex.cloud
     * can fill them in.
     */
    static class GroupFetch {
        String groupId;
        long updateTime;
    }

    static class GroupCreate {
        String groupName;
        /**
         * Each GroupCreateMember gives one member's user id, member type, display name and tag.
         */
        Collection<GroupCreateMember> members;
    }

    static class GroupCreateMember {
        String userId;
        int memberType;
        String displayName;
        String tag;
    }

    static class GroupUpdate {
        String groupId;
        String groupName;
    }

    static class GroupDissolve {
        String groupId;
    }

    static class GroupLeave {
        String groupId;
        String userId;
    }

    static class GroupUpdateSelf {
        String groupId;
        String userId;
        int memberType;
        String displayName;
        String tag;
    }

    static class GroupDealMembers {
        String groupId;
        Collection<GroupDealMember> dealMembers;
    }

    static class GroupDealMember {
        /**
         * Each GroupDealMember carries its own dealType from these three, so one dealMembers
         * collection can hold adds, removals and updates together.
         */
        static final int DEAL_MEMBER_ADD = 0;
        static final int DEAL_MEMBER_REMOVE = 1;
        static final int DEAL_MEMBER_UPDATE = 2;

        int dealType;
        String userId;
        int memberType;
        String displayName;
        String tag;
    }

    public static class Message {
        public String userId;
        public String messageType;
        public String messageInfo;
        public String messageContent;
        public String groupId;
        public String displayName;
    }

    /**
     * Has no fields, like CallFetch.
     */
    public static class MessageFetch {
    }

    public static class FileDeal {
        /**
         * JCStorageImpl sets UPLOAD with path and expireTime, DOWNLOAD with uri and path, and
         * CANCEL with only sessId.
         */
        public static final int UPLOAD = 0;
        public static final int DOWNLOAD = 1;
        public static final int CANCEL = 2;

        public int type;

        public String path;
        /**
         * JCStorageImpl passes JCStorage.FILE_EXIPIRE here for uploads, 7 * 24 * 3600 = 604800
         * seconds; downloads leave it at 0.
         */
        public int expireTime;
        /**
         * for down
         */
        public String uri;

        /**
         * for cancel
         */
        public int sessId;

        /**
         * Has no members; the int constants above are the values for type.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface FileDealType {}
    }

    public static class Snapshot {
        /**
         * These fields have no access modifier, so code outside the package cannot set them
         * although the class is public.
         */
        String videoSource;
        String filePath;
        int width;
        int height;
    }

    public static class AudioDeal {
        public boolean start;
    }

    public static class CameraDeal {
        /**
         * type picks one of these three; with no assignment it stays 0, which is START.
         */
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int SWITCH = 2;


        public String camera;
        public SurfaceView view;
        public int width;
        public int height;
        public int type;
        public String switchedCamera;
        public int framerate;
        public int callId;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CameraDealType {}
    }

    public static class RenderDeal {
        /**
         * type picks one of these four; left unset it means START.
         */
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int REPLACE = 2;
        public static final int ROTATE = 3;

        public int type;
        public String oldVideoSource;

        public String videoSource;
        public SurfaceView view;
        public int angle;

        public int renderType;

        @Retention(RetentionPolicy.SOURCE)
        public @interface RenderDealType {}
    }

    public static class ConfQuery {
        public String channelId;
    }

    public static class ConfJoin {
        public String channelId;
        /**
         * Numeric fields start at 0 and booleans at false, so any limit left unset is sent as 0.
         */
        public int capacity;
        public String displayName;
        public int customRole;
        public int customState;
        public boolean video;
        public boolean localAudio;
        public boolean localVideo;
        public String webCastingUri;
        public String customProperty;
        public int maxResolution;
        public int frameRate;
        public int maxBitrate;
        public int heartbeatTime;
        public int heartbeatTimeout;
        public boolean smoothMode;
        public boolean square;
        public int regionId;
        public int timeout;

        /**
         * Declared apart from the other join settings; like every boolean here it starts false.
         */
        public boolean joinUriMode;
        public String password;
    }


    public static class ConfJoinEx {
        public int role;
        public String confUri;
        public String displayName;
        public String password;
    }

    public static class ConfLeave {
        /**
         * With type left at its default 0, a ConfLeave asks for LEAVE rather than TERMINATE.
         */
        public static final int LEAVE = 0;
        public static final int TERMINATE = 1;

        public int confId;
        /**
         * No public modifier, so only package code can choose TERMINATE; code outside the package
         * always sends the default 0.
         */
        int type;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {}
    }

    public static class ConfCancel {
        public int confId;
    }

    public static class ConfStatistics {
        public int confId;
        /**
         * Starts as an empty ArrayList, so callers can add entries without creating a list first.
         */
        public List<String> parts = new ArrayList<>();
    }

    public static class ConfInviteSipUser {
        public String userId;
        public String callerNum;
        /**
         * The conference's password; the caller sets it.
         */
        public String password;
        public int channelNumber;
        public String param;
        public String coreNetId;
    }

    public static class ConfCustomProperty {
        public int confId;
        public String customProperty;
    }

    public static class ConfMessage {
        public int confId;
        public String type;
        public String content;
        public String toUserID;
    }

    public static class ConfCommand {
        public int confId;
        public String name;
        public String param;
    }

    public static class ConfMedia {

        @Retention(RetentionPolicy.SOURCE)
        public @interface ConfMediaType {}

        /**
         * type picks one of these nine codes, 0 to 8; on then switches the chosen feature on or
         * off.
         */
        public static final int LOCAL_AUDIO = 0;
        public static final int LOCAL_VIDEO = 1;
        public static final int LOCAL_ALL = 2;

        public static final int REQUEST_VIDEO = 3;
        public static final int BIND_CAMERA = 4;
        public static final int LOCAL_AUDIO_OUT = 5;
        public static final int CDN = 6;
        public static final int RECORD = 7;

        public static final int SCREEN_SHARE = 8;

        public int confId;
        public int type;
        /**
         * Left at false unless set, so a new ConfMedia asks to turn the chosen feature off.
         */
        public boolean on;
        public String uri;
        public String recordParam;
        public String camera;
        public int pictureSize;
        public int frameRate;
    }

    public static class ConfSetAdaptiveAspect {
        public int confId;
        /**
         * A float, unlike the int and boolean settings elsewhere in these classes.
         */
        public float ratio;
    }

    public static class ConfSetRole {
        public int confId;
        public String userId;
        public int role;
        public int customRole;
        public int maskRole;
        public int maskCustomRole;
    }

    public static class ConfSetState {
        public int confId;
        public String userId;
        public int state;
        public int customState;
        public int maskState;
        public int maskCustomState;
    }

    public static class ConfKick {
        public int confId;
        public String userId;
    }

    public static class Log {
        /**
         * type defaults to 0, so an entry whose type is never set is INFO.
         */
        public static final int INFO = 0;
        public static final int ERROR = 1;
        public static final int DEBUG = 2;

        public int type;
        public String log;

        @Retention(RetentionPolicy.SOURCE)
        public @interface LogType {}
    }
}
