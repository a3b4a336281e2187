/*
 * Runs GL rendering on its own thread for a TextureView's surface. The view's listener callbacks
 * set or clear surfaceTexture under lock and notify, and run waits on the same lock until a
 * surface exists and the thread is not suspended. It then builds an EglHelper for that surface,
 * makes it current, calls onInit and enters renderLoop. renderLoop draws frames back to back until
 * the surface goes, suspension starts or exit is requested, after which run returns to waiting. On
 * exit, onRelease runs before renderTarget is released.
 */
package com.ralsato.ghostlens.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.TextureView;

import com.ralsato.ghostlens.gl.EglHelper;
import com.ralsato.ghostlens.gl.RenderTarget;
import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

/**
 * A surface texture renderer
 */
public final class RenderThread extends Thread implements TextureView.SurfaceTextureListener {
    /**
     * Returned from onSurfaceTextureDestroyed: true lets the TextureView release the
     * SurfaceTexture, while false leaves that to run after the render loop ends.
     */
    private static volatile boolean releaseOnDestroy = true;
    public final Object lock = new Object();
    /**
     * Read only under lock; a change takes effect at the next check in run or renderLoop.
     */
    public boolean exitRequested;
    public RenderCallback callback;
    public EglHelper renderer;
    public RenderTarget renderTarget;
    private boolean suspended;
    private SurfaceTexture surfaceTexture;

    public RenderThread(RenderCallback recordCollageActivity) {
        super("GLRenderThread");
        callback = recordCollageActivity;
        suspended = false;
    }

    private SurfaceTexture getActiveTexture() {
        return suspended ? null : surfaceTexture;
    }

    /**
     * Frames are drawn with no wait between them, and the stop conditions are rechecked under lock
     * before each frame.
     */
    private void renderLoop() {
        while (true) {
            synchronized (lock) {
                if (getActiveTexture() == null) {
                    Logger.log("GLRenderThread", "doAnimation exit");
                    return;
                }
                if (exitRequested)
                    return;
            }
            try {
                callback.onPreDraw();
                callback.onPostDraw();
                GLES20.glFinish();
                synchronized (lock) {
                    // The swap happens under lock so onSurfaceTextureDestroyed cannot destroy the
                    // renderer mid-swap, and the null check covers a renderer it has already
                    // cleared.
                    if (renderer != null)
                        renderer.swapBuffers();

                }
                callback.onFrameDone();

            } catch (Exception e) {
                // A failing frame is reported and the loop goes on to the next frame rather than
                // stopping.
                FirebaseCrash.report(e);
            }
        }
    }

    public final void setSuspended(boolean flag) {
        synchronized (lock) {
            suspended = flag;
            // The notify wakes run if it is waiting, so resuming takes effect. Suspending also
            // ends renderLoop at its next check, because getActiveTexture then returns null.
            lock.notify();
        }
    }

    public final void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int i,
                                                int j) {
        Logger.log("GLRenderThread", "onSurfaceTextureAvailable");
        synchronized (lock) {
            surfaceTexture = surfacetexture;
            // Clearing the renderer makes run build a new EglHelper bound to this surface.
            renderer = null;
            lock.notify();
            return;
        }
    }

    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture) {
        Logger.log("GLRenderThread", "onSurfaceTextureDestroyed");
        synchronized (lock) {
            surfaceTexture = null;
            if (renderer != null) {
                // EGL is torn down under lock, so the render loop cannot swap buffers on a
                // destroyed surface.
                renderer.destroy();
                renderer = null;
            }
        }
        Logger.log("GLRenderThread", "onSurfaceTextureDestroyed exit");
        return releaseOnDestroy;
    }

    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int i,
                                                  int j) {
        Logger.log("GLRenderThread", "onSurfaceTextureSizeChanged");
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture surfacetexture) {
    }

    public final void run() {
        // Created on this thread before any surface exists, and reused for every surface that
        // follows.
        renderTarget = new RenderTarget(2);
        while (true) {
            SurfaceTexture surfacetexture = null;
            synchronized (lock) {
                // wait until a surface is available or exit is requested
                while (!exitRequested) {
                    surfacetexture = getActiveTexture();
                    if (surfacetexture != null) {
                        break;
                    }
                    Logger.log("GLRenderThread", "pause");
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the thread through this exception,
                        // without onRelease.
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean flag = false;
            synchronized (lock) {
                if (exitRequested) {
                    Logger.log("GLRenderThread", "exit");
                    break;
                }
                try {
                    if (renderer == null)
                        renderer = new EglHelper(renderTarget, surfacetexture);
                    // On failure the renderer is kept; the thread sleeps 500 ms and retries from
                    // the wait, and an interrupt during the sleep is ignored.
                    renderer.makeCurrent();
                    flag = false;
                } catch (Exception exception) {
                    Logger.log("GLRenderThread", "makeCurrent failed");
                    flag = true;
                }
            }
            if (!flag) {
                // onInit runs after every successful makeCurrent, so it runs again for each new
                // surface.
                callback.onInit();
                renderLoop();
                if (!releaseOnDestroy) {
                    Logger.log("GLRenderThread", "Releasing SurfaceTexture in renderer thread");
                    if (surfacetexture != null)
                        surfacetexture.release();
                }
            } else
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
        }

        callback.onRelease();
        renderTarget.release();
        Logger.log("GLRenderThread", "Renderer thread exiting");
        return;
    }

    /**
     * Renderer events
     */
    public interface RenderCallback {
        void onSurfaceReady(RenderTarget render_target_, EglHelper egl_helper);

        void onInit();

        void onRelease();

        void onIdle();

        void onFrameDone();

        void onPreDraw();

        void onPostDraw();
    }
}
