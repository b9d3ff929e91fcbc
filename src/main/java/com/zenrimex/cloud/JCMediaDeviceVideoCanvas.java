package com.zenrimex.cloud;

import android.content.Context;
import android.view.SurfaceView;

/**
 * One video render: a view showing one video source (a camera id, a participant render id or a
 * call render id). JCMediaDevice builds it in startVideo and startCameraVideo.
 */
public class JCMediaDeviceVideoCanvas {

    private SurfaceView mView;
    private String mVideoSource;
    private int mRenderType;

    JCMediaDeviceVideoCanvas(Context context, String videoSource, int renderType) {
        // The view is made by the engine at construction; nothing is drawn into it until resume.
        mView = ZmfEngine.getInstance().createView();
        mVideoSource = videoSource;
        mRenderType = renderType;
    }

    /**
     * 获取渲染视图, 由应用添加到界面
     */
    public SurfaceView getVideoView() {
        return mView;
    }

    /**
     * 获取视频源, 切换摄像头后为新摄像头ID
     */
    public String getVideoSource() {
        return mVideoSource;
    }

    /**
     * Starts with the current source, so after switchCamera it resumes the new camera.
     */
    void resume() {
        JCParam.RenderDeal param = new JCParam.RenderDeal();
        param.type = JCParam.RenderDeal.START;
        param.view = mView;
        param.videoSource = mVideoSource;
        param.renderType = mRenderType;
        ZmfEngine.getInstance().dealRender(param);
    }

    void pause() {
        JCParam.RenderDeal param = new JCParam.RenderDeal();
        // Stopping needs only the view, not the source.
        param.type = JCParam.RenderDeal.STOP;
        param.view = mView;
        ZmfEngine.getInstance().dealRender(param);
    }

    void switchCamera(String newCameraId) {
        JCParam.RenderDeal param = new JCParam.RenderDeal();
        param.type = JCParam.RenderDeal.REPLACE;
        param.view = mView;
        param.oldVideoSource = mVideoSource;
        param.videoSource = newCameraId;
        ZmfEngine.getInstance().dealRender(param);
        // Updated only after the REPLACE is sent, so oldVideoSource carries the camera being
        // replaced.
        mVideoSource = newCameraId;
    }
}
