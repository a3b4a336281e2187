/*
 * A video layer that a decoder fills through a SurfaceTexture on an external OES texture. The
 * constructor only stores arguments; the first init creates the SurfaceTexture, registers a video
 * channel and an audio track with the shared MediaController decoders, takes size, rotation and
 * start timestamp from the channel, then sets the mode and prepares. onFrameAvailable, called off
 * the GL thread, flags a new frame under lock, and draw consumes the flag and latches the frame.
 * release posts channel removal to the decoder threads.
 */
package com.ralsato.ghostlens.render.content;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.view.Surface;

import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.media2.AudioDecoder;
import com.ralsato.ghostlens.media2.BackgroundAudio;
import com.ralsato.ghostlens.media2.FrameInfo;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.media2.VideoDecoder;
import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Plays videos as surface textures.
 */
public final class VideoClip extends TextureClip
        implements SurfaceTexture.OnFrameAvailableListener {

    private final String tag = "VideoContent";
    /**
     * Guards frameReady and awaitingFrame between the frame callback and draw.
     */
    private final Object lock = new Object();
    private SurfaceTexture surfaceTexture;
    private BackgroundAudio source;
    private boolean awaitingFrame = false;
    private int orientation;
    private int videoWidth, videoHeight;
    private long timestamp;

    /**
     * A boxed Boolean; every read in this class unboxes it.
     */
    public Boolean frameReady = false;

    /**
     * Nothing is decoded yet. init() creates the surface texture and registers the decoder
     * channels.
     */
    public VideoClip(int layerIndex, int programId, BackgroundAudio source, int orientation) {
        super(layerIndex, programId);
        this.orientation = orientation;
        this.source = source;

        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    @Override
    public final int getContentType() {
        return 2;
    }

    @Override
    public final void draw(float[] transform) {
        boolean newFrame = false;
        // Unlocked check so draws with nothing pending skip the lock; a frame flagged right after
        // is taken on the next draw.
        if (this.frameReady || this.awaitingFrame) {
            synchronized (this.lock) {
                // Waits in 500 ms slices and re-checks after each wakeup or timeout; interrupts
                // are swallowed, so the loop ends only when a frame arrives or awaitingFrame is
                // cleared.
                while (this.awaitingFrame && !this.frameReady) {
                    try {
                        this.lock.wait(500);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
                if (this.frameReady) {
                    newFrame = true;
                    this.awaitingFrame = false;
                    this.frameReady = false;
                }
            }
        }

        if (newFrame) {
            // Done outside the lock, once per consumed frame; SurfaceTexture requires this on the
            // thread that owns the GL context.
            this.surfaceTexture.updateTexImage();
        }
        super.draw(transform);
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final void init() {
        // The resize in super.init runs on every call.
        super.init();
        // The surface texture and decoder channels are set up only on the first init.
        if (this.surfaceTexture != null) {
            return;
        }

        this.surfaceTexture = new SurfaceTexture(this.getTextureId());
        this.surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(this.surfaceTexture);
        MediaController strm = MediaController.getInstance();
        BackgroundAudio source = this.source;
        VideoDecoder videoDecoder = strm.videoSource;

        FrameInfo vsi;
        if (source == null) {
            vsi = null;
        } else if (videoDecoder.tracks.size() + 1 >= 7) {
            FirebaseCrash.report(new RuntimeException(
                    "Already have maximum tracks when adding " + source.getPath()));
            vsi = null;
        } else {
            VideoDecoder.Channel channel = videoDecoder.createChannel(source, surface);
            if (channel == null) {
                vsi = null;
            } else {
                videoDecoder.addChannel(channel);
                // FrameInfo fields carry other values here: offset holds the width, size the
                // height, flags the rotation.
                vsi = new FrameInfo();
                vsi.timestampUs = channel.timestampUs;
                vsi.offset = channel.width;
                vsi.size = channel.height;
                vsi.flags = channel.rotation;
            }
        }

        if (vsi != null) {
            AudioDecoder audioDecoder = strm.audioDecoder;
            int aci;
            // The audio limit is 7 tracks, checked without the +1; a missing audio track is only
            // logged and the video still loads.
            if (audioDecoder.tracks.size() >= 7) {
                aci = -1;
            } else {
                AudioDecoder.PcmTrack audioChannel = audioDecoder.createTrack(source);
                if (audioChannel == null) {
                    aci = -1;
                } else {
                    audioDecoder.addChannel(audioChannel);
                    aci = audioDecoder.tracks.size();
                }
            }
            if (aci < 0) {
                Logger.warn("MediaController",
                        "Failed to load audio track from " + source.getPath());
            }

            // The mode comes from the video rotation and the screen orientation; it sets flipped
            // before prepare reads getWidth and getHeight.
            this.setMode(FrameFilterUtil.modeFor(vsi.flags, orientation));

            this.videoWidth = vsi.offset;
            this.videoHeight = vsi.size;
            this.timestamp = vsi.timestampUs;
            this.prepare();
        } else {
            // -1 marks a layer that has no video channel.
            this.layerIndex = -1;
        }
    }

    @Override
    public final void release() {
        // Cleared so a draw does not wait for a frame that will not come.
        this.awaitingFrame = false;
        MediaController strm = MediaController.getInstance();
        // The channels are deleted by path on their own decoder threads; without a source init
        // made none.
        if (source != null) {
            String path = source.getPath();
            // Removal runs on each decoder's own thread, matched by the source path.
            strm.videoThread.post(new MediaController.DeleteChannelTask(strm.videoSource, path));
            strm.audioThread.post(new MediaController.DeleteChannelTask(strm.audioDecoder, path));
        }
        // Released before super.release frees the texture it is bound to.
        this.surfaceTexture.release();

        super.release();
    }

    @Override
    public final int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public final int getWidth() {
        // Both sides are 0 until init gets a video channel.
        return this.flipped ? this.videoHeight : this.videoWidth;
    }

    @Override
    public final int getHeight() {
        return this.flipped ? this.videoWidth : this.videoHeight;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // notifyAll wakes a draw waiting on the lock.
        synchronized (this.lock) {
            this.frameReady = true;
            this.lock.notifyAll();
        }
    }
}
