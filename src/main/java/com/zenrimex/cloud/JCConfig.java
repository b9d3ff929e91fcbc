package com.zenrimex.cloud;

/**
 * SDK配置模块，可以动态调整代码控制部分（非信令控制）的参数配置，目前只支持call。
 * 通过JCConfig.create()可以创建一个config实例
 * <p>
 * 本类中，getXXX都是获取设置的信息，setXXX都是用来设置
 */
public abstract class JCConfig {
    static final String TAG = JCConfig.class.getSimpleName();

    private static JCConfig sConfig;
    public Call call;

    /**
     * 创建配置实例
     */
    public static JCConfig create() {
        if (sConfig != null) return sConfig;
        sConfig = new JCConfigImpl();
        return sConfig;
    }

    /**
     * 销毁配置实例
     */
    public static void destory() {
        // Only drops the cached reference; holders of the old instance can keep using it.
        sConfig = null;
    }

    /**
     * 音视频通讯接口
     */
    public interface Call {
        /**
         * 设置视频带宽 true 为不限制码率带宽，false为限制500kbps的码率带宽
         *
         * @param value 是否不限制码率带宽
         * @return 成功/失败
         */
        boolean setVideoArs(boolean value);

        /**
         * 获取视频带宽设置
         *
         * @return 不限制码率带宽/限制500kbps的码率带宽
         */
        boolean getVideoArs();

        /**
         * 设置视频平滑模式 true 为流畅优先，false为清晰度优先
         *
         * @param value 是否是视频流畅优先
         * @return 成功/失败
         */
        boolean setVideoSmoothMode(boolean value);

        /**
         * 获取视频平滑模式设置
         *
         * @return 流畅优先/清晰度优先
         */
        boolean getVideoSmoothMode();

        /**
         * 获取当前启用的音频编解码器，返回的array按照优先级由高到低排列
         *
         * @return String[]
         */
        String[] getEnableAudioCodec();

        /**
         * 获取设备支持的音频编解码器
         *
         * @return String[]
         */
        String[] getSupportAudioCodec();

        /**
         * 启用或禁用音频编解码器参与音视频会议的编解码。禁用后该编解码器不会参与编解码
         *
         * @param codec    音频编解码器
         * @param isEnable true为启用，false为禁用
         * @return 是否成功
         */
        boolean setAudioCodecEnable(String codec, boolean isEnable);

        /**
         * 设置启用的音频编解码器的优先级，优先级由高到低，0为最高
         *
         * @param codec    音频编解码器
         * @param priority 优先级
         * @return 是否成功
         */
        boolean setAudioCodecByPriority(String codec, short priority);

        /**
         * 获取当前启用的视频编解码器，返回的array按照优先级由高到低排列
         *
         * @return String[]
         */
        String[] getEnableVideoCodec();

        /**
         * 获取设备支持的视频编解码器
         *
         * @return String[]
         */
        String[] getSupportVideoCodec();

        /**
         * 启用或禁用视频编解码器参与音视频会议的编解码。禁用后该编解码器不会参与编解码
         *
         * @param codec    视频编解码器
         * @param isEnable true为启用，false为禁用
         * @return 是否成功
         */
        boolean setVideoCodecEnable(String codec, boolean isEnable);

        /**
         * 设置启用的视频编解码器的优先级，优先级由高到低，0为最高
         *
         * @param codec    视频编解码器
         * @param priority 优先级
         * @return 是否成功
         */
        boolean setVideoCodecByPriority(String codec, short priority);

        /**
         * 是否发送alert响应
         *
         * @param sendAlert 是否发送alert响应
         */
        void setSendAlert(boolean sendAlert);
    }
}
