/*
 * Sets up the worker's RenderScript context and ETC1 converter, creating only what is still null,
 * so running it again keeps an earlier setup. On failure both are cleared, which leaves DecodeJob
 * on its JNI path. It returns 0 so the worker keeps running.
 */
package com.ralsato.ghostlens.media2;

import android.renderscript.RenderScript;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.texture.Etc1Converter;
import com.google.firebase.crash.FirebaseCrash;

public final class InitJob extends Task {
    final ImageProcessor processor;

    public InitJob(ImageProcessor loader) {
        super();
        this.processor = loader;
    }

    /**
     * Works on the thread passed in rather than the stored processor.
     */
    public final int execute(WorkerThread thread) {
        ImageProcessor loader = (ImageProcessor) thread;

        try {
            if (loader.renderScript == null) {
                loader.renderScript = RenderScript.create(BaseApplication.getContext(), RenderScript.ContextType.NORMAL);
            }

            if (loader.etc1Converter == null) {
                loader.etc1Converter = new Etc1Converter(loader.renderScript);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            loader.etc1Converter = null;
            if (loader.renderScript != null) {
                loader.renderScript.destroy();
                loader.renderScript = null;
            }
        }

        return 0;
    }
}
