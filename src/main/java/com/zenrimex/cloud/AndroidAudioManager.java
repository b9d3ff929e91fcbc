package com.zenrimex.cloud;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing on the system AudioManager while the SDK's audio runs. Route types are the
 * JCMediaDevice.AUDIO_ROUTE_* values; the callback hears each change of route made here.
 */
class AndroidAudioManager {

    /**
     * Hears only route changes made through setSpeakerphoneOn, not ones the system makes alone.
     */
    interface ICallback {
        void onAudioRouteChange(int audioType);
    }

    private AudioManager mAudioManager;
    private ICallback mCallback;
    private int mAudioType;

    AndroidAudioManager(Context context, ICallback callback) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCallback = callback;
        // The starting route is read here so the first speaker change is compared with the real
        // state.
        mAudioType = readAudioType();
    }

    void start(boolean speakerOn) {
        // stop switches the speaker off but leaves the communication mode set.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerphoneOn(speakerOn);
    }

    void stop() {
        setSpeakerphoneOn(false);
    }

    void setSpeakerphoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
        int type = readAudioType();
        // The callback fires only when the route really changes; setting the speaker to its
        // present state is silent.
        if (type != mAudioType) {
            mAudioType = type;
            mCallback.onAudioRouteChange(type);
        }
    }

    int getAudioType() {
        // Reads the live route, which may differ from the value kept for change detection.
        return readAudioType();
    }

    /**
     * The speaker wins when switched on; otherwise bluetooth, then a wired headset, then the
     * receiver.
     */
    private int readAudioType() {
        if (mAudioManager.isSpeakerphoneOn()) {
            return JCMediaDevice.AUDIO_ROUTE_SPEAKER;
        } else if (mAudioManager.isBluetoothScoOn()) {
            return JCMediaDevice.AUDIO_ROUTE_BLUETOOTH;
        } else if (mAudioManager.isWiredHeadsetOn()) {
            return JCMediaDevice.AUDIO_ROUTE_HEADSET;
        }
        return JCMediaDevice.AUDIO_ROUTE_RECEIVER;
    }
}
