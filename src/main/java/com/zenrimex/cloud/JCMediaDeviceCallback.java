/*
 * Declares media device notifications: a video canvas starting or receiving a render, the audio
 * route changing to an AudioRouteType value, and cameras updating.
 */
package com.zenrimex.cloud;

public interface JCMediaDeviceCallback {
    void onRenderStart(JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas);
    void onRenderReceived(JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas);
    void onAudioOutputTypeChange(@JCMediaDevice.AudioRouteType int type);
    void onCameraUpdate();
}
