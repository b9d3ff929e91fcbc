// Stand-in for the native communication engine: call settings and the codec lists.
package com.justalk.cloud.lemon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MtcCallDb implements MtcConstants {
    private static final List<String> SUPT_AUDIO = Arrays.asList("opus", "iSAC", "G729", "PCMU", "PCMA");
    private static final List<String> SUPT_VIDEO = Arrays.asList("H264", "VP8");
    /** Enabled codecs, highest priority first. */
    private static final List<String> sAudio = new ArrayList<>(Arrays.asList("opus", "PCMU", "PCMA"));
    private static final List<String> sVideo = new ArrayList<>(Arrays.asList("H264", "VP8"));
    private static int sVideoArsFixBitrate;
    private static int sResolutionControlMode;

    public static void Mtc_CallDbSetStsEnable(boolean enable) {
    }

    public static void Mtc_CallDbSetVideoMtuSize(int size) {
    }

    public static void Mtc_CallDbSetTtoRecv(boolean enable) {
    }

    public static void Mtc_CallDbSetTtoSend(boolean enable) {
    }

    public static int Mtc_CallDbSetVideoArsFixBitrate(int bitrate) {
        sVideoArsFixBitrate = bitrate;
        return ZOK;
    }

    public static int Mtc_CallDbGetVideoArsFixBitrate() {
        return sVideoArsFixBitrate;
    }

    public static int Mtc_CallDbSetResolutionControlMode(int mode) {
        sResolutionControlMode = mode;
        return ZOK;
    }

    public static int Mtc_CallDbGetResolutionControlMode() {
        return sResolutionControlMode;
    }

    public static int Mtc_CallDbGetAudioCodecCount() {
        return sAudio.size();
    }

    public static String Mtc_CallDbGetAudioCodecByPriority(short priority) {
        return priority >= 0 && priority < sAudio.size() ? sAudio.get(priority) : "";
    }

    public static int Mtc_CallDbGetSuptAudioCodecCount() {
        return SUPT_AUDIO.size();
    }

    public static String Mtc_CallDbGetSuptAudioCodec(int index) {
        return index >= 0 && index < SUPT_AUDIO.size() ? SUPT_AUDIO.get(index) : "";
    }

    public static int Mtc_CallDbSetAudioCodecEnable(String codec, boolean enable) {
        return setEnable(SUPT_AUDIO, sAudio, codec, enable);
    }

    public static int Mtc_CallDbSetAudioCodecByPriority(String codec, short priority) {
        return setPriority(sAudio, codec, priority);
    }

    public static int Mtc_CallDbGetVideoCodecCount() {
        return sVideo.size();
    }

    public static String Mtc_CallDbGetVideoCodecByPriority(short priority) {
        return priority >= 0 && priority < sVideo.size() ? sVideo.get(priority) : "";
    }

    public static int Mtc_CallDbGetSuptVideoCodecCount() {
        return SUPT_VIDEO.size();
    }

    public static String Mtc_CallDbGetSuptVideoCodec(int index) {
        return index >= 0 && index < SUPT_VIDEO.size() ? SUPT_VIDEO.get(index) : "";
    }

    public static int Mtc_CallDbSetVideoCodecEnable(String codec, boolean enable) {
        return setEnable(SUPT_VIDEO, sVideo, codec, enable);
    }

    public static int Mtc_CallDbSetVideoCodecByPriority(String codec, short priority) {
        return setPriority(sVideo, codec, priority);
    }

    private static int setEnable(List<String> supported, List<String> enabled, String codec, boolean enable) {
        if (!supported.contains(codec)) {
            return ZFAILED;
        }
        if (!enable) {
            enabled.remove(codec);
        } else if (!enabled.contains(codec)) {
            enabled.add(codec);
        }
        return ZOK;
    }

    private static int setPriority(List<String> enabled, String codec, short priority) {
        if (!enabled.remove(codec)) {
            return ZFAILED;
        }
        enabled.add(Math.max(0, Math.min(priority, enabled.size())), codec);
        return ZOK;
    }
}
