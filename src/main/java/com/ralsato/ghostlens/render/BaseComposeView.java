/*
 * Composites recorded clips, draggable sprite items and an optional filter with OpenGL ES 2.0 over
 * a transparent TextureView, and exports the composite as an MP4 through MediaController or as a
 * single JPEG. Other threads hand work to the render thread through queueEvent: tasks wait in
 * pendingTasks and run in onFrameDone after each frame, while calls made on the render thread run
 * at once. renderFrame draws the scene into composeFbo, runs the filter and points exportSprite at
 * the result, which both the export callback and the still-image path draw. Playback state lives
 * in mode, and media timing comes from the MediaController singleton.
 */
package com.ralsato.ghostlens.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.activity.ResetPlaybackRunnable;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.controllers.RecordController;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.payload.ParamBag;
import com.ralsato.ghostlens.gl.EglHelper;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.Framebuffer;
import com.ralsato.ghostlens.gl.RenderTarget;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.gl.TextureHolder;
import com.ralsato.ghostlens.filters.BlurFilter;
import com.ralsato.ghostlens.filters.Filter;
import com.ralsato.ghostlens.texture.image.ImageData;
import com.ralsato.ghostlens.jni.JniUtil;
import com.ralsato.ghostlens.media2.BackgroundAudio;
import com.ralsato.ghostlens.media2.FrameListener;
import com.ralsato.ghostlens.media2.MediaController;
import com.ralsato.ghostlens.media2.AudioWorker;
import com.ralsato.ghostlens.media2.PlaybackSeekJob;
import com.ralsato.ghostlens.render.content.ImageClip;
import com.ralsato.ghostlens.render.content.SpriteClip;
import com.ralsato.ghostlens.render.content.TextureClip;
import com.ralsato.ghostlens.render.content.VideoClip;
import com.ralsato.ghostlens.util.Dimens;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.widget.gesture.RotationGestureDetector;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class BaseComposeView extends TextureView implements Blendable, RenderThread.RenderCallback, RunnablePoster {
    /**
     * Holds the sprite items, the current selection, the handle mesh and the texture and GIF
     * caches; it is null until onInit and again after onRelease, so callers check it before use.
     */
    public GLSpriteManager sceneManager;
    private BlurFilter blurProcessor;
    /**
     * Keyframed clip opacity; value2 is the current value in the 0..1 range that gets copied into
     * the alpha of each clip's transform color.
     */
    protected KeyframeFloat blendController;
    /**
     * Image background for square mode; while it is null and a last video clip exists,
     * drawBlurPass supplies a blurred video frame as the background instead.
     */
    TextureHolder backgroundTexture;
    /**
     * Target of the square-mode blur, 512 by 512; the texture read before swap() is the blur input
     * and the one read after it is the output.
     */
    private Framebuffer blurFramebuffer;
    protected RecordController opController = null;
    /**
     * List order sets each clip's layerIndex, and removeClip renumbers the survivors so the
     * indexes stay equal to list positions.
     */
    protected List<SpriteContainer> clips = new ArrayList<>();
    protected TouchableLayer selectedClip = null;
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    /**
     * Number of clips expected; allClipsLoaded compares the current list size against it.
     */
    protected int totalCount = 0;
    protected int edgeSize = 0;
    /**
     * Shared with TouchableLayer through setSharedRect, so every touchable layer sees the same
     * bounds.
     */
    protected Rect clipRect = new Rect();
    protected Effect overlayConfig = null;
    /**
     * While true, onPostDraw draws nothing; pauseDraw and onSizeChanged set it directly, and
     * resumeDraw clears it on the render thread.
     */
    protected boolean drawPending = false;
    /**
     * Either flag makes isSquareMode true; only squareProcess narrows the viewport to a column and
     * maps touches into that column.
     */
    protected boolean squareCapture = false;
    protected boolean squareProcess = false;
    protected FilterParams squareSprite;
    protected FilterParams blurSprite;
    /**
     * Left edge of the square column in view pixels, kept in step with squareAlign by
     * onSizeChanged and updateSquareOffset.
     */
    protected int squareOffsetX;
    /**
     * Column alignment: 0 is left, 1 is centered and 2 is right, as setViewport and
     * updateSquareOffset read it.
     */
    protected int squareAlign;
    protected int squareWidth;
    /**
     * Bit flags for onTouchEvent: bit 2 feeds the scale detector and bit 4 feeds the rotation
     * detector.
     */
    protected int touchMode = 0;
    protected GestureDetector gestureDetector = null;
    protected ScaleGestureDetector scaleDetector = null;
    protected RotationGestureDetector touchHandler = null;
    /**
     * onFrameDone sleeps on this monitor to throttle the frame rate, and wakeRunner notifies it to
     * end the sleep early.
     */
    protected final Object lock = new Object();
    protected String frameType;
    private final boolean lowQuality;
    /**
     * Last value given to applyPosition; an equal value is ignored there.
     */
    protected float position = 0;
    /**
     * Orthographic projection rebuilt by onSizeChanged and used by drawClips for the sprite items
     * and the handle mesh.
     */
    protected float[] projectionMatrix = new float[16];
    /**
     * Created lazily by renderFrame at the export size; ResizeTask releases it and sets it to null
     * so the next renderFrame builds it at the new size.
     */
    protected Framebuffer composeFbo = null;
    public Filter filter = null;
    /**
     * Quad with flipped texture coordinates that shows composeFbo's latest output; it exists only
     * after renderFrame has run once.
     */
    public FilterParams exportSprite = null;
    /**
     * Export size in pixels, written by ResizeTask; onSurfaceReady swaps the two values in the
     * output when the export is rotated.
     */
    int videoWidth = 0;
    int videoHeight = 0;

    /**
     * Depth of image and sprite clips; video clips use one more.
     */
    private int clipDepth;
    /**
     * 1 is preview, 2 is record and 3 is playing; only mode 3 counts as playing.
     */
    private int mode;
    private long lastFrameTime;
    /**
     * Captured in onInit; while it is still null, queueEvent queues every task because no thread
     * can match it.
     */
    private Thread renderThread;
    /**
     * FIFO of tasks from other threads, guarded by its own monitor and drained only in
     * onFrameDone.
     */
    private final LinkedList<Runnable> pendingTasks;
    private FrameListener playbackListener;
    private FilterParams frameSprite;
    /**
     * Degrees applied to the exported output; getExportRotation returns 0 in square mode whatever
     * value is stored here.
     */
    private int exportRotation = 0;
    /**
     * Set by onIdle and cleared by onSurfaceReady; ExportFrameCallback.isCancelled returns it so
     * the encoder can stop early.
     */
    private volatile boolean cancelled = false;
    /**
     * True only while MediaController.export runs; onIdle blocks until it turns false.
     */
    public volatile boolean exporting = false;
    private Uri bgmUri = null;
    /**
     * Video clip whose frame feeds the blurred square background; updateLastVideoClip sets it and
     * removeClip clears it when it resets the controller.
     */
    private TextureClip lastVideoClip = null;

    public BaseComposeView(Context context, String type, int depth) {
        super(context, null);
        // The view clears to alpha 0, so the camera preview under it shows through.
        setOpaque(false);
        // The field is final and assigned false in this constructor.
        lowQuality = false;
        mode = 1;
        frameType = type;
        clipDepth = depth;
        pendingTasks = new LinkedList<>();
        clips = new ArrayList<>();
        selectedClip = null;
        // FilterConfig's global screen size comes from Dimens, not from this view's size;
        // onSizeChanged writes the same values again.
        FilterConfig.setScreenWidth(Dimens.getWidth());
        FilterConfig.setScreenHeight(Dimens.getHeight());
        // Same sequence as clearAudio: the controller instance is obtained before all native audio
        // tracks are deleted.
        MediaController.getInstance();
        JniUtil.audioDelAllTracks();
    }

    /**
     * Static form of the audio cleanup the constructor runs, for use without a view instance.
     */
    public static void clearAudio() {
        MediaController.getInstance();
        JniUtil.audioDelAllTracks();
    }

    /**
     * Blend factors GL_ONE and GL_ONE_MINUS_SRC_ALPHA make premultiplied-alpha blending.
     */
    static void enableBlend() {
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);
    }

    /**
     * Decides in onSurfaceReady between the MP4 export and the single JPEG still.
     */
    public static boolean hasVideoTracks() {
        return MediaController.getInstance().videoSource.getTrackCount() > 0;
    }

    public static boolean hasAudioTracks() {
        return MediaController.getInstance().audioDecoder.getTrackCount() > 0;
    }

    /**
     * Calling it again while already recording does not pause the controller a second time.
     */
    public final void enterRecordMode() {
        if (2 != this.mode) {
            this.mode = 2;
            MediaController.getInstance().pause();
        }
    }

    /**
     * Leaving another mode pauses, rewinds to 0 and, once the seek reports, tells the activity the
     * position is 0; opController must be set by then because the listener dereferences it.
     */
    public final void enterPreviewMode() {
        if (1 != this.mode) {
            this.mode = 1;
            MediaController.getInstance().pause();
            // The listener ignores the reported position and always shows 0.
            MediaController.getInstance().seek(0L, new FrameListener() {
                @Override
                public final void onProgress(long position, long duration) {
                    BaseComposeView.this.opController.getActivity().updateVideoPosition(0);
                }
            });
        }
    }

    public final boolean isPlaying() {
        return 3 == this.mode;
    }

    /**
     * On the first call it creates frameSprite and the scene manager; on later calls it resizes
     * the existing sprite items and handle mesh to the current screen size. Every clip effect is
     * then initialised again, so GL objects exist in the current context. onRelease sets
     * sceneManager and frameSprite to null, so an init after a release builds them anew.
     */
    @Override
    public void onInit() {
        // Recording the thread here is what lets queueEvent run tasks inline when it is called
        // from within the render loop.
        this.renderThread = Thread.currentThread();

        if (frameSprite == null) {
            frameSprite = new FilterParams(FrameFilterUtil.clipQuad, FrameFilterUtil.texCoords);
            frameSprite.setColor(0.5f, 0.5f, 0.5f, 1);
            frameSprite.viewSized = false;
            frameSprite.setPosition(0, 0, 5);
        }

        if (sceneManager == null) {
            sceneManager = new GLSpriteManager(this);
        } else {
            GLSpriteManager manager = sceneManager;
            for (GLSpriteManager.SpriteItem item : manager.items) {
                item.sprite.resize(FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
            }
            if (manager.mesh != null) {
                manager.mesh.resize(FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
            }
        }
        for (SpriteContainer clip : clips) {
            EffectLayer effect = clip.effect;
            if (effect != null) {
                effect.init();
            }
        }
    }

    /**
     * Start of the frame for the throttle that onFrameDone applies.
     */
    @Override
    public final void onPreDraw() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Skips all drawing while drawPending is set. Otherwise it refreshes composeFbo through
     * prepareExport when a filter applies, clears to transparent black, restores premultiplied
     * blending and the possibly square viewport, and hands the frame to opController.
     */
    @Override
    public void onPostDraw() {
        if (!drawPending) {
            prepareExport();
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            enableBlend();
            setViewport(viewWidth, viewHeight, FilterConfig.projectionMatrix);
            if (null != this.opController) {
                this.opController.onOptionsChanged(this);
            }
        }
    }

    /**
     * Tasks are removed one at a time under the queue monitor but run outside it, so other threads
     * can keep adding tasks while a task runs; tasks added during the drain run in the same pass.
     */
    @Override
    public final void onFrameDone() {
        Runnable task;

        for (; ; ) {
            synchronized (pendingTasks) {
                if (pendingTasks.isEmpty()) {
                    break;
                }
                task = pendingTasks.removeFirst();
            }

            task.run();
        }

        // Throttles the render loop to one frame per 41 ms at most.
        final long elapsed = System.currentTimeMillis() - this.lastFrameTime;
        // Example: a 20 ms frame gives 30 < 41, so the thread waits 21 ms; a 31 ms frame gives 41,
        // which is not below 41, so no wait happens. wakeRunner can end the wait early.
        if (10L + elapsed < 41L) {
            synchronized (this.lock) {
                try {
                    this.lock.wait(41L - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public abstract void onPrepare();

    /**
     * Starts an export on the render thread after clearing the cancel flag. The export needs
     * composeFbo and exportSprite, which exist only after renderFrame has run; without them
     * message 301 is sent. With video tracks it encodes an MP4 frame by frame, otherwise it saves
     * one JPEG.
     */
    @Override
    public final void onSurfaceReady(final RenderTarget target, final EglHelper surface) {
        this.cancelled = false;

        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (BaseComposeView.this.composeFbo != null && BaseComposeView.this.exportSprite != null) {
                    // Rotation swaps the reported size, e.g. 1280x720 with a rotation of 90
                    // becomes "720x1280".
                    String resolution = BaseComposeView.this.getExportRotation() == 0 ? String.valueOf(BaseComposeView.this.videoWidth) + "x" + String.valueOf(BaseComposeView.this.videoHeight) : String.valueOf(BaseComposeView.this.videoHeight) + "x" + String.valueOf(BaseComposeView.this.videoWidth);
                    String frameType = BaseComposeView.this.frameType;
                    int videoCount = MediaController.getInstance().videoSource.getTrackCount();
                    boolean hasBgm = BaseComposeView.this.hasBgm();
                    boolean squareCapture = BaseComposeView.this.squareCapture;
                    boolean squareProcess = BaseComposeView.this.squareProcess;
                    long duration = BaseComposeView.this.getVideoDuration();
                    int ghostNum = BaseComposeView.this.sceneManager.items.size();
                    int gifNum = BaseComposeView.this.sceneManager.gifCache.size();
                    String filterName = BaseComposeView.this.filter == null ? "Normal" : BaseComposeView.this.filter.name;
                    // squareCapture wins over squareProcess when both are set.
                    String squareString = squareCapture ? "capture" : squareProcess ? "process" : "none";
                    if (Logger.analytics == null) {
                        StringBuilder label = new StringBuilder("square: ");
                        label.append(squareString)
                                .append(", filter: ")
                                .append(filterName)
                                .append(", has_bgm: ")
                                .append(hasBgm)
                                .append(", video_num: ")
                                .append(videoCount)
                                .append(", ghost_num: ")
                                .append(ghostNum)
                                .append(", gif_num: ")
                                .append(gifNum)
                                .append(", duration: ")
                                .append(duration)
                                .append(", resolution: ")
                                .append(resolution);
                    } else {
                        // Logs an "export" analytics event with the frame type, square mode,
                        // filter name, background-audio flag, counts, duration and resolution.
                        Bundle label = new Bundle();
                        label.putString("frame_type", frameType);
                        label.putString("square", squareString);
                        label.putString("filter", filterName);
                        label.putBoolean("has_bgm", hasBgm);
                        label.putInt("video_num", videoCount);
                        label.putInt("ghost_num", ghostNum);
                        label.putInt("gif_num", gifNum);
                        label.putLong("duration", duration);
                        label.putString("resolution", resolution);
                        Logger.analytics.logEvent("export", label);
                    }

                    // drawClips draws the handle mesh only for a current item, so clearing the
                    // selection keeps the handle out of the exported frames.
                    BaseComposeView.this.sceneManager.setCurrent(null);

                    String file;

                    if (hasVideoTracks()) {
                        // Stays true until export returns, which is what onIdle waits for.
                        BaseComposeView.this.exporting = true;
                        // HH is the 24-hour clock, so a morning and an evening export get
                        // different names.
                        file = StorageHelper.getInstance().getStorageDir() + File.separator + "GL_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
                        if (BaseComposeView.this.getExportRotation() == 0) {
                            MediaController.getInstance().export(file, BaseComposeView.this.videoWidth, BaseComposeView.this.videoHeight, BaseComposeView.this.new ExportFrameCallback(target));
                        } else {
                            // A rotated export encodes at height by width and rotates exportSprite
                            // only for its duration; the rotation is set back to 0 so the preview
                            // is not left rotated.
                            BaseComposeView.this.exportSprite.setRotation((float) BaseComposeView.this.getExportRotation());

                            MediaController.getInstance().export(file, BaseComposeView.this.videoHeight, BaseComposeView.this.videoWidth, BaseComposeView.this.new ExportFrameCallback(target));
                            BaseComposeView.this.exportSprite.setRotation(0);
                        }

                        BaseComposeView.this.exporting = false;
                        try {
                            // ExportFrameCallback made the encoder's surface current, so the
                            // window surface has to be made current again; if it is gone, the
                            // failure is logged and reported instead of thrown.
                            surface.makeCurrent();
                        } catch (Exception e) {
                            Logger.warn("GLCompose", "Window surface released while exporting!");
                            FirebaseCrash.report(e);
                        }

                        // A cancelled export sends message 301; a finished one is media-scanned,
                        // and ScanCompleteListener then sends the file's URI.
                        if (BaseComposeView.this.cancelled) {
                            MessageHelper.send(301);
                        } else {
                            MediaScannerConnection.scanFile(BaseComposeView.this.getContext(), new String[]{file}, null, new ScanCompleteListener(BaseComposeView.this));
                        }
                    } else {
                        // Still path: a temporary framebuffer at the export size gets the square
                        // background drawn without blending, then the export sprite blended on
                        // top; the pixels are copied into a bitmap while it is still bound, then
                        // it is unbound and released.
                        Framebuffer fbo = new Framebuffer(1, BaseComposeView.this.videoWidth, BaseComposeView.this.videoHeight, false);
                        fbo.create();
                        fbo.bind();
                        // With blending off, the background overwrites the target instead of
                        // mixing with it.
                        GLES20.glDisable(GLES20.GL_BLEND);
                        BaseComposeView.this.drawSquare(FilterConfig.offscreenMatrix);
                        BaseComposeView.enableBlend();
                        // A null matrix skips setViewport's own background drawing, since the
                        // background was drawn just above.
                        BaseComposeView.this.setViewport(BaseComposeView.this.videoWidth, BaseComposeView.this.videoHeight, null);
                        FilterRenderer.getPainter(1).draw(BaseComposeView.this.exportSprite, FilterConfig.offscreenMatrix);
                        Bitmap bitmap = Bitmap.createBitmap(BaseComposeView.this.videoWidth, BaseComposeView.this.videoHeight, Bitmap.Config.ARGB_8888);
                        JniUtil.copyToBitmap(bitmap);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        fbo.release();
                        file = StorageHelper.getInstance().getStorageDir() + File.separator + "GL_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                        // StorageHelper applies the export rotation while saving, so the bitmap
                        // itself is rendered unrotated.
                        StorageHelper.saveBitmap(file, bitmap, BaseComposeView.this.getExportRotation());
                        bitmap.recycle();

                        MediaScannerConnection.scanFile(BaseComposeView.this.getContext(), new String[]{file}, null, new ExportScanListener(BaseComposeView.this));
                    }
                } else {
                    MessageHelper.send(301);
                }
            }
        });
    }

    /**
     * Sets the cancel flag for the running export, then blocks the calling thread until exporting
     * is false. The notify task goes through queueEvent, so it runs inline when onIdle is called
     * on the render thread, otherwise at the next drain. The loop checks exporting again after
     * each wakeup, and the wait has no timeout.
     */
    @Override
    public final void onIdle() {
        this.cancelled = true;
        final Object locker = new Object();

        queueEvent(new Runnable() {
            @Override
            public final void run() {
                synchronized (locker) {
                    locker.notifyAll();
                }
            }
        });

        synchronized (locker) {
            while (this.exporting) {
                try {
                    locker.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public abstract void drawOverlay();

    /**
     * Frees the GL objects this view owns and sets each field to null, so onInit, renderFrame and
     * resetBackground recreate them later; it has to run with the GL context current.
     * FilterRenderer.releaseAll then frees the shared painters.
     */
    @Override
    public void onRelease() {
        for (SpriteContainer clip : clips) {
            EffectLayer effect = clip.effect;
            if (effect != null) {
                effect.destroy();
            }
        }
        if (null != this.sceneManager) {
            this.sceneManager.release();
            this.sceneManager = null;
        }
        frameSprite = null;
        if (null != this.composeFbo) {
            this.composeFbo.release();
            composeFbo = null;
        }
        if (null != this.filter) {
            this.filter.release();
            this.filter = null;
        }
        if (null != this.blurProcessor) {
            this.blurProcessor.release();
            this.blurProcessor = null;
        }
        if (null != this.blurFramebuffer) {
            this.blurFramebuffer.release();
            this.blurFramebuffer = null;
        }
        if (null != this.backgroundTexture) {
            this.backgroundTexture.release();
            this.backgroundTexture = null;
        }
        FilterRenderer.releaseAll();
    }

    protected void removeClip(SpriteContainer clip) {
        // Read before the removal so it tells whether the set was complete before this clip left.
        boolean allClipsLoaded = this.allClipsLoaded();
        this.clips.remove(clip);
        // Detaches the effect from its container before the remaining clips are renumbered.
        clip.setEffect(null);
        if (this.selectedClip == clip) {
            this.selectedClip = null;
        }

        if (!this.clips.isEmpty()) {
            // Renumbers by list position; e.g. removing index 1 from three clips leaves indexes 0
            // and 1.
            int index = 0;
            Iterator<SpriteContainer> iterator = this.clips.iterator();

            while (iterator.hasNext()) {
                SpriteContainer c = iterator.next();
                if (c.effect != null) {
                    c.effect.layerIndex = index;
                }
                ++index;
            }

            // The controller is reset only when the set was complete and at least one clip
            // remains; emptying the list never resets it here.
            if (allClipsLoaded) {
                lastVideoClip = null;
                MediaController.getInstance().reset();
            }
        }

    }

    /**
     * Loads the object into the scene manager on the render thread and sends message 4 only when
     * loadImage returns true; without a scene manager the call is dropped.
     */
    public final void sendObjectEvent(final Object params, final String tag) {
        if (null != this.sceneManager) {
            this.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    if (BaseComposeView.this.sceneManager.loadImage(params, tag)) {
                        MessageHelper.send(4);
                    }

                }
            });
        }
    }

    /**
     * A task queued from another thread waits for the next drain, while a call from the render
     * thread runs at once, possibly ahead of tasks queued earlier.
     */
    @Override
    public final void queueEvent(Runnable task) {
        if (Thread.currentThread() != this.renderThread) {
            synchronized (this.pendingTasks) {
                this.pendingTasks.addLast(task);
            }
        } else {
            task.run();
        }
    }

    /**
     * The option goes to whichever item is current when the task runs; with no current item it is
     * dropped.
     */
    public final void sendSceneEvent(final String action, final Object msg) {
        if (null != this.sceneManager) {
            this.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    GLSpriteManager manager = BaseComposeView.this.sceneManager;
                    if (null != manager.current) {
                        manager.current.setOption(action, msg);
                    }
                }
            });
        }
    }

    /**
     * Ignored while already playing. It posts a state job with state 3 and an end controller
     * wrapping the progress listener to videoThread's job queue; when the flag is true,
     * audioThread is also started with false and the video's duration.
     */
    public final void play(boolean onlyVideo) {
        if (!this.isPlaying()) {
            this.mode = 3;
            if (null == this.playbackListener) {
                this.playbackListener = new PlaybackProgressListener();
            }
            MediaController controller = MediaController.getInstance();
            FrameListener listener = this.playbackListener;
            Logger.debug("MediaController", "play");
            AudioWorker player = controller.videoThread;
            player.jobQueue.postJob(player.new SetStateJob(player.tag, 3, player.new EndController(listener)));
            if (onlyVideo) {
                controller.audioThread.start(false, controller.videoSource.getDuration());
            }
        }
    }

    /**
     * The controller seeks right away without a listener, while the scene position and message 7
     * follow on the render thread.
     */
    public final void seekTo(final long position) {
        MediaController.getInstance().seek(position, null);
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                BaseComposeView.this.applyPosition((float) position);
                MessageHelper.send(7);
            }
        });
    }

    /**
     * In square process mode the bounds are the screen size, the space mapTouchPoint maps into;
     * otherwise they are the view size.
     */
    protected void updateClipRect() {
        if (this.squareProcess) {
            this.clipRect.set(0, 0, FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
        } else {
            this.clipRect.set(0, 0, this.viewWidth, this.viewHeight);
        }

        TouchableLayer.setSharedRect(this.clipRect);
    }

    /**
     * Returns true only when a sprite item is selected. A tap on the handle mesh of the current
     * item queues that item's removal and returns false.
     */
    public final boolean selectAt(float x, float y) {
        if (null == this.sceneManager) {
            return false;
        } else {
            PointF touch = this.mapTouchPoint(x, y);
            GLSpriteManager manager = this.sceneManager;
            x = touch.x;
            y = touch.y;
            if (null != manager.current && manager.mesh.hitTest(x, y)) {
                GLSpriteManager.SpriteItem oldCurrent = manager.current;
                manager.renderThread.queueEvent(new RemoveSpriteTask(manager, oldCurrent));
                return false;
            }

            int size = manager.items.size();

            // Items are tested from last to first, the reverse of drawClips' drawing order, so the
            // item drawn on top wins.
            while (size-- > 0) {
                GLSpriteManager.SpriteItem item = manager.items.get(size);
                if (item.sprite.hitTest(x, y)) {
                    manager.postSetCurrent(item);
                    return true;
                }
            }

            // A miss clears the selection.
            manager.postSetCurrent(null);
            return false;
        }

    }

    public void setEdgeSize(int width) {
        this.edgeSize = width;
    }

    public void setOpController(RecordController controller) {
        this.opController = controller;
    }

    /**
     * Posts a WeakRedrawTask so dispatchMessage runs on the render thread without the queued task
     * keeping the view alive.
     */
    public final void postEvent(int type) {
        this.queueEvent(new BaseComposeView.WeakRedrawTask(this, type));
    }

    /**
     * Set at once from any thread, while resumeDraw clears the flag on the render thread after the
     * tasks queued before it.
     */
    public final void pauseDraw() {
        this.drawPending = true;
    }

    public final void resumeDraw() {
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                BaseComposeView.this.drawPending = false;
            }
        });
    }

    /**
     * Removes clips from the front through removeClip, so renumbering and the controller reset
     * apply as they would for single removals, then reports the count once.
     */
    public final void clearClips() {
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                while (!BaseComposeView.this.clips.isEmpty()) {
                    BaseComposeView.this.removeClip(BaseComposeView.this.clips.get(0));
                }

                BaseComposeView.this.logCount();
            }
        });
    }

    /**
     * The returned flag is computed now on the calling thread, e.g. 2 clips of a total of 3 gives
     * true. The clip itself is built on the render thread with the list size at that time as its
     * index.
     */
    public final boolean addClip(final boolean isVideo, final Object source, final int mode) {
        final boolean allLoaded = this.clips.size() + 1 == this.getTotalCount();
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                EffectLayer layer = BaseComposeView.this.createClip(BaseComposeView.this.clips.size(), isVideo, source, mode);
                // A failed clip sends message 4 together with an out-of-resource error message, so
                // the caller's wait ends either way.
                if (layer == null) {
                    MessageHelper.send(4);
                    MessageHelper.send(1, R.string.msg_err_out_of_resource);
                    BaseComposeView.this.logCount();
                } else {
                    BaseComposeView.this.addClipInternal(allLoaded, layer);
                    BaseComposeView.this.logCount();
                    // Once the set is complete the controller is reset, the longest clip chosen
                    // for the blurred background, and message 5 sent.
                    if (BaseComposeView.this.allClipsLoaded()) {
                        MediaController.getInstance().reset();
                        BaseComposeView.this.updateLastVideoClip();
                        MessageHelper.send(5);
                    }

                    MessageHelper.send(4);
                }
            }
        });
        return allLoaded;
    }

    /**
     * In square process mode it shifts x by the column offset and scales both axes by screen
     * height over screen width. Example: a 1080x1920 screen gives about 1.78, so with
     * squareOffsetX 100 the touch (400, 300) maps to about (533, 533).
     */
    protected final PointF mapTouchPoint(float x, float y) {
        if (this.squareProcess) {
            x -= (float) this.squareOffsetX;
            float scaleY = (float) FilterConfig.getScreenHeight() / (float) FilterConfig.getScreenWidth();
            x *= scaleY;
            y *= scaleY;
        }

        return new PointF(x, y);
    }

    /**
     * Outside square process mode the viewport is the whole target. With a matrix, the full target
     * is first used for the blur pass and the square background; then the viewport narrows to a
     * column of screen width times height over screen height. Example: a 1280x720 target with a
     * 1080x1920 screen gives 405 wide, at x 437 when centered.
     */
    final void setViewport(int width, int height, float[] matrix) {
        if (this.squareProcess) {
            int squareW;
            if (null != matrix) {
                GLES20.glViewport(0, 0, width, height);
                if (this.drawBlurPass()) {
                    // Restores the full target viewport after the offscreen blur pass, before the
                    // background is drawn to the target.
                    GLES20.glViewport(0, 0, width, height);
                }

                this.drawSquare(matrix);
            }

            squareW = FilterConfig.getScreenWidth() * height / FilterConfig.getScreenHeight();
            int squareX = 0;
            if (1 == this.squareAlign) {
                squareX = (width - squareW) / 2;
            } else if (2 == this.squareAlign) {
                squareX = width - squareW;
            }

            GLES20.glViewport(squareX, 0, squareW, height);
        } else {
            GLES20.glViewport(0, 0, width, height);
        }
    }

    /**
     * Maps 0..255 to a 0..1 keyframe, e.g. 128 gives about 0.502, then copies the controller's
     * current value into the alpha of every clip with an effect on the render thread.
     */
    @Override
    public void setBlendValue(int value) {
        this.blendController.addKeyframe((float) value / 255.0F);
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                Iterator<SpriteContainer> iter = BaseComposeView.this.clips.iterator();
                // Read when the task runs, so it reflects the keyframe added above.
                float f = BaseComposeView.this.blendController.value2;
                while (true) {
                    while (true) {
                        SpriteContainer c;
                        do {
                            if (!iter.hasNext()) {
                                return;
                            }

                            c = iter.next();
                        } while (c.effect == null);

                        c.effect.getTransform().color[3] = f;
                    }
                }
            }
        });
    }

    /**
     * Truncates toward zero when scaling back to 0..255.
     */
    @Override
    public int getBlendValue() {
        return (int) (this.blendController.value2 * 255.0F);
    }

    public int getEdgeSize() {
        return this.edgeSize;
    }

    /**
     * Square mode forces 0, so square exports are never rotated.
     */
    public int getExportRotation() {
        return this.isSquareMode() ? 0 : this.exportRotation;
    }

    public void setExportRotation(int rotation) {
        this.exportRotation = rotation;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * Turning the mode on queues resetBackground, which drops any image background and makes sure
     * the background sprite and blur resources exist; the global square flag follows the combined
     * mode.
     */
    public void setSquareProcess(boolean enabled) {
        if (this.squareProcess != enabled) {
            if (enabled) {
                this.resetBackground();
            }

            this.squareProcess = enabled;
            FilterConfig.setSquareEnabled(this.isSquareMode());
        }

    }

    public void setSquareCapture(boolean enabled) {
        this.squareCapture = enabled;
        FilterConfig.setSquareEnabled(this.isSquareMode());
    }

    public final boolean isSquareMode() {
        return this.squareCapture || this.squareProcess;
    }

    /**
     * A tap left of the column moves a centered column to the left edge and any other column to
     * the center; a tap right of it moves a centered column to the right edge and any other to the
     * center. Taps inside return false. The width here is recomputed from viewHeight instead of
     * read from the squareWidth field; e.g. a 1280x720 view with a 1080x1920 screen gives 405 and
     * a centered offset of 437.
     */
    protected final boolean updateSquareOffset(int touchX) {
        if (this.squareProcess) {
            int squareWidth = this.viewHeight * FilterConfig.getScreenWidth() / FilterConfig.getScreenHeight();
            int offsetX = (this.viewWidth - squareWidth) / 2;

            if (touchX < this.squareOffsetX) {
                if (1 == this.squareAlign) {
                    this.squareAlign = 0;
                    this.squareOffsetX = 0;
                } else {
                    this.squareAlign = 1;
                    this.squareOffsetX = offsetX;
                }
            } else if (touchX > this.squareOffsetX + squareWidth) {
                if (1 == this.squareAlign) {
                    this.squareAlign = 2;
                    this.squareOffsetX = this.viewWidth - squareWidth;
                } else {
                    this.squareAlign = 1;
                    this.squareOffsetX = offsetX;
                }
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Runs only when there is no image background, a last video clip exists and the blur resources
     * were created by resetBackground; returns true when it drew. It draws the clip without
     * blending, blurs the pre-swap texture into the other one, unbinds, and points squareSprite at
     * the blurred texture. Blending is left disabled.
     */
    protected final boolean drawBlurPass() {
        if (null == this.backgroundTexture && null != this.lastVideoClip && null != this.blurProcessor) {
            this.blurFramebuffer.bind();
            GLES20.glDisable(GLES20.GL_BLEND);
            this.lastVideoClip.drawTo(FilterConfig.offscreenMatrix, this.blurSprite);

            int texture = this.blurFramebuffer.getTextureId();
            this.blurFramebuffer.swap();
            this.blurProcessor.draw(this.blurFramebuffer, texture, FrameFilterUtil.clipQuad.data, FrameFilterUtil.texCoords.data, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            this.squareSprite.textureId = this.blurFramebuffer.getTextureId();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing until createSquareBackground has created the sprite.
     */
    protected final void drawSquare(float[] matrix) {
        if (null != this.squareSprite) {
            FilterRenderer.getPainter(1).draw(this.squareSprite, matrix);
        }

    }

    /**
     * Must run on the render thread with a GL context current. In square process mode the buffer
     * is narrower, e.g. 1280x720 with a screen height of 1920 gives 1280*720/1920 = 480 wide. The
     * filter reads the texture from before swap and writes the other, so exportSprite always gets
     * the final output.
     */
    void renderFrame() {
        if (composeFbo == null) {
            if (squareProcess) {
                int width = videoWidth * videoHeight / FilterConfig.getScreenHeight();
                composeFbo = new Framebuffer(2, width, videoHeight, true);
            } else {
                composeFbo = new Framebuffer(2, videoWidth, videoHeight, true);
            }
            composeFbo.create();
        }
        composeFbo.bind();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawContent();
        if (null != filter) {
            int texture = composeFbo.getTextureId();
            composeFbo.swap();
            filter.draw(composeFbo, texture, FrameFilterUtil.clipQuad.data, FrameFilterUtil.texCoords.data, null);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (null == exportSprite) {
            // Created once with flipped coordinates and kept across frames; only its texture id
            // changes.
            exportSprite = new FilterParams(FrameFilterUtil.clipQuad, FrameFilterUtil.flippedTexCoords);
            exportSprite.viewSized = false;
            exportSprite.setPosition(0, 0, 20);
        }
        exportSprite.textureId = composeFbo.getTextureId();
    }

    /**
     * Creates the sprite only once; repeated calls keep the existing one.
     */
    final void createSquareBackground() {
        if (squareSprite == null) {
            squareSprite = new FilterParams(FrameFilterUtil.clipQuad, FrameFilterUtil.texCoords);
            squareSprite.viewSized = false;
            squareSprite.setPosition(0, 0, 25);
        }
    }

    /**
     * Each resource is created only once, so resetBackground can call this repeatedly.
     */
    private void createSquareBlur() {
        if (blurSprite == null) {
            blurSprite = new FilterParams(FrameFilterUtil.clipQuad, FrameFilterUtil.texCoords);
            blurSprite.viewSized = false;
            blurSprite.setPosition(0, 0, 25);
        }
        if (blurFramebuffer == null) {
            blurFramebuffer = new Framebuffer(2, 512, 512, false);
            blurFramebuffer.create();
        }
        if (blurProcessor == null) {
            blurProcessor = new BlurFilter(10, 10);
            blurProcessor.setSize(512, 512);
            blurProcessor.init();
        }
    }

    /**
     * The texture object is reused between images; a non-null backgroundTexture also makes
     * drawBlurPass skip the blurred video, and mode picks the texture coordinates.
     */
    void applySquareBackground(ImageData image, int mode) {
        createSquareBackground();
        if (backgroundTexture == null) {
            backgroundTexture = new TextureHolder(GLES20.GL_TEXTURE_2D);
        }
        backgroundTexture.load(image);
        squareSprite.textureId = backgroundTexture.id;
        squareSprite.texCoords = FrameFilterUtil.getTexCoords(mode);
    }

    /**
     * Sends message 2 with the current clip count.
     */
    void logCount() {
        MessageHelper.send(2, Integer.valueOf(clips.size()));
    }

    private List<VideoClip> getVideoContents() {
        List<VideoClip> list = new ArrayList<>();
        Iterator<SpriteContainer> iterator = this.clips.iterator();
        while (iterator.hasNext()) {
            SpriteContainer clip = iterator.next();
            EffectLayer effect = clip.effect;
            // Content type 2 marks a video clip, which is why the cast is made.
            if (effect != null && 2 == effect.getContentType()) {
                list.add((VideoClip) clip.effect);
            }
        }
        return list;
    }

    /**
     * Default content is only the subclass overlay; subclasses can override it to draw more.
     */
    protected void drawContent() {
        this.drawOverlay();
    }

    /**
     * composeFbo is refreshed here only with a filter and at least one video clip whose frame is
     * ready; otherwise it keeps its last content.
     */
    final void prepareExport() {
        if (filter != null) {
            boolean hasClips = false;
            Iterator<SpriteContainer> iterator = this.clips.iterator();

            while (iterator.hasNext()) {
                EffectLayer effect = iterator.next().effect;
                if (effect != null && 2 == effect.getContentType() && ((VideoClip) effect).frameReady) {
                    hasClips = true;
                    break;
                }
            }

            if (hasClips) {
                this.renderFrame();
            }
        }

    }

    /**
     * Draws every sprite item whose start time has been reached, in list order so later items land
     * on top, then the handle mesh of the current item, all with projectionMatrix.
     */
    final void drawClips() {
        if (this.sceneManager != null) {
            GLSpriteManager manager = this.sceneManager;
            float[] matrix = this.projectionMatrix;
            if (!manager.items.isEmpty()) {
                GLES20.glEnable(GLES20.GL_BLEND);
                // Uses GL_SRC_ALPHA for sprites with straight alpha, unlike enableBlend.
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
                Painter program = FilterRenderer.getPainter(1);
                for (GLSpriteManager.SpriteItem item : manager.items) {
                    // Items whose start time lies ahead of the current time are not drawn yet.
                    if (!(manager.value < item.startTime)) {
                        program.draw(item.sprite, matrix);
                    }
                }
                if (manager.current != null) {
                    FilterParams sprite = manager.current.sprite;
                    // The handle mesh matrix is rebuilt only when forced or when the sprite
                    // changed. It is centered on the sprite, rotated with it and offset to its
                    // corner. A tap's hit test (on the UI thread) waits for the whole matrix.
                    if (manager.dirty || !sprite.updated) synchronized (manager.mesh) {
                        float[] frame = manager.mesh.getModelMatrix();
                        Matrix.setIdentityM(frame, 0);
                        Matrix.translateM(frame, 0, FilterConfig.getScreenWidth() / 2 + sprite.translateX,
                                FilterConfig.getScreenHeight() / 2 + sprite.translateY, 9.99F);
                        Matrix.rotateM(frame, 0, sprite.angle, 0.0F, 0.0F, 1.0F);
                        float rangeX = sprite.bounds.max - sprite.bounds.min;
                        // Example: bounds from -0.5 to 0.5 (range 1), scaleX 200, not view-sized,
                        // and a handle 40 wide give dx = (200 - 40) / 2 = 80.
                        float dx = ((sprite.viewSized ? rangeX * sprite.scaleX * sprite.viewWidth : rangeX * sprite.scaleX) - manager.size.x) / 2.0F;
                        float rangeY = sprite.bounds.max - sprite.bounds.min;
                        Matrix.translateM(frame, 0, dx, -((sprite.viewSized ? rangeY * sprite.scaleY * sprite.viewHeight : rangeY * sprite.scaleY) - manager.size.y) / 2.0F, 0.0F);
                        Matrix.scaleM(frame, 0, manager.size.x, manager.size.y, 1.0F);
                        Matrix.translateM(frame, 0, -0.5F, -0.5F, 0.0F);
                    }
                    program.draw(manager.mesh, matrix);
                }
            }
        }
    }

    // Keeps the clip with the longest duration.
    private void updateLastVideoClip() {
        // Ties keep the earlier clip because the comparison is strict; if no clip has an effect,
        // lastVideoClip keeps its previous value.
        long longest = -1L;
        for (SpriteContainer clip : this.clips) {
            EffectLayer effect = clip.effect;
            if (effect != null && longest < effect.getTimestamp()) {
                longest = effect.getTimestamp();
                this.lastVideoClip = (TextureClip) effect;
            }
        }
    }

    /**
     * True when the loaded count equals the expected total, including zero of zero.
     */
    public final boolean allClipsLoaded() {
        return this.getCurrentCount() == this.getTotalCount();
    }

    public int getCurrentCount() {
        return this.clips.size();
    }

    /**
     * Pauses drawing, refreshes the global screen size and recenters the square column; e.g. a
     * 1080x1920 screen gives a width of 1080*1080/1920 = 607. The projection uses the view size
     * with square capture and the screen size otherwise. Both branches end with resumeDraw, so a
     * failure here does not leave drawing paused.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        drawPending = true;
        int screenWidth = Dimens.getWidth();
        int screenHeight = Dimens.getHeight();
        FilterConfig.setScreenWidth(screenWidth);
        FilterConfig.setScreenHeight(screenHeight);
        this.viewWidth = width;
        this.viewHeight = height;
        squareWidth = screenWidth * screenWidth / screenHeight;
        squareAlign = 1;
        squareOffsetX = (this.viewWidth - squareWidth) / 2;
        try {
            if (squareCapture) {
                Matrix.orthoM(projectionMatrix, 0, 0.0F, this.viewWidth, this.viewHeight, 0.0F, -1.0F, -30.0F);
            } else {
                Matrix.orthoM(projectionMatrix, 0, 0.0F, screenWidth, screenHeight, 0.0F, -1.0F, -30.0F);
            }
            updateClipRect();
            resumeDraw();
        } catch (Exception e) {
            resumeDraw();
        }
    }

    /**
     * Encoder callbacks for the MP4 export; onSurface has to run before onFrame, because onFrame
     * draws through the EGL surface it creates, and release destroys that surface.
     */
    private final class ExportFrameCallback implements MediaController.ExportListener {
        private int lastPercent = -1;
        private RenderTarget target = null;
        private EglHelper surface = null;

        ExportFrameCallback(RenderTarget target) {
            this.target = target;
        }

        /**
         * Polled by the exporter so onIdle can stop an export between frames.
         */
        @Override
        public final boolean isCancelled() {
            return BaseComposeView.this.cancelled;
        }

        /**
         * Wraps the encoder's input surface in its own EGL surface and makes it current, so every
         * later GL draw goes to the encoder until the window surface is made current again.
         */
        @Override
        public final void onSurface(Surface param) {
            this.surface = new EglHelper(this.target, param);
            this.surface.makeCurrent();
        }

        /**
         * Sets the scene time, renders the composite and draws exportSprite over the background.
         * glFinish completes the GL work before the frame is stamped and swapped to the encoder.
         * Progress is capped at 100 and sent only on change, e.g. 2,500,000 of 10,000,000 gives
         * 25.
         */
        @Override
        public final void onFrame(long presentation, long total) {
            BaseComposeView.this.applyPosition((float) presentation);
            BaseComposeView.this.renderFrame();

            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            enableBlend();
            if (BaseComposeView.this.getExportRotation() == 0) {
                BaseComposeView.this.setViewport(BaseComposeView.this.videoWidth, BaseComposeView.this.videoHeight, FilterConfig.projectionMatrix);
            } else {
                // A rotated export uses the swapped size, matching the output size chosen in
                // onSurfaceReady.
                BaseComposeView.this.setViewport(BaseComposeView.this.videoHeight, BaseComposeView.this.videoWidth, FilterConfig.projectionMatrix);
            }

            // drawBlurPass can leave blending disabled, so it is enabled again before the export
            // sprite is composited over the background.
            enableBlend();
            FilterRenderer.getPainter(1).draw(BaseComposeView.this.exportSprite, FilterConfig.projectionMatrix);
            GLES20.glFinish();
            this.surface.setPresentationTime(presentation * 1000L);
            this.surface.swapBuffers();
            int progress = (int) (presentation * 100L / total);
            if (100 < progress) {
                progress = 100;
            }

            if (progress != this.lastPercent) {
                MessageHelper.send(302, progress);
                this.lastPercent = progress;
            }
        }

        @Override
        public final void release() {
            this.surface.destroy();
        }
    }

    private final class SetFilterTask implements Runnable {
        private Filter filter;

        SetFilterTask(Filter filter) {
            this.filter = filter;
        }

        /**
         * Runs on the render thread: the old filter is released, the new one is sized to the view
         * and initialised, and the composite is rendered again so the change shows at once; a null
         * filter removes filtering.
         */
        @Override
        public final void run() {
            if (null != BaseComposeView.this.filter) {
                BaseComposeView.this.filter.release();
            }

            BaseComposeView.this.filter = this.filter;
            if (null != BaseComposeView.this.filter) {
                BaseComposeView.this.filter.setSize(BaseComposeView.this.viewWidth, BaseComposeView.this.viewHeight);
                BaseComposeView.this.filter.init();
            }

            BaseComposeView.this.renderFrame();
        }
    }

    private final class PlaybackProgressListener implements FrameListener {
        private int lastReported = 0;

        /**
         * A negative total marks the end of playback: the scene rewinds to 0 on the render thread
         * and the activity resets its controls on the UI thread. The UI position is updated only
         * after a move of at least 200 or at 0; e.g. with 1000 last reported, 1150 is skipped and
         * 1200 is sent.
         */
        @Override
        public final void onProgress(long milliseconds, long totalDuration) {
            final int progress = (int) milliseconds;
            if (0L > totalDuration) {
                BaseComposeView.this.queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        BaseComposeView.this.applyPosition(0.0F);
                    }
                });
                RecordActivity activity = BaseComposeView.this.opController.getActivity();
                activity.runOnUiThread(new ResetPlaybackRunnable(activity));
            } else {
                BaseComposeView.this.queueEvent(new Runnable() {
                    @Override
                    public final void run() {
                        BaseComposeView.this.applyPosition((float) progress);
                    }
                });
            }

            if (Math.abs(progress - this.lastReported) >= 200 || progress == 0) {
                this.lastReported = progress;
                BaseComposeView.this.opController.getActivity().updateVideoPosition(this.lastReported);
            }

        }
    }

    private static final class WeakRedrawTask implements Runnable {
        private WeakReference<BaseComposeView> ref;
        private int what;

        WeakRedrawTask(BaseComposeView view, int msg) {
            this.ref = new WeakReference<>(view);
            this.what = msg;
        }

        /**
         * Does nothing if the view has been collected before the task ran.
         */
        @Override
        public final void run() {
            BaseComposeView v = this.ref.get();
            if (null != v) {
                v.dispatchMessage(this.what);
            }

        }
    }

    /**
     * Any failure is reported and yields null. A clip whose init failed, or with index -1 after
     * init, is destroyed and also yields null. Video clips sit one depth above image and sprite
     * clips.
     */
    protected final EffectLayer createClip(int index, boolean isVideo, Object source, int mode) {
        EffectLayer ret = null;

        try {
            // The factory returning null counts as a failure, reported with the source's class or
            // "null".
            if (isVideo) {
                BackgroundAudio input = BackgroundAudio.MediaInputFactory.create(source);
                if (input == null) {
                    throw new RuntimeException("Create videoSource failed! " + (source == null ? "null" : source.getClass()));
                }

                ret = new VideoClip(index, this.clipDepth + 1, input, mode);
            } else if (source instanceof Bitmap) {
                ret = new ImageClip(index, this.clipDepth, (Bitmap) source, mode);
            } else {
                ret = new SpriteClip(index, this.clipDepth, (ImageData) source, mode);
            }

            ret.init();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            if (null != ret) {
                ret.layerIndex = -1;
            }
        }

        if (null == ret) {
            return null;
        } else if (-1 == ret.layerIndex) {
            try {
                ret.destroy();
            } catch (Exception ignored) {
            }

            return null;
        } else {
            return ret;
        }
    }

    protected abstract void addClipInternal(boolean allLoaded, EffectLayer clip);

    public long getAudioDuration() {
        return MediaController.getInstance().audioDecoder.getDuration();
    }

    public abstract boolean handleTap(Effect config);

    /**
     * Returns false when there is no gesture detector. The scale detector runs only with bit 2 of
     * touchMode and the rotation detector only with bit 4, and a rotation-enabled mode always
     * consumes the event; e.g. touchMode 6 feeds both.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (null != this.gestureDetector) {
            boolean handled = this.gestureDetector.onTouchEvent(event);
            boolean result = handled;
            if (null != this.scaleDetector && 2 == (2 & this.touchMode)) {
                boolean scaleResult = this.scaleDetector.onTouchEvent(event);
                if (scaleResult || handled) {
                    result = true;
                }
            }

            ret = result;
            if (null != this.touchHandler && 4 == (4 & this.touchMode)) {
                this.touchHandler.onTouchEvent(event);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Calls a no-argument method named "create" plus the suffix, declared by the runtime class
     * itself, so inherited methods are not found; e.g. "Foo" calls createFoo. A missing or failing
     * method gives null.
     */
    protected final Object invokeCreate(String suffix) {
        Object ret = null;

        Method m;
        try {
            m = this.getClass().getDeclaredMethod("create" + suffix);
            m.setAccessible(true);
        } catch (SecurityException | NoSuchMethodException e) {
            return ret;
        }

        try {
            ret = m.invoke(this);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        }

        return ret;
    }

    /**
     * On the render thread it drops the image background, so drawBlurPass supplies the blurred
     * video instead, and makes sure the background sprite and blur resources exist.
     */
    public final void resetBackground() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                if (null != BaseComposeView.this.backgroundTexture) {
                    BaseComposeView.this.backgroundTexture.release();
                    BaseComposeView.this.backgroundTexture = null;
                }

                BaseComposeView.this.createSquareBackground();
                BaseComposeView.this.createSquareBlur();
            }
        });
    }

    /**
     * Position is in us; the scene manager takes ms. Repeated positions are ignored. Clip
     * alpha is reapplied only when the blend controller reports a reset.
     */
    void applyPosition(float newPosition) {
        // Equal positions are skipped, so repeated seeks to one time do not advance clip
        // animations again.
        if (this.position != newPosition) {
            this.position = newPosition;
            if (null != this.sceneManager) {
                this.sceneManager.setValueIfChanged(newPosition / 1000.0F);
            }

            boolean reset = this.blendController.setValueIfChanged(newPosition);
            float value = this.blendController.value2;

            for (SpriteContainer c : this.clips) {
                EffectLayer effect = c.effect;
                if (effect != null) {
                    effect.advanceAnimation(newPosition);
                    if (reset) {
                        // Alpha is written only after a reset, so keyframe values set between
                        // resets do not overwrite clip alpha on every frame.
                        effect.getTransform().color[3] = value;
                    }
                }
            }
        }
    }

    /**
     * The base view reports ready at all times.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Runs on the render thread through WeakRedrawTask. Message 0 refreshes the scene and falls
     * through to 1, which prepares every clip and resets the blend controller; message 2 only
     * refreshes, 3 resets the current item and posts its state on the EventBus, and 4 prepares the
     * selected clip. Every path, unknown ids included, ends by sending message 7.
     */
    void dispatchMessage(int msgId) {
        switch (msgId) {
            case 0:
                if (null != this.sceneManager) {
                    this.sceneManager.refresh();
                }
                // falls through
            case 1:
                for (SpriteContainer c : clips) {
                    c.prepare();
                }

                this.blendController.reset();
                // Feeds the current value back as a keyframe after the reset and reapplies it to
                // every clip's alpha.
                this.setBlendValue(this.getBlendValue());
                break;
            case 2:
                if (null != this.sceneManager) {
                    this.sceneManager.refresh();
                }
                break;
            case 3:
                if (this.sceneManager != null) {
                    GLSpriteManager sceneManager = this.sceneManager;
                    if (sceneManager.current != null) {
                        sceneManager.current.reset();
                        ParamBag event = sceneManager.current.buildState();
                        EventBus.getDefault().post(event);
                    }
                }
                break;
            case 4:
                if (this.selectedClip != null && this.selectedClip instanceof SpriteContainer) {
                    ((SpriteContainer) this.selectedClip).prepare();
                }
                break;
            default:
                break;
        }

        MessageHelper.send(7, (Object) null);
    }

    /**
     * Ends onFrameDone's throttle wait early so the next frame starts at once.
     */
    public final void wakeRunner() {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }

    }

    /**
     * Queued, so the old filter is released and the new one built on the render thread with the
     * context current.
     */
    public void setFilter(Filter filter) {
        this.queueEvent(new BaseComposeView.SetFilterTask(filter));
    }

    /**
     * Looks up a raw resource by name, e.g. index 3 gives "tex_bg_03"; a missing resource does
     * nothing. It reads and checks the 16-byte PKM header, computes the encoded data size from the
     * width and height, and then queues the background upload to the render thread.
     */
    public void setSquareBackground(int index) {
        String shortName = String.format(Locale.ROOT, "tex_bg_%02d", index);
        int raw = this.getResources().getIdentifier(shortName, "raw", this.getContext().getPackageName());
        if (0 != raw) {
            InputStream stream = this.getResources().openRawResource(raw);

            try {
                try {
                    byte[] buffer = new byte[4096];
                    if (stream.read(buffer, 0, 16) != 16) {
                        throw new IOException("Unable to read PKM file header.");
                    }

                    ByteBuffer header = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
                    ((Buffer) header.put(buffer, 0, 16)).position(0);
                    if (!ETC1.isValid(header)) {
                        throw new IOException("Not a PKM file.");
                    }

                    int width = ETC1.getWidth(header);
                    int height = ETC1.getHeight(header);
                    int length = ETC1.getEncodedDataSize(width, height);
                    ByteBuffer data = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());

                    int offset;
                    int chunk;
                    // Reads the body in chunks of at most 4096 bytes; any short read counts as an
                    // error, which is logged, and nothing is queued.
                    for (offset = 0; offset < length; offset += chunk) {
                        chunk = Math.min(4096, length - offset);
                        if (stream.read(buffer, 0, chunk) != chunk) {
                            throw new IOException("Unable to read PKM file data.");
                        }

                        data.put(buffer, 0, chunk);
                    }

                    ((Buffer) data).position(0);
                    final ImageData image = new ImageData(width, height, data);
                    this.queueEvent(new Runnable() {
                        @Override
                        public final void run() {
                            BaseComposeView.this.applySquareBackground(image, 0);
                        }
                    });
                } catch (IOException e) {
                    Logger.warn("GlUtil", "Could not load texture: " + e);
                }
            } finally {
                try {
                    // The stream is closed whether or not loading succeeded.
                    stream.close();
                } catch (IOException ignored) {
                }

            }

        }
    }


    public final boolean hasBgm() {
        return null != this.bgmUri;
    }

    /**
     * Uris are compared by reference, so a new Uri object for the same track installs the input
     * again; null clears the background audio only when one was set.
     */
    public void setBkgndAudio(Uri trackUri) {
        if (null != trackUri) {
            if (this.bgmUri != trackUri) {
                this.bgmUri = trackUri;
                MediaController.getInstance().setBackgroundAudio(new BackgroundAudio.UriMediaInput(this.bgmUri));
            }
        } else if (null != this.bgmUri) {
            this.bgmUri = null;
            MediaController.getInstance().setBackgroundAudio((BackgroundAudio) null);
        }

    }

    /**
     * Takes a fraction of the audio duration, e.g. 0.25 of 40,000 gives 10,000, and posts the seek
     * to the audio thread; it is ignored without background audio.
     */
    public final void setAudioPosition(float percents) {
        if (this.hasBgm()) {
            MediaController controller = MediaController.getInstance();
            Logger.debug("MediaController", "setBkgndAudioPosition " + percents);
            long audioPosition = (long) (percents * controller.audioDecoder.getDuration());
            AudioWorker player = controller.audioThread;
            player.post(new PlaybackSeekJob(player, audioPosition));
        }

    }

    public long getVideoDuration() {
        return MediaController.getInstance().videoSource.getDuration();
    }
}
