/*
 * Surface-input video encoder for export. Its format comes from CodecConfig's current MIME and
 * bitrate level at construction. Frames arrive through surface rather than byte buffers, so
 * queueInput always throws.
 */
package com.ralsato.ghostlens.media2;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

final class VideoEncoder extends EncoderThread {
    /**
     * Initialized after the superclass constructor and before codec.start() below, the order
     * MediaCodec requires for createInputSurface.
     */
    Surface surface = this.codec.createInputSurface();

    VideoEncoder(MediaSink muxer, int videoWidth, int videoHeight) throws IOException {
        super("VideoEncoder", muxer, createFormat(videoWidth, videoHeight), CodecConfig.getVideoMime());
        this.codec.start();
    }

    @Override
    public final int queueInput(byte[] raw, int offset, int length, long timeStampUs, int flags) {
        throw new RuntimeException("Not support function!");
    }

    /**
     * Fixed at 30 fps with a key frame every second, AVC Baseline level 1.3; e.g. level 0 with the
     * default table gives 2,000,000 bps.
     */
    private static MediaFormat createFormat(int videoWidth, int videoHeight) {
        int bitRate = CodecConfig.getVideoBitrate();
        MediaFormat format = MediaFormat.createVideoFormat(CodecConfig.getVideoMime(), videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel13);
        return format;
    }
}
