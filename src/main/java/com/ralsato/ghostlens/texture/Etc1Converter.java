package com.ralsato.ghostlens.texture;

import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

/**
 * The RenderScript ETC1 kernel, one ushort4 block per 4x4 pixels. Its bitcode can't be built here
 * (no RenderScript compiler), so creating it fails and InitJob falls back to the native encoder.
 */
public final class Etc1Converter {

    public Etc1Converter(RenderScript rs) {
        // Always throws, so no instance exists and the methods below never run.
        throw new RSRuntimeException("ETC1 kernel not compiled");
    }

    public void prepare() {
    }

    public void bindSource(Allocation source) {
    }

    public void encodeTo(Allocation target) {
    }
}
