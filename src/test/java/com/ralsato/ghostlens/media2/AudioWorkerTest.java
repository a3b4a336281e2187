/*
 * Exercises AudioWorker's job queue against a fake channel: stepping, playing to a target,
 * rewinding at the end, collapsing queued seeks, and releasing several threads waiting for idle.
 * Jobs run on the worker's own thread, so each test posts work and calls awaitIdle before reading
 * the fake's state.
 */
package com.ralsato.ghostlens.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioWorkerTest {

    /** A channel 100 us long that moves 10 us per drain and records where it is sought. */
    static final class Clip implements MediaChannel {
        /**
         * Moved 10 us by each drain and set by rewindTo; isEnded turns true at 100.
         */
        long position;
        final List<Long> seeks = new ArrayList<>();

        public void onStateChanged(int state) {}
        public void setSampleWriter(FrameConsumer consumer) {}
        public MediaFormat getFormat() { return null; }
        public long getStartTimeUs() { return position; }
        public long getEndTimeUs() { return 100; }
        public boolean drain(boolean delay) { position += 10; return true; }
        public boolean rewindTo(long timeUs) { seeks.add(timeUs); position = timeUs; return true; }
        public void seekTo(long timeUs) {}
        public boolean isEnded() { return position >= 100; }
        public void signalEndOfStream() {}
    }

    @Test
    public void playerStepsPlaysToTargetAndRewindsAtTheEnd() {
        Clip clip = new Clip();
        AudioWorker player = new AudioWorker("test", clip);
        // One render step is one drain, so the position goes from 0 to 10.
        player.renderNext();
        player.jobQueue.awaitIdle();
        assertEquals(10, clip.position);

        // From 10 to the target 50 takes four drains, after which the worker is idle.
        player.start(false, 50);
        player.jobQueue.awaitIdle();
        assertEquals(50, clip.position);
        assertFalse(player.isBusy());

        // as BaseComposeView.play: progress while playing, a negative total once ended
        List<Long> totals = new ArrayList<>();
        // Under state 3 with an EndController the clip goes from 50 to its end at 100 in five 10
        // us drains; the expected reports are the total 100 four times, then -100 once ended, and
        // the only rewind is to 0.
        player.jobQueue.postJob(player.new SetStateJob("test", 3, player.new EndController((now, total) -> totals.add(total))));
        player.jobQueue.awaitIdle();
        assertEquals(Arrays.asList(100L, 100L, 100L, 100L, -100L), totals);
        assertEquals(Arrays.asList(0L), clip.seeks);
        assertFalse(player.isBusy());
    }

    @Test
    public void onlyTheNewestPendingSeekRuns() throws Exception {
        Clip clip = new Clip();
        AudioWorker player = new AudioWorker("test", clip);
        CountDownLatch busy = new CountDownLatch(1);
        // The latch blocks the worker, so all three seeks are queued before any runs.
        player.post(waitingFor(busy));
        player.seek(10, null);
        player.seek(20, null);
        player.seek(30, null);
        busy.countDown();
        player.jobQueue.awaitIdle();
        // Only the newest target, 30, reaches rewindTo.
        assertEquals(Arrays.asList(30L), clip.seeks);
    }

    @Test
    public void twoCallersWaitingForIdleBothReturn() throws Exception {
        WorkerThread worker = new AudioWorker("test", new Clip()).jobQueue;
        CountDownLatch busy = new CountDownLatch(1);
        worker.postJob(waitingFor(busy));
        Thread[] callers = {new Thread(worker::awaitIdle), new Thread(worker::awaitIdle)};
        for (Thread caller : callers) {
            // Daemon threads, so a caller stuck in awaitIdle cannot keep the JVM alive.
            caller.setDaemon(true);
            caller.start();
            // waiting, so its drain job is queued
            for (int i = 0; i < 1000 && caller.getState() != Thread.State.WAITING; i++)
                Thread.sleep(10);
        }
        // Both callers wait while the worker is still blocked; opening the latch must let each
        // return within its 10 s join.
        busy.countDown();
        for (Thread caller : callers) {
            caller.join(10000);
            assertFalse(caller.isAlive());
        }
    }

    /** A job that keeps the worker busy until the latch opens. */
    private static Task waitingFor(CountDownLatch busy) {
        return new Task() {
            @Override
            public int execute(WorkerThread thread) {
                // An interrupt ends the wait early and is ignored; the job returns 0 either way.
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
                return 0;
            }
        };
    }
}
