/*
 * Implements the call settings by reading and writing the native MtcCallDb store directly, with no
 * copy cached in Java. The constructor fills the inherited call field with a CallImpl, so an
 * instance from JCConfig.create exposes these methods through that field. The codec enable and
 * priority setters also save the provision; the bitrate and resolution setters do not.
 */
package com.zenrimex.cloud;

import com.justalk.cloud.lemon.MtcCallDb;
import com.justalk.cloud.lemon.MtcConstants;
import com.justalk.cloud.lemon.MtcProf;

public class JCConfigImpl extends JCConfig {
    static final String TAG = JCConfigImpl.class.getSimpleName();

    JCConfigImpl() {
        call = new CallImpl();
    }

    class CallImpl implements Call {

        @Override
        public boolean setVideoArs(boolean value) {
            // true writes a fixed bitrate of 0 and false writes 500. getVideoArs reports true only
            // when the stored value is exactly 0, so any other value read back counts as limited.
            int ret = value ? MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(0) :
                    MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(500);
            return ret == MtcConstants.ZOK;
        }

        @Override
        public boolean getVideoArs() {
            return MtcCallDb.Mtc_CallDbGetVideoArsFixBitrate() == 0;
        }

        @Override
        public boolean setVideoSmoothMode(boolean value) {
            // Smooth mode is stored as 1 and sharpness priority as 0; getVideoSmoothMode is true
            // only when the stored value is 1.
            int ret = value ? MtcCallDb.Mtc_CallDbSetResolutionControlMode(1) :
                    MtcCallDb.Mtc_CallDbSetResolutionControlMode(0);
            return ret == MtcConstants.ZOK;
        }

        @Override
        public boolean getVideoSmoothMode() {
            return MtcCallDb.Mtc_CallDbGetResolutionControlMode() == 1;
        }

        @Override
        public String[] getEnableAudioCodec() {
            // Codecs are listed by querying each priority slot from 0 up to the count, so index 0
            // of the array holds the highest priority. The count is read again on each loop test.
            String[] codecs = new String[MtcCallDb.Mtc_CallDbGetAudioCodecCount()];
            for (int i = 0; i < MtcCallDb.Mtc_CallDbGetAudioCodecCount(); i++)
                codecs[i] = MtcCallDb.Mtc_CallDbGetAudioCodecByPriority((short) i);
            return codecs;
        }

        @Override
        public String[] getSupportAudioCodec() {
            String[] codecs = new String[MtcCallDb.Mtc_CallDbGetSuptAudioCodecCount()];
            for (int i = 0; i < MtcCallDb.Mtc_CallDbGetSuptAudioCodecCount(); i++)
                codecs[i] = MtcCallDb.Mtc_CallDbGetSuptAudioCodec(i);
            return codecs;
        }

        @Override
        public boolean setAudioCodecEnable(String codec, boolean isEnable) {
            int ret = MtcCallDb.Mtc_CallDbSetAudioCodecEnable(codec, isEnable);
            // The provision is saved even when the enable call fails, and the two result codes are
            // merged with bitwise OR before the comparison with ZOK; the other codec setters
            // follow the same pattern.
            ret |= MtcProf.Mtc_ProfSaveProvision();
            return ret == MtcConstants.ZOK;
        }

        @Override
        public boolean setAudioCodecByPriority(String codec, short priority) {
            int ret = MtcCallDb.Mtc_CallDbSetAudioCodecByPriority(codec, priority);
            ret |= MtcProf.Mtc_ProfSaveProvision();
            return ret == MtcConstants.ZOK;
        }

        @Override
        public String[] getEnableVideoCodec() {
            String[] codecs = new String[MtcCallDb.Mtc_CallDbGetVideoCodecCount()];
            for (int i = 0; i < MtcCallDb.Mtc_CallDbGetVideoCodecCount(); i++)
                codecs[i] = MtcCallDb.Mtc_CallDbGetVideoCodecByPriority((short) i);
            return codecs;
        }

        @Override
        public String[] getSupportVideoCodec() {
            String[] codecs = new String[MtcCallDb.Mtc_CallDbGetSuptVideoCodecCount()];
            for (int i = 0; i < MtcCallDb.Mtc_CallDbGetSuptVideoCodecCount(); i++)
                codecs[i] = MtcCallDb.Mtc_CallDbGetSuptVideoCodec(i);
            return codecs;
        }

        @Override
        public boolean setVideoCodecEnable(String codec, boolean isEnable) {
            int ret = MtcCallDb.Mtc_CallDbSetVideoCodecEnable(codec, isEnable);
            ret |= MtcProf.Mtc_ProfSaveProvision();
            return ret == MtcConstants.ZOK;
        }

        @Override
        public boolean setVideoCodecByPriority(String codec, short priority) {
            int ret = MtcCallDb.Mtc_CallDbSetVideoCodecByPriority(codec, priority);
            ret |= MtcProf.Mtc_ProfSaveProvision();
            return ret == MtcConstants.ZOK;
        }

        @Override
        public void setSendAlert(boolean sendAlert) {
            // Writes straight into the shared MtcEngine instance, so the setting applies to the
            // engine as a whole, and nothing is returned.
            MtcEngine.getInstance().sendAlert = sendAlert;
        }
    }
}
