/*
 * Keeps encoder settings in static fields: video and audio MIME types and three-entry bitrate
 * tables indexed by one shared level. applyProfile picks the video MIME from a CamcorderProfile
 * and may rescale the video table from codec capabilities or from the profile's bitrate, while
 * setBitrateLevel picks the row. Encoders read the getters when they build their format, so both
 * setters must run before an encoder is created to affect it.
 */
package com.ralsato.ghostlens.media2;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;

public final class CodecConfig {
    private static String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Ordered highest first, so level 0 is the largest rate; every replacement made in
     * applyProfile also has three entries.
     */
    private static int[] videoBitrates = new int[]{2000000, 1000000, 800000};
    private static String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static int[] audioBitrates = new int[]{192000, 128000, 96000};
    private static int bitrateLevel = 0;

    static String getVideoMime() {
        return videoMime;
    }

    /**
     * Out-of-range levels reset to 0 rather than being clamped: with three entries, both 3 and -1
     * give 0.
     */
    public static void setBitrateLevel(int level) {
        if (level < 0 || videoBitrates.length <= level) {
            bitrateLevel = 0;
        } else {
            bitrateLevel = level;
        }
    }

    public static void applyProfile(CamcorderProfile profile) {
        // DEFAULT maps like H263; any other encoder keeps the current MIME, which starts as AVC.
        switch (profile.videoCodec) {
            case MediaRecorder.VideoEncoder.DEFAULT:
            case MediaRecorder.VideoEncoder.H263:
                videoMime = MediaFormat.MIMETYPE_VIDEO_H263;
                break;
            case MediaRecorder.VideoEncoder.MPEG_4_SP:
                videoMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                break;
            default:
                break;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            String mime = videoMime;
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo.CodecCapabilities caps = null;
            // capabilities of the first codec that supports the current video type
            search:
            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        caps = info.getCapabilitiesForType(mime);
                        break search;
                    }
                }
            }
            if (caps != null) {
                MediaCodecInfo.VideoCapabilities vcaps = caps.getVideoCapabilities();
                if (vcaps != null) {
                    Range<Integer> bitrateRange = vcaps.getBitrateRange();
                    // A range holding 4 Mbps lifts the table to {4M, 2M, 1M}; a range holding 2
                    // Mbps but not 4 Mbps keeps the table as it is; otherwise the table scales
                    // from the upper bound, e.g. 1,500,000 gives {1500000, 750000, 600000}.
                    if (bitrateRange.contains(4000000)) {
                        videoBitrates = new int[]{4000000, 2000000, 1000000};
                    } else if (!bitrateRange.contains(2000000)) {
                        int maxBitrate = bitrateRange.getUpper().intValue();
                        videoBitrates = new int[]{maxBitrate, maxBitrate / 2, maxBitrate * 2 / 5};
                    }
                }
            }
        } else if (profile.videoBitRate < 2000000) {
            // e.g. a profile rate of 1,200,000 gives {1200000, 600000, 480000}; a rate of 2 Mbps
            // or more keeps the table.
            videoBitrates = new int[]{profile.videoBitRate, profile.videoBitRate / 2, profile.videoBitRate * 2 / 5};
        }
    }

    static int getVideoBitrate() {
        return videoBitrates[bitrateLevel];
    }

    static String getAudioMime() {
        return audioMime;
    }

    static int getAudioBitrate() {
        return audioBitrates[bitrateLevel];
    }
}
