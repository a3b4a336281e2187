/*
 * Creates an EGL window surface on a RenderTarget's display and config and wraps the calls made on
 * it. makeCurrent binds the surface to the target's context before drawing. swapBuffers presents
 * the frame, after setPresentationTime when the surface feeds an encoder. destroy frees the
 * surface.
 */
package com.ralsato.ghostlens.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * A window surface (a SurfaceTexture or Surface) of a RenderTarget's context.
 */
public class EglHelper {
    private final RenderTarget target;
    private EGLSurface surface;

    public EglHelper(RenderTarget target, Object nativeWindow) {
        this.target = target;
        int[] attributes = {EGL14.EGL_NONE};
        surface = EGL14.eglCreateWindowSurface(target.display, target.config, nativeWindow, attributes, 0);
        // A failed creation throws at once, so no helper exists whose later calls would fail.
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create window surface");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(target.display, surface, surface, target.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(target.display, surface);
    }

    /** The timestamp, in ns, an encoder surface gives the next frame. */
    public void setPresentationTime(long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(target.display, surface, nanoseconds);
    }

    public void destroy() {
        EGL14.eglDestroySurface(target.display, surface);
        // Resetting the field to EGL_NO_SURFACE leaves the helper holding no handle to the
        // destroyed surface.
        surface = EGL14.EGL_NO_SURFACE;
    }
}
