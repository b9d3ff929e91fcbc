// Stand-in for the native communication engine: SIP invitations into a conference.
package com.justalk.cloud.lemon;

public class MtcSgw implements MtcConstants, MtcConfConstants {
    public static int Mtc_SgwDeliSipInviteX(int cookie, String channelNumber, String password, String sipUserId,
                                            String callerNumber, String coreNetId, String param) {
        MtcCli.notify(MtcConf.roomByNumber(channelNumber) != null ? MtcSgwDeliSipInviteOkNotification
                : MtcSgwDeliSipInviteDidFailNotification, cookie, "{}");
        return ZOK;
    }
}
