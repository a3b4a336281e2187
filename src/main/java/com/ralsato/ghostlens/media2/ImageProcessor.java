/*
 * Decodes images on one background worker thread and turns them into ETC1 texture data carried by
 * a Frame, which is then posted on the EventBus. load queues a DecodeJob, and start also queues
 * InitJob, which sets up RenderScript and its ETC1 converter. When that setup is missing or the
 * RenderScript conversion throws, the bitmap is encoded through JniUtil into a direct buffer
 * instead. The EXIF orientation is read from the source before decoding and stored on the frame.
 */
package com.ralsato.ghostlens.media2;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.support.media.ExifInterface;

import com.ralsato.ghostlens.jni.JniUtil;
import com.ralsato.ghostlens.payload.Frame;
import com.ralsato.ghostlens.texture.Etc1Converter;
import com.ralsato.ghostlens.texture.image.ImageData;
import com.ralsato.ghostlens.util.BitmapLoader;
import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class ImageProcessor extends WorkerThread {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static ImageProcessor instance = null;
    /**
     * Both stay null until InitJob succeeds; DecodeJob tests etc1Converter to choose the
     * RenderScript path.
     */
    RenderScript renderScript;
    Etc1Converter etc1Converter;

    private ImageProcessor() {
        super("ImageLoaderThread"); // "ImageLoaderThread" + '_' + threadCount++
        renderScript = null;
        etc1Converter = null;
    }

    /**
     * Allocates a direct buffer of exactly size bytes in native byte order, lets JniUtil fill it
     * from the bitmap, and stores it as the frame's source.
     */
    private static void fillEtc1Texture(int width, int height, int size, Bitmap bmp, Frame frame) {
        ByteBuffer bb = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        JniUtil.encodeBitmap(bmp, bb);
        frame.source = new ImageData(width, height, bb);
    }

    public static ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    /**
     * Starting again is harmless; each call posts InitJob, which keeps what it already set up.
     */
    @Override
    public final synchronized void start() {
        super.start();
        postJob(new InitJob(this));
    }

    /**
     * front and type are only stored on the new Frame. Decoding happens later on the worker, and
     * the frame reaches listeners through the EventBus.
     */
    public final void load(Object source, boolean front, int type) {
        Frame frame = new Frame(type, (byte) 0);
        frame.front = front;
        postJob(new DecodeJob(source, frame));// convert in worker thread
    }

    private static final class DecodeJob extends Task {
        private Object source;
        private Frame frame;

        DecodeJob(Object source, Frame frame) {
            this.source = source;
            this.frame = frame;
        }

        @Override
        public final int execute(WorkerThread thread) {
            decode((ImageProcessor) thread);
            // the frame is posted even when decoding failed
            EventBus.getDefault().post(this.frame);
            return 0;
        }

        /**
         * Accepts raw bytes, a path string or a Uri. Any other source type yields no stream, so it
         * only logs and returns.
         */
        private void decode(ImageProcessor processor) {
            InputStream inStream = null;
            BackgroundAudio input = null;

            int orientation = 0;
            try {
                if (this.source instanceof byte[]) {
                    inStream = new ByteArrayInputStream((byte[]) this.source);
                } else {
                    input = BackgroundAudio.MediaInputFactory.create(this.source);
                    if (input != null) {
                        // This stream serves only the EXIF read and is then closed; BitmapLoader
                        // is later given the source itself, not this stream.
                        inStream = input.openStream();
                        this.frame.title = input.getPath();
                    }
                }

                if (inStream == null) {
                    Logger.error(processor.threadName, "Create inputStream failed!" + this.source.toString());
                    return;
                } else {
                    ExifInterface exif = new ExifInterface(inStream);
                    // A missing tag gives 0. The value is only stored on the frame and not applied
                    // to the pixels here.
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    inStream.close();
                }
            } catch (Exception e) {
                // A failed orientation read leaves orientation at 0 and decoding still goes on; the
                // stream is closed all the same.
                Logger.error(processor.threadName, "Read orientation failed!" + this.source.toString());
                try {
                    if (inStream != null)
                        inStream.close();
                } catch (Exception ignored) {
                }
            }

            Bitmap original = null;

            try {
                if (input != null) {
                    original = BitmapLoader.loadBitmap(input);
                } else {
                    // Raw bytes have no BackgroundAudio wrapper, so the source object itself goes
                    // to BitmapLoader.
                    original = BitmapLoader.loadBitmap(source);
                }
            } catch (Exception e) {
                Logger.error(processor.threadName, "Decode image failed!" + this.frame.title);
                FirebaseCrash.report(e);
                return;
            }

            if (original == null) {
                Logger.error(processor.threadName, "Decode image return null!" + this.frame.title);
                return;
            }

            int width = original.getWidth();
            int height = original.getHeight();
            // ETC1 codes each 4x4 block in 8 bytes, i.e. half a byte per pixel, with both sides
            // rounded up to a multiple of 4. For example, 100x75 becomes 100x76, giving 7600 >> 1
            // = 3800 bytes.
            int etc1Size = (((width + 3) & ~3) * ((height + 3) & ~3)) >> 1;
            frame.orientation = orientation;

            if (processor.etc1Converter == null) {
                fillEtc1Texture(width, height, etc1Size, original, frame);
            } else {
                try {
                    short[] encoded;

                    // Two bytes per short, so 3800 bytes become 1900 shorts.
                    encoded = new short[etc1Size / 2];

                    Allocation sourceAlloc;
                    if (original.getConfig() == null) {
                        sourceAlloc = Allocation.createFromBitmap(processor.renderScript, original, Allocation.MipmapControl.MIPMAP_NONE,
                                Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);
                    } else {
                        sourceAlloc = Allocation.createFromBitmap(processor.renderScript, original);
                    }

                    {
                        RenderScript renderScript = processor.renderScript;
                        Etc1Converter converter = processor.etc1Converter;
                        converter.prepare();

                        converter.bindSource(sourceAlloc);

                        // For a 4-byte-per-pixel bitmap, 64 bytes make one 4x4 block, and each
                        // U16_4 element holds the 8 bytes of one ETC1 block. For example, 64x64
                        // gives 16384 / 64 = 256 elements, matching an etc1Size of 2048 bytes.
                        int etc1SizeInBytes = sourceAlloc.getBytesSize() / 64;

                        // at least one output element
                        etc1SizeInBytes = Math.max(etc1SizeInBytes, 1);

                        Allocation targetAlloc = Allocation.createSized(renderScript, Element.U16_4(renderScript), etc1SizeInBytes);
                        converter.encodeTo(targetAlloc);

                        targetAlloc.copyTo(encoded);
                        targetAlloc.destroy();
                    }

                    sourceAlloc.destroy();

                    this.frame.source = new ImageData(width, height, ShortBuffer.wrap(encoded));
                } catch (Exception e) {
                    Logger.error(processor.threadName, "Convert ot ETC1 by render script failed!" + frame.title);
                    FirebaseCrash.report(e);
                    // Any RenderScript failure falls back to the JNI encoder, so the frame still
                    // gets texture data.
                    fillEtc1Texture(width, height, etc1Size, original, frame);
                }
            }


            // Reached only when a bitmap was decoded; the pixels are no longer needed once the
            // texture data is filled.
            original.recycle();
        }
    }
}
