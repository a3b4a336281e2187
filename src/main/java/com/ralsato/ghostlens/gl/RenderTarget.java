/*
 * Sets up one EGL display, config and GLES context in the constructor and throws as soon as any
 * step fails, so a constructed object always holds a usable context. The config asks for 8-bit
 * RGBA, GLES 2 rendering and Android recordability. release() detaches the context, destroys it
 * and terminates the display, and can safely be called twice.
 */
package com.ralsato.ghostlens.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * The EGL display, config and context (RGBA8888, GLES 2) that window surfaces are made current in.
 */
public class RenderTarget {
    /**
     * The Android recordable attribute: the chosen config must be able to render to surfaces that
     * feed video encoders.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    EGLDisplay display;
    EGLConfig config;
    EGLContext context;

    /** @param version the GLES version asked for (2) */
    public RenderTarget(int version) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] versions = new int[2];
        // Writes the EGL major version to versions[0] and the minor to versions[1].
        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // eglChooseConfig can return true with no matches, so a zero count is checked as well.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is made non-current before being destroyed, so it is actually freed
            // rather than kept alive while still bound.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Marking the fields empty makes a repeat release() skip all the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
