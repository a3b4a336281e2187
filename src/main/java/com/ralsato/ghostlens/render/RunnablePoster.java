/*
 * Accepts runnables that the implementation runs at a later time.
 */
package com.ralsato.ghostlens.render;

interface RunnablePoster {
    void queueEvent(Runnable runnable);
}
