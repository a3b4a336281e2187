/*
 * Declares the Java side of the native "ralsato-jni" library: two bitmap calls and a set of audio
 * calls that work on tracks identified by int values, the same type audioAddTrack returns. The
 * static initializer loads the library when the class is first initialized, so every native method
 * depends on that load succeeding.
 */
package com.ralsato.ghostlens.jni;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class JniUtil{
    static {
        // Runs once, on first use of the class; if the library cannot be loaded, the error leaves
        // the class unusable for every later call.
        System.loadLibrary("ralsato-jni");
    }

    public static native boolean encodeBitmap(Bitmap bitmap, Buffer buffer);
    public static native boolean copyToBitmap(Bitmap bitmap);

    public static native int audioBufferData(final int track, final ByteBuffer buffer, final int bufferOffset, final int length);
    public static native void audioDelAllTracks();
    public static native int audioDataLength(final int track);
    /**
     * Mixes the queued tracks into 48 kHz stereo 16-bit PCM and returns the bytes written, 0 when
     * nothing is queued.
     */
    public static native int audioMix(byte[] dataBuffer, int size);
    public static native int audioAddTrack(final int sampleRate, final int encoding, final int channels);
    public static native boolean audioDelTrack(final int track);
    public static native int audioGetVolume(final int track);
    public static native void audioSetVolume(final int track, int value);
    public static native boolean audioGetMute(final int track);
    public static native void audioSetMute(final int track, boolean value);
}
