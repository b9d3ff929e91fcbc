/*
 * Holds one media channel participant's state, which only code in this package can set, and
 * records which fields changed since the last pick. Type, audio, video, picture size and net
 * status raise a flag only when the new value differs. Role and state raise a flag only when their
 * 0xf000 custom bits change. pickChangeParam hands out the gathered flags and starts an empty set,
 * so a change is reported only once. Volume, SIP talking, IDs, display name and update time never
 * raise a flag.
 */
package com.zenrimex.cloud;

public class JCMediaChannelParticipant {
    private String userId;
    private String renderId;
    private String displayName;
    private int role;
    private int state;
    private int volumeStatus = 0;
    private boolean audio;
    private boolean video;
    private boolean sipTalking;
    private int pictureSize;
    private long lastUpdateTime = 0;
    private int type;
    /**
     * Starts at 3, so calling setNetStatus(3) on a new participant raises no netStatus flag.
     */
    private int netStatus = 3;

    /**
     * A true flag means that field changed since the last pickChangeParam; role and state report
     * through customRole and customState. Being an inner class, each instance belongs to a
     * participant.
     */
    public class ChangeParam {
        public boolean type;
        public boolean audio;
        public boolean video;
        public boolean customRole;
        public boolean customState;
        public boolean pictureSize;
        public boolean netStatus;
    }
    /**
     * Collects flags across setter calls until pickChangeParam swaps in a fresh, all-false object.
     */
    ChangeParam changeParam = new ChangeParam();

    protected JCMediaChannelParticipant() {

    }

    public String getUserId() {
        return userId;
    }

    public String getRenderId() {
        return renderId;
    }

    public String getDisplayName() {
        return displayName;
    }

    int getRole() {
        return role;
    }

    public int getVolumeStatus() {
        return volumeStatus;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isSipTalking() {
        return sipTalking;
    }

    public int getType() {
        return type;
    }

    public int getPictureSize() {
        return pictureSize;
    }

    public int getNetStatus() {
        return netStatus;
    }

    /**
     * Whether is the creator of the channel.
     *
     * @return If the participant is the creator, true is returned, otherwise false is returned.
     */
    public boolean isCreator() {
        // Tests the 0x0008 bit alone; for example, role 0x1008 gives 0x0008, which is greater than
        // 0, so the result is true.
        return (role & 0x0008) > 0;
    }

    /**
     * Get self-defined role
     *
     * @return Return role set by sever from customRole field.
     */
    public int getCustomRole() {
        // Keeps bits 12 to 15 only; for example, role 0x1008 gives 0x1000, dropping the creator
        // bit.
        return role & 0xf000;
    }

    /**
     * Get self-defined state
     *
     * @return Return state set by sever from customState field.
     */
    public int getCustomState() {
        return state & 0xf000;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setRenderId(String renderId) {
        this.renderId = renderId;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setRole(int role) {
        // Compares only the custom bits. Going from 0x0008 to 0x0000 changes the creator bit but
        // raises no flag; going from 0x0008 to 0x1008 raises customRole. Once set, the flag stays
        // until pickChangeParam.
        int oldRole = getCustomRole();
        this.role = role;
        if (oldRole != getCustomRole()) {
            changeParam.customRole = true;
        }
    }

    void setState(int state) {
        // Same rule as setRole: only a change in the 0xf000 bits of state raises customState.
        int oldState = getCustomState();
        this.state = state;
        if (oldState != getCustomState()) {
            changeParam.customState = true;
        }
    }

    void setVolumeStatus(int volumeStatus) {
        // Volume changes are stored but never flagged, so they don't show up in ChangeParam.
        if (this.volumeStatus != volumeStatus) {
            this.volumeStatus = volumeStatus;
        }
    }

    void setAudio(boolean audio) {
        // Writing the same value again leaves the flag untouched, so repeated updates with equal
        // values report no change.
        if (this.audio != audio) {
            this.audio = audio;
            changeParam.audio = true;
        }
    }

    void setVideo(boolean video) {
        if (this.video != video) {
            this.video = video;
            changeParam.video = true;
        }
    }

    void setSipTalking(boolean sipTalking) {
        // Assigned without any comparison or flag.
        this.sipTalking = sipTalking;
    }

    void setPictureSize(int pictureSize) {
        if (this.pictureSize != pictureSize) {
            this.pictureSize = pictureSize;
            changeParam.pictureSize = true;
        }
    }

    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    void setType(int type) {
        if (this.type != type) {
            this.type = type;
            changeParam.type = true;
        }
    }

    void setNetStatus(int netStatus) {
        if (this.netStatus != netStatus) {
            this.netStatus = netStatus;
            changeParam.netStatus = true;
        }
    }

    /**
     * Gives the caller the accumulated object and replaces it, so a second call with no setter in
     * between returns all false.
     */
    ChangeParam pickChangeParam() {
        ChangeParam ret = changeParam;
        changeParam = new ChangeParam();
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the raw role next to the customRole and isCreator values derived from it, one
        // field per line.
        sb.append("netStatus:" + getNetStatus())
                .append("\nuserId:" + getUserId())
                .append("\nrenderId:" + getRenderId())
                .append("\ndisplayName:" + getDisplayName())
                .append("\nrole:" + getRole())
                .append("\nvolumeStatus:" + getVolumeStatus())
                .append("\naudio:" + isAudio())
                .append("\nvideo:" + isVideo())
                .append("\nsipTalking:" + isSipTalking())
                .append("\npictureSize:" + getPictureSize())
                .append("\nlastUpdateTime:" + getLastUpdateTime())
                .append("\ntype:" + getType())
                .append("\ncustomRole:" + getCustomRole())
                .append("\ncustomState:" + getCustomState())
                .append("\nisCreator:" + isCreator())
                .append("\n");
        return sb.toString();
    }
}
