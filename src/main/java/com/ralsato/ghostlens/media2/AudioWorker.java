/*
 * Runs playback control for one MediaChannel on its own WorkerThread. Public calls post jobs, and
 * those jobs change the state and install a Controller that ControllerJob runs against the
 * channel. State 3 marks active playback, as isBusy shows, and setState drops the current
 * controller on any other state. A controller's tick returns -2 while it keeps going and 0 once it
 * has set a new state. A seek first injects a StateJob, then posts a SeekJob that rewinds only
 * when the worker's stateToken is below its id.
 */
package com.ralsato.ghostlens.media2;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

// for PlayBack
public final class AudioWorker {
    public String tag;
    public WorkerThread jobQueue;
    MediaChannel decoder;
    Controller currentControl = null;
    int state = 1;
    boolean autoStop = false;

    public AudioWorker(String tag, MediaChannel channel) {
        this.tag = tag;
        decoder = channel;
        jobQueue = new WorkerThread(tag);
        jobQueue.start();
    }

    public final void finish() {
        jobQueue.awaitIdle();
        post(new Task() {
            @Override
            public final int execute(WorkerThread workerThread) {
                decoder.signalEndOfStream();
                return 0;
            }
        });
    }

    protected final void setState(int state) {
        Logger.debug(tag, "StateChanged: " + state);
        this.state = state;
        // Leaving state 3 clears the controller, so the next ControllerJob does nothing and
        // returns 0.
        if (3 != state)
            currentControl = null;
        decoder.onStateChanged(state);
    }

    public final void seek(long timeUs, FrameListener client) {
        jobQueue.injectJob(new WorkerThread.StateJob());
        jobQueue.postJob(new SeekJob(tag, timeUs, decoder, client));
    }

    public final void setConsumer(FrameConsumer audioSink) {
        post(new Task() {
            @Override
            public final int execute(WorkerThread workerThread) {
                decoder.setSampleWriter(audioSink);
                return 0;
            }
        });
    }

    public final void post(Task task) {
        jobQueue.postJob(task);
    }

    public final void start(boolean isLooping, long durationUs) {
        jobQueue.postJob(new SetStateJob(tag, 3, new PlayController(isLooping, durationUs)));
    }

    public final void renderNext() {
        // State 0 keeps the current state, while StopController drains until one block is rendered
        // or the stream ends and then sets state 2.
        jobQueue.postJob(new SetStateJob(tag, 0, new StopController()));
    }

    public final void stop() {
        // A null controller replaces the current one, so no further draining is run.
        jobQueue.postJob(new SetStateJob(tag, 2, null));
    }

    public final boolean isBusy() {
        return 3 == state;
    }

    public abstract class Controller {
        private boolean repeat;
        private FrameListener listener;

        Controller(boolean repeat, FrameListener listener) {
            this.repeat = repeat;
            this.listener = listener;
        }

        /**
         * When shouldStop returns true the controller stops instead: it reports position 0 and sets
         * state 2.
         */
        final int run(WorkerThread worker) {
            // If drain throws, the error is logged with the channel format, the state and the
            // queued jobs, and tick still runs with result false.
            boolean result = false;
            int ret = 0;
            if (shouldStop()) {
                notifyPosition(0);
                setState(2);
            } else {
                try {
                    result = decoder.drain(repeat);
                } catch (Exception e) {
                    Logger.error(tag, decoder.getFormat() + ", State: " + state + ", Jobs: " + worker.describeJobs() + ", Ctrl: " + (null == currentControl ? "null" : currentControl.toString()));
                    FirebaseCrash.report(e);
                }
                ret = tick(result);
            }

            return ret;
        }

        final void notifyPosition(long position) {
            if (null != listener)
                listener.onProgress(decoder.getStartTimeUs(), position);
        }

        abstract int tick(boolean rendered);

        abstract boolean shouldStop();
    }

    public final class EndController extends Controller {
        public EndController(FrameListener client) {
            super(false, client);
        }

        @Override
        final int tick(boolean rendered) {
            // At the end the channel is rewound to 0. With autoStop set, tick returns -2 instead
            // of setting state 1.
            if (decoder.isEnded()) {
                decoder.rewindTo(0);
                // The end time is passed negated when the stream has ended and positive while it
                // is still running; all three controllers follow this pattern.
                notifyPosition(-decoder.getEndTimeUs());
                if (!autoStop) {
                    setState(1);
                    return 0;
                }
            } else if (rendered)
                notifyPosition(decoder.getEndTimeUs());

            return -2;
        }

        @Override
        final boolean shouldStop() {
            return state != 3;
        }
    }

    private final class PlayController extends Controller {
        private long targetUs;

        /**
         * autoMode becomes the repeat flag, which run passes to decoder.drain on every call.
         */
        PlayController(boolean autoMode, long durationUs) {
            super(autoMode, null);
            this.targetUs = durationUs;
        }

        @Override
        final int tick(boolean rendered) {
            // Finishes when a rendered block brings the start time to targetUs or when the channel
            // reports its end. For example, with targetUs 5000000, a block rendered at start time
            // 5000000 ends playback with state 1.
            if ((rendered && decoder.getStartTimeUs() >= targetUs) || decoder.isEnded()) {
                if (decoder.isEnded()) {
                    notifyPosition(-decoder.getEndTimeUs());
                } else
                    notifyPosition(decoder.getEndTimeUs());

                setState(1);
                return 0;
            }

            return -2;
        }

        @Override
        final boolean shouldStop() {
            // Also stops before draining once the start time has reached targetUs, so no block
            // past the target is drained.
            return 3 != state || decoder.getStartTimeUs() >= targetUs;
        }
    }

    private final class StopController extends Controller {
        StopController() {
            super(true, null);
        }

        @Override
        final int tick(boolean rendered) {
            // shouldStop is always false, so this drains until something is rendered or the stream
            // ends, then sets state 2.
            if (!rendered && !decoder.isEnded()) {
                return -2;
            } else {
                if (decoder.isEnded()) {
                    notifyPosition(-decoder.getEndTimeUs());
                    decoder.rewindTo(0);
                } else
                    notifyPosition(decoder.getEndTimeUs());

                setState(2);
            }
            return 0;
        }

        @Override
        final boolean shouldStop() {
            return false;
        }
    }

    private final class ControllerJob extends Task {
        @Override
        public final int execute(WorkerThread worker) {
            return (null == currentControl) ? 0 : currentControl.run(worker);
        }
    }

    public final class SetStateJob extends Task {
        private int state;
        private Controller controller;

        public SetStateJob(String tag, int state, Controller controller) {
            this.state = state;
            this.controller = controller;
            Logger.debug(tag, "SetMediaState " + state);
        }

        @Override
        public final int execute(WorkerThread worker) {
            // A ControllerJob is posted only when no controller is installed, so a second one is
            // not added while a controller is in place.
            if (null != controller && null == currentControl)
                worker.postJob(new ControllerJob());

            // 0 keeps the current state
            if (0 != state)
                setState(state);

            // The controller is assigned after setState because setState clears currentControl for
            // any state other than 3 and would otherwise drop the new controller.
            currentControl = controller;
            return 0;
        }
    }

    private static final class SeekJob extends Task {
        private long timeUs;
        private MediaChannel decoder;
        FrameListener listener;

        SeekJob(String tag, long timeUs, MediaChannel decoder, FrameListener client) {
            this.timeUs = timeUs;
            this.decoder = decoder;
            this.listener = client;
            Logger.debug(tag, "SeekJob");
        }

        @Override
        public final int execute(WorkerThread worker) {
            // Jobs whose id is not below the worker's stateToken are skipped without rewinding or
            // reporting progress.
            if (worker.stateToken < id) {
                decoder.rewindTo(timeUs);
                if (null != listener)
                    listener.onProgress(0, 0);
            }
            return 0;
        }
    }
}
