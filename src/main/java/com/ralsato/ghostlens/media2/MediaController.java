/*
 * Single shared coordinator for preview and export. It owns one audio worker and one video worker,
 * each driving a decoder, and routes decoded audio either to the player or, during export, to an
 * AAC encoder. export resets both workers, builds a two-track Muxer with audio and video encoders,
 * and hands the video encoder's input surface to the listener. It then decodes video frames on the
 * caller's thread until the source ends or the listener cancels. Each exit path tears down audio,
 * the encoders and the muxer in a fixed order and rewinds both workers to 0.
 */
package com.ralsato.ghostlens.media2;

import android.view.Surface;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

public final class MediaController {
    /**
     * Created lazily by getInstance and reused after that.
     */
    private static MediaController instance = null;
    public AudioWorker audioThread = null;
    public AudioDecoder audioDecoder;
    private AudioExtractor audioPlayer = null;
    public VideoDecoder videoSource;
    public AudioWorker videoThread = null;
    public int state = 0;

    /**
     * When executed on a worker, removes the track with the given path from the given pool; the
     * pool then recalculates its durations and offsets.
     */
    public static final class DeleteChannelTask extends Task {
        private MediaPool channel;
        private String channelName;

        public DeleteChannelTask(MediaPool channel, String channelName) {
            this.channel = channel;
            this.channelName = channelName;
        }

        @Override
        public final int execute(WorkerThread thread) {
            this.channel.removeTrack(this.channelName);
            return 0;
        }
    }

    /**
     * Posted to the audio worker by setBackgroundAudio, so the track swap happens in that worker's
     * task order.
     */
    private final class SetBackgroundAudioTask extends Task {
        private BackgroundAudio audio;

        SetBackgroundAudioTask(BackgroundAudio audio) {
            this.audio = audio;
        }

        @Override
        public final int execute(WorkerThread thread) {
            AudioDecoder decoder = MediaController.this.audioDecoder;
            // The previous track is always released first, so passing null just clears it.
            if (decoder.track != null) {
                decoder.track.release();
            }
            if (audio == null) {
                decoder.track = null;
            } else {
                decoder.track = decoder.createTrack(audio);
                if (decoder.track == null) {
                    MessageHelper.sendData(2, null);
                } else {
                    // The new track starts at the leading track's current start time, or at 0 when
                    // there is none. Message 1 then carries its duration, and message 2 is sent
                    // when creation failed.
                    if (decoder.leadingTrack == null) {
                        decoder.track.rewindTo(0);
                    } else {
                        decoder.track.rewindTo(decoder.leadingTrack.getStartTimeUs());
                    }
                    MessageHelper.sendData(1, decoder.track.durationUs);
                }
            }
            return 0;
        }
    }

    /**
     * Callbacks for export. onSurface receives the encoder's input surface before decoding starts.
     * onFrame runs after each frame with its time and the total length. isCancelled is polled once
     * per frame and again during cleanup. release is called once at the end on every path.
     */
    public interface ExportListener {
        boolean isCancelled();

        void onFrame(long timestampUs, long durationUs);

        void onSurface(Surface surface);

        void release();
    }

    /**
     * Sets the audio player as the decoder's listener and gives each decoder its own worker
     * thread.
     */
    private MediaController() {
        this.audioPlayer = new AudioExtractor();
        this.audioDecoder = new AudioDecoder();
        this.audioDecoder.listener = this.audioPlayer;
        this.audioThread = new AudioWorker("AuidoDecoderThread", this.audioDecoder);
        this.videoSource = new VideoDecoder();
        this.videoThread = new AudioWorker("VideoDecoderThread", this.videoSource);
    }

    public static MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /**
     * Only the video worker reports to the listener; the audio worker seeks with no listener.
     */
    public final void seek(long startTimeUs, FrameListener listener) {
        Logger.debug("MediaController", "seek");
        this.audioThread.seek(startTimeUs, null);
        this.videoThread.seek(startTimeUs, listener);
    }

    public final void setBackgroundAudio(BackgroundAudio bkgnd) {
        Logger.debug("MediaController", "setBkgndAudio " + (bkgnd == null ? "null" : bkgnd.toString()));
        this.audioThread.post(new SetBackgroundAudioTask(bkgnd));
    }

    public final void setVolume(String path, int volume) {
        this.audioDecoder.setVolume(path, volume);
    }

    /**
     * Blocks the calling thread for the whole export. The length comes from the video source's
     * duration before encoding, and it goes both to the audio worker and to each onFrame call.
     */
    public final void export(String fileName, int width, int height, ExportListener listener) {
        Logger.debug("MediaController", "export");
        // Stops both workers and rewinds them to 0, so the export starts from the beginning.
        reset();
        File outputFile = null;
        Muxer muxer = null;
        AacEncoder audioEncoder = null;
        VideoEncoder videoEncoder = null;
        long length = this.videoSource.getDuration();
        try {
            outputFile = new File(fileName);
            muxer = new Muxer(outputFile.getAbsolutePath());
            audioEncoder = new AacEncoder(muxer);
            // Encoder creation is retried once after 1.5 s; a second failure goes to the outer
            // Exception handler.
            try {
                videoEncoder = new VideoEncoder(muxer, width, height);
            } catch (Exception error) {
                Logger.error("MediaController", "Create videoEncoder failed at first time! " + fileName);
                Thread.sleep(1500);
                videoEncoder = new VideoEncoder(muxer, width, height);
            }
            // The audio consumer is switched before the audio worker starts, so exported audio
            // goes to the encoder rather than to the player.
            this.audioThread.setConsumer(audioEncoder);
            muxer.start();
            listener.onSurface(videoEncoder.surface);
            this.audioThread.start(true, length);
            // Each pass decodes one frame, drains the encoder, and reports progress. End of stream
            // is signalled to the encoder once the source has ended. A cancel breaks out to the
            // normal cleanup below, which then deletes the partial file.
            while (!this.videoSource.isEnded()) {
                if (listener.isCancelled()) {
                    break;
                }
                this.videoSource.decodeFrame(true);
                long timestamp = this.videoSource.renderTime;
                videoEncoder.drainEncoder(this.videoSource.isEnded());
                listener.onFrame(timestamp, length);
            }
        } catch (Exception e) {
            Logger.error("MediaController", "Export failed! " + fileName);
            FirebaseCrash.report(e);
            // On cancel, audio stops and the partial file is deleted. Otherwise the failure is
            // shown and the broken file deleted, so the caller's scan finds nothing to share, and
            // audio gets up to 1000 × 10 ms, about 10 s, to drain.
            if (listener.isCancelled()) {
                this.audioThread.stop();
                if (outputFile != null) {
                    try {
                        outputFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                MessageHelper.showError(R.string.msg_err_export);
                if (outputFile != null)
                    outputFile.delete();
                int timeout = 1000;
                while (this.audioThread.isBusy() && timeout >= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                    timeout--;
                }
            }
            // Order: finish audio, shut down the encoder, close the muxer, then close the encoder,
            // close the audio writer and release the listener.
            this.audioThread.finish();
            this.audioThread.setConsumer(null);
            if (videoEncoder != null) {
                videoEncoder.signalEndOfStream();
            }
            if (muxer != null) {
                try {
                    muxer.awaitIdle();
                    muxer.finish();
                    muxer.releaseMuxer();
                } catch (Exception ignored) {
                }
            }
            if (videoEncoder != null) {
                try {
                    videoEncoder.close();
                } catch (Exception ignored) {
                }
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.close();
                } catch (Exception ignored) {
                }
            }
            try {
                listener.release();
            } catch (Exception ignored) {
            }
            // Restores the audio player and rewinds both threads so preview resumes from 0.
            this.audioThread.setConsumer(this.audioPlayer);
            this.audioThread.seek(0, null);
            this.videoThread.seek(0, null);
            // Returning here keeps the shared cleanup after the try from running a second time.
            return;
        } catch (Throwable th) {
            if (listener.isCancelled()) {
                this.audioThread.stop();
                if (outputFile != null) {
                    try {
                        outputFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                int timeout = 1000;
                while (this.audioThread.isBusy() && timeout >= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                    timeout--;
                }
            }
            this.audioThread.finish();
            this.audioThread.setConsumer(null);
            if (videoEncoder != null) {
                videoEncoder.signalEndOfStream();
            }
            if (muxer != null) {
                try {
                    muxer.awaitIdle();
                    muxer.finish();
                    muxer.releaseMuxer();
                } catch (Exception ignored) {
                }
            }
            if (videoEncoder != null) {
                try {
                    videoEncoder.close();
                } catch (Exception ignored) {
                }
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.close();
                } catch (Exception ignored) {
                }
            }
            try {
                listener.release();
            } catch (Exception ignored) {
            }
            this.audioThread.setConsumer(this.audioPlayer);
            this.audioThread.seek(0, null);
            this.videoThread.seek(0, null);
            throw th;
        }
        // Normal completion, including a cancel that broke the loop. A cancelled export stops
        // audio and deletes the file; otherwise audio gets up to about 10 s to drain before the
        // same teardown as the Exception path.
        if (listener.isCancelled()) {
            this.audioThread.stop();
            if (outputFile != null) {
                try {
                    outputFile.delete();
                } catch (Exception ignored) {
                }
            }
        } else {
            int timeout = 1000;
            while (this.audioThread.isBusy() && timeout >= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                timeout--;
            }
        }
        this.audioThread.finish();
        this.audioThread.setConsumer(null);
        if (videoEncoder != null) {
            videoEncoder.signalEndOfStream();
        }
        if (muxer != null) {
            try {
                muxer.awaitIdle();
                muxer.finish();
                muxer.releaseMuxer();
            } catch (Exception ignored) {
            }
        }
        if (videoEncoder != null) {
            try {
                videoEncoder.close();
            } catch (Exception ignored) {
            }
        }
        if (audioEncoder != null) {
            try {
                audioEncoder.close();
            } catch (Exception ignored) {
            }
        }
        try {
            listener.release();
        } catch (Exception ignored) {
        }
        this.audioThread.setConsumer(this.audioPlayer);
        this.audioThread.seek(0, null);
        this.videoThread.seek(0, null);
    }

    public final void setMute(String path, boolean mute) {
        this.audioDecoder.setMute(path, mute);
    }

    public final boolean isMute(String path) {
        return this.audioDecoder.isMute(path);
    }

    /**
     * Stops both workers and rewinds them to 0, then asks the video worker to render one frame at
     * that position.
     */
    public final void reset() {
        this.audioThread.stop();
        this.audioThread.seek(0, null);
        this.videoThread.stop();
        this.videoThread.seek(0, null);
        this.videoThread.renderNext();
    }

    public final void playNextFrame() {
        Logger.debug("MediaController", "playNextFrame");
        this.videoThread.renderNext();
    }

    /**
     * Stops video first and then audio; neither worker is rewound.
     */
    public final void pause() {
        Logger.debug("MediaController", "pause");
        this.videoThread.stop();
        this.audioThread.stop();
    }
}
