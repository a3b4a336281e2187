/*
 * Base for queued jobs. Each instance takes the next id, starting from 1, through a shared atomic
 * counter.
 */
package com.ralsato.ghostlens.media2;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task {
    private static AtomicInteger seed = new AtomicInteger(1);
    int id = seed.getAndIncrement();

    public abstract int execute(WorkerThread thread);
}
