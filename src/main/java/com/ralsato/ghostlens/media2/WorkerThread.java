/*
 * Runs queued Task objects one at a time on its own thread, in posting order, except that
 * injectJob puts a job at the front. A job's return value steers the loop: -1 stops the thread, -2
 * sends the job to the back of the queue, and any other value moves on. The queue list doubles as
 * lock and condition: posters notify it when they add to an empty queue, the only time the worker
 * waits. requestStop, postAndAwait and awaitIdle block the caller until a marker job has run.
 */
package com.ralsato.ghostlens.media2;

import com.ralsato.ghostlens.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

public class WorkerThread extends Thread {
    /**
     * Numbers instances, so the first one's threadName ends in _0, e.g. ImageLoaderThread_0;
     * getName keeps the plain name.
     */
    private static int threadCount = 0;
    protected final String threadName;
    private final LinkedList<Task> jobQueue;

    /**
     * Set by start and cleared by run on the stop status; while it is false, postJob and injectJob
     * refuse jobs.
     */
    volatile boolean running;
    /**
     * Largest id of any StateJob that has run. Ids only grow, so a higher token means a later
     * StateJob.
     */
    int stateToken = 0;

    public WorkerThread(String name) {
        super(name);
        threadName = name + '_' + threadCount++;
        this.jobQueue = new LinkedList();
        running = false;
    }

    /**
     * Other DrainJobs don't count, so two awaitIdle callers don't keep requeueing behind each other.
     */
    private boolean isQueueEmpty() {
        synchronized (this.jobQueue) {
            for (Task job : this.jobQueue)
                if (!(job instanceof DrainJob))
                    return false;
            return true;
        }
    }

    /**
     * Joins each job's toString with a trailing comma and space, so two jobs a and b give "a, b,
     * ".
     */
    final String describeJobs() {
        String jobs = "";
        // Read with the queue locked, as the worker and posters change it.
        synchronized (this.jobQueue) {
            Iterator i = this.jobQueue.iterator();
            while (i.hasNext()) {
                jobs = jobs + ((Task) i.next()).toString() + ", ";
            }
        }
        return jobs;
    }

    /**
     * Returns false without waiting if the thread is not running. Otherwise it blocks until the
     * worker runs the WaitJob, which returns token as its status, so -1 stops the loop.
     */
    final boolean postAndAwait(int token) {
        WaitJob waitJob = new WaitJob(token);
        boolean posted = postJob(waitJob);
        if (posted) {
            waitJob.await();
        }
        return posted;
    }

    /**
     * Unlike postJob, puts the job at the head so it runs next, ahead of everything already
     * waiting.
     */
    final boolean injectJob(Task job) {
        boolean queueIsEmpty;
        synchronized (this.jobQueue) {
            if (!this.running) {
                Logger.error(this.threadName, "inject job " + job.toString() + " in stop state");
                return false;
            }
            queueIsEmpty = this.jobQueue.isEmpty();
            this.jobQueue.addFirst(job);
            if (queueIsEmpty) {
                this.jobQueue.notifyAll();
            }
        }
        return true;
    }

    /**
     * The stop marker joins the back of the queue, so jobs already queued run first; the call
     * returns once the marker has run.
     */
    public void requestStop() {
        if (this.running) {
            postAndAwait(-1);
        }
    }

    public final boolean postJob(Task job) {
        boolean queueIsEmpty;
        synchronized (this.jobQueue) {
            // Checked with the queue locked, so no job joins it once run() has taken the stop.
            if (!this.running) {
                Logger.error(this.threadName, "Post job " + job.toString() + " in stop state");
                return false;
            }
            queueIsEmpty = this.jobQueue.isEmpty();
            this.jobQueue.addLast(job);
            if (queueIsEmpty) {
                this.jobQueue.notifyAll();
            }
        }
        return true;
    }

    public final void awaitIdle() {
        // DrainJob requeues itself until it runs with no other job queued (DrainJobs aside), so
        // this returns once all earlier and later-posted jobs are done.
        DrainJob dj = new DrainJob();
        boolean posted = postJob(dj);
        if (posted) {
            dj.await();
        }
    }

    public void run() {
        while (true) {
            Task job;
            synchronized (this.jobQueue) {
                // Interrupts are ignored; the loop just checks the queue again.
                if (this.jobQueue.isEmpty()) {
                    try {
                        this.jobQueue.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                } else {
                    job = this.jobQueue.removeFirst();
                }
            }

            int status = job.execute(this);
            if (-1 == status) {
                // From here on, posted jobs are refused and logged.
                synchronized (this.jobQueue) {
                    this.running = false;
                }
                Logger.info(this.getName(), "Got stop signal.");
                break;
            }
            // Requeue status: the job goes to the back, after anything posted in the meantime;
            // DrainJob relies on this.
            if (-2 == status) {
                synchronized (this.jobQueue) {
                    this.jobQueue.addLast(job);
                }
            }
        }
        Logger.info(this.getName(), "Exited.");
    }

    /**
     * running is set before the thread starts, so jobs can be posted at once. A second call does
     * nothing instead of starting the thread twice.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    private static final class WaitJob extends Task {
        private int status;
        private boolean executed;

        WaitJob(int status) {
            this.status = status;
            this.executed = false;
        }

        /**
         * Returns the token given at creation as its status. Notifying under its own lock wakes
         * the caller in await.
         */
        public final synchronized int execute(WorkerThread thread) {
            this.executed = true;
            notifyAll();
            return this.status;
        }

        /**
         * Interrupts are swallowed, so the caller stays blocked until the worker has run this job.
         */
        final synchronized void await() {
            while (!this.executed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static final class DrainJob extends Task {
        private boolean emptied;

        private DrainJob() {
            this.emptied = false;
        }

        /**
         * Returns -2 so the worker requeues it while other jobs wait, and 0 once none do, which
         * wakes await.
         */
        public final synchronized int execute(WorkerThread thread) {
            this.emptied = thread.isQueueEmpty();
            if (this.emptied) {
                notifyAll();
                return 0;
            }
            return -2;
        }

        final synchronized void await() {
            while (!this.emptied) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static final class StateJob extends Task {

        @Override
        public int execute(WorkerThread thread) {
            // Records the newest StateJob that has run, so every SeekJob posted before it is
            // skipped.
            if (thread.stateToken < id)
                thread.stateToken = id;
            return 0;
        }
    }
}
