package com.ralsato.ghostlens.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Global GL and screen state: the screen size, the shared matrices, the aspect and square flags
 * and the GL error check.
 */
public final class FilterConfig {

    /** For full-frame quads (-1..1) drawn to the screen or encoder: their y = -1 edge on top. */
    public static final float[] projectionMatrix = new float[16];
    /** For full-frame quads drawn into a target read back by glReadPixels (bottom row first). */
    public static final float[] offscreenMatrix = new float[16];
    /** Pixel projection of the screen, origin top left. */
    public static final float[] OVERLAY_MATRIX = new float[16];
    public static final float[] IDENTITY = new float[16];

    /**
     * Starting at 1 keeps getDisplayRatio and the overlay matrix defined before the size is set. A
     * size of 0 makes orthoM throw, since its two edges are then equal.
     */
    private static int screenWidth = 1;
    private static int screenHeight = 1;
    private static boolean squareEnabled;
    private static boolean autoFixAspectRatio;
    private static boolean reportGlError;

    static {
        Matrix.setIdentityM(IDENTITY, 0);
        // Bottom 1 and top -1 flip y: a vertex at y = -1 lands at clip +1, the top of the screen.
        Matrix.orthoM(projectionMatrix, 0, -1, 1, 1, -1, -100, 100);
        // Unflipped here: y = -1 lands at the bottom, which is the first row glReadPixels returns.
        Matrix.orthoM(offscreenMatrix, 0, -1, 1, -1, 1, -100, 100);
        updateMatrices();
    }

    private static void updateMatrices() {
        // Bottom is screenHeight and top is 0, so y grows downward and pixel (0, 0) maps to clip
        // (-1, 1).
        Matrix.orthoM(OVERLAY_MATRIX, 0, 0, screenWidth, screenHeight, 0, -100, 100);
    }

    public static void setScreenWidth(int width) {
        screenWidth = width;
        updateMatrices();
    }

    public static void setScreenHeight(int height) {
        screenHeight = height;
        updateMatrices();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /** Width over height of the screen. */
    public static float getDisplayRatio() {
        // For example, 1080 by 1920 gives 0.5625.
        return (float) screenWidth / screenHeight;
    }

    public static void setSquareEnabled(boolean enabled) {
        squareEnabled = enabled;
    }

    /** Square content is shifted by half the gap between the screen's height and width. */
    public static boolean needsOffset() {
        return squareEnabled;
    }

    public static void setAutoFixAspectRatio(boolean enabled) {
        autoFixAspectRatio = enabled;
    }

    public static boolean needsAspectFix() {
        return autoFixAspectRatio;
    }

    public static void setReportGlError(boolean report) {
        reportGlError = report;
    }

    /** False when the last GL call (an upload, say) failed. */
    public static boolean isGlOk() {
        // glGetError reads and clears one flag. It reports any error since the last check, not
        // only one from the last call.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            if (reportGlError) {
                Log.e("FilterConfig", "GL error 0x" + Integer.toHexString(error));
            }
            return false;
        }
        return true;
    }

    /** Logs the GL error raised by the named step, when reporting is on. */
    public static void trace(String step) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR && reportGlError) {
            Log.e("FilterConfig", step + ": GL error 0x" + Integer.toHexString(error));
        }
    }

    public static FloatBuffer allocateFloatBuffer(int count) {
        // 4 bytes per float. The buffer is direct and in native order because GL reads it as raw
        // memory.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
