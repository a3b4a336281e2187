/*
 * Manages overlay sprites drawn as textured quads. Images and GIFs are turned into textures cached
 * by key, wrapped in SpriteItem meshes and kept in a list whose last entry is the selected sprite.
 * Cached textures and GIF decoders are shared between items through reference counts, which items
 * give back on release. Each selection change posts a ParamBag on the EventBus: type 1 carries the
 * sprite's state, type 2 means nothing is selected. Work from other threads goes through
 * renderThread (postSetCurrent, BlendHolder, RemoveSpriteTask), and time values passed to
 * setValueIfChanged drive every item, with GIF items mapping time to a frame.
 */
package com.ralsato.ghostlens.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterItem;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.TextureHolder;
import com.ralsato.ghostlens.texture.image.ImageData;
import com.ralsato.ghostlens.media2.ImageProcessor;
import com.ralsato.ghostlens.payload.ParamBag;
import com.ralsato.ghostlens.util.BitmapLoader;
import com.ralsato.ghostlens.util.Dimens;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifTexImage2D;
import pl.droidsonroids.gif.InputSource;

public final class GLSpriteManager extends ChangeTrackedFloat {

    /**
     * GIF decoders by key; each counts the sprites using it and is recycled when that count
     * reaches zero.
     */
    Map<String, CachedGif> gifCache;
    /**
     * Uploaded image textures by key; createMesh adds one reference per sprite.
     */
    Map<String, TextureHolder> textureCache = new HashMap<>();
    /**
     * The selected item is moved to the end by setCurrent, and RemoveSpriteTask selects the last
     * entry.
     */
    List<SpriteItem> items = new ArrayList<>();
    SpriteItem current;
    boolean dirty = false;
    /**
     * texture, mesh and size are built together on the first createMesh call and cleared by
     * release.
     */
    TextureHolder texture;
    PointF size;
    /**
     * One BlendHolder shared by every item, created lazily by createMesh.
     */
    BlendHolder blend = null;
    FilterParams mesh;
    RunnablePoster renderThread;

    static void showOutOfMemory() {
        MessageHelper.send(1, R.string.msg_err_out_of_resource);
    }

    public GLSpriteManager(RunnablePoster renderThread) {
        this.gifCache = new HashMap<>();
        this.renderThread = renderThread;
    }


    /**
     * Adds one reference to textureHolder and returns a full-screen mesh scaled so the texture
     * keeps its aspect and its longer relative side spans 0.3 of the view. E.g. a 540x480 texture
     * on a 1080x1920 view gives scaleX 0.5 and scaleY 0.25, so the mesh is scaled by 0.3 and 0.15:
     * 324x288 px, the same 1.125 ratio.
     */
    final FilterParams createMesh(TextureHolder textureHolder) {

        if (this.texture == null) {
            int viewWidth = FilterConfig.getScreenWidth();
            int viewHeight = FilterConfig.getScreenHeight();

            // The icon texture and its mesh are loaded once and reused until release.
            this.texture = TextureHolder.load(BaseApplication.getInstance().getResources(), android.R.drawable.ic_delete);
            this.mesh = new FilterParams(FrameFilterUtil.vertices, FrameFilterUtil.texCoords);
            this.mesh.resize(viewWidth, viewHeight);
            this.size = new PointF();
            this.size.x = Dimens.dpToPx(40);
            // Height follows the icon's aspect ratio at a fixed 40 dp width.
            this.size.y = this.size.x * this.texture.height / this.texture.width;
            this.mesh.textureId = this.texture.id;
        }

        if (blend == null) {
            blend = new BlendHolder(this);
        }

        int viewWidth = FilterConfig.getScreenWidth();
        int viewHeight = FilterConfig.getScreenHeight();
        textureHolder.refCount++;
        FilterParams mesh = new FilterParams(FrameFilterUtil.vertices, FrameFilterUtil.texCoords);
        mesh.resize(viewWidth, viewHeight);
        float scaleX = (float) textureHolder.width / (float) viewWidth;
        float scaleY = (float) textureHolder.height / (float) viewHeight;
        float scale;
        if (scaleX > scaleY) {
            scale = 0.3f;
            mesh.scale(0.3f, scale * scaleY / scaleX);
        } else {
            scale = 0.3f;
            mesh.scale(scale * scaleX / scaleY, scale);
        }
        mesh.setPosition(0, 0, 10.0f);
        if (FilterConfig.needsOffset()) {
            // Moves the mesh down by half the height excess: 1920 minus 1080 gives -420 px.
            FilterParams.translate(mesh, 0, -(viewHeight - viewWidth) / 2, 0);
        }
        mesh.apply();
        mesh.textureId = textureHolder.id;
        return mesh;
    }

    /**
     * Returns false only when a .jpg is handed to ImageProcessor; every other path returns true,
     * including failures and unknown source types. A sprite is created only after a texture is
     * found or uploaded.
     */
    public final boolean loadImage(Object source, String key) {
        TextureHolder textureHolder = textureCache.get(key);
        if (textureHolder == null) {
            if (source == null) {
                // The loader is chosen from the key's last four characters, lower-cased; ".jpeg"
                // and ".png" fall to the default decoder.
                String end = key.substring(key.length() - 4).toLowerCase();
                switch (end) {
                    case ".jpg":
                        ImageProcessor processor = ImageProcessor.getInstance();
                        processor.load(key, false, 4);
                        return false;
                    case ".gif":
                        // loadGif builds its own sprite, so this path skips the texture cache.
                        loadGif(key, new InputSource.FileSource(key));
                        return true;
                    default:
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapLoader.loadBitmap(key);
                        } catch (Exception e) {
                            Logger.error("GLSpriteManager", "Decode image failed!");
                            FirebaseCrash.report(e);
                            bitmap = null;
                        }
                        if (bitmap == null) {
                            MessageHelper.send(1, R.string.msg_err_open_image);
                            return true;
                        }
                        textureHolder = new TextureHolder(GLES20.GL_TEXTURE_2D);
                        textureHolder.load(bitmap);
                        // Once uploaded, the bitmap's pixels are no longer needed.
                        bitmap.recycle();
                        break;
                }
            } else if (source instanceof ImageData) {
                textureHolder = new TextureHolder(GLES20.GL_TEXTURE_2D);
                textureHolder.load((ImageData) source);
            } else if (source instanceof Bitmap) {
                textureHolder = new TextureHolder(GLES20.GL_TEXTURE_2D);
                textureHolder.load((Bitmap) source);
                ((Bitmap) source).recycle();
            } else {
                return true;
            }
            // A GL failure after upload discards the new texture and adds nothing to the cache.
            if (!FilterConfig.isGlOk()) {
                textureHolder.release();
                showOutOfMemory();
                return true;
            }
            textureCache.put(key, textureHolder);
        } else if (source != null && (source instanceof Bitmap)) {
            ((Bitmap) source).recycle();
        }
        // A cache hit recycles a given Bitmap and reuses the cached texture.
        SpriteItem spriteItem = new SpriteItem(createMesh(textureHolder), key);

        setCurrent(spriteItem);
        return true;
    }

    /**
     * Lets every sprite give back its texture and GIF, then frees every cached texture no matter
     * its reference count.
     */
    public final void release() {
        for (SpriteItem item : items) {
            item.releaseTexture();
        }
        items.clear();
        for (Map.Entry<String, TextureHolder> entry : this.textureCache.entrySet()) {
            entry.getValue().release();
        }
        textureCache.clear();
        // Type 2 is posted only if a sprite was selected.
        if (current != null) {
            current = null;
            ParamBag paramBag = new ParamBag(2);
            EventBus.getDefault().post(paramBag);
        }

        if (this.texture != null) {
            this.texture.release();
            this.texture = null;
            this.mesh = null;
        }
    }

    /**
     * Selecting the current item again does nothing. A non-null item is moved to the end of items
     * and its state posted; null posts type 2.
     */
    final void setCurrent(SpriteItem item) {
        if (item != current) {
            current = item;
            dirty = true;
            if (current != null) {
                try {
                    items.remove(current);
                    items.add(current);
                } catch (Exception e) {

                }
                ParamBag paramBag = current.buildState();
                EventBus.getDefault().post(paramBag);
            } else {
                ParamBag paramBag = new ParamBag(2);
                EventBus.getDefault().post(paramBag);
            }
        }
    }

    /**
     * Defers the selection to renderThread so the change runs there.
     */
    public final void postSetCurrent(final SpriteItem item) {
        this.renderThread.queueEvent(new Runnable() {
            @Override
            public final void run() {
                setCurrent(item);
            }
        });
    }

    public final void logCache() {

        for (Map.Entry<String, TextureHolder> entry : textureCache.entrySet()) {
            Logger.debug("png", entry.getKey());
        }

        for (Map.Entry<String, CachedGif> entry : gifCache.entrySet()) {
            Logger.debug("gif", entry.getKey());
        }
    }

    /**
     * Reuses a cached decoder when one exists. Each sprite gets its own texture sized to the GIF,
     * with empty RGBA storage that setFrame fills. If GL reports an error, the new texture and the
     * decoder reference are given back, and the decoder is dropped when unused.
     */
    final void loadGif(String key, InputSource gifInfo) {
        CachedGif gif = gifCache.get(key);
        if (gif == null) {
            try {
                gif = new CachedGif(gifInfo);
            } catch (IOException e) {
                FirebaseCrash.report(e);
                showOutOfMemory();
                return;
            }
            gifCache.put(key, gif);
        }

        gif.refCount++;
        TextureHolder th = new TextureHolder();
        int width = gif.getWidth();
        int height = gif.getHeight();
        th.width = width;
        th.height = height;
        th.bind();
        GLES20.glTexImage2D(th.target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        if (FilterConfig.isGlOk()) {
            FilterParams mesh = createMesh(th);
            SpriteItem item = new GifSpriteItem(mesh, key, th, gif);
            setCurrent(item);
        } else {
            th.release();
            if (gif.releaseRef() <= 0) {
                gif.recycle();
                gifCache.remove(key);
            }
        }
    }

    @Override
    public final boolean setValueIfChanged(float value) {
        // Items are advanced only when the value changed.
        if (!super.setValueIfChanged(value)) {
            return false;
        }
        for (FilterItem item : this.items) {
            item.update(value);
        }
        return true;
    }

    /**
     * Resets every item, then reposts the selected sprite's state so listeners match it.
     */
    public final void refresh() {
        for (FilterItem item : this.items) {
            item.reset();
        }
        if (current != null) {
            ParamBag paramBag = current.buildState();
            EventBus.getDefault().post(paramBag);
        }
    }


    public class SpriteItem extends FilterItem {

        String key;
        /**
         * Offset subtracted from the time before a GIF frame is picked; 0 after reset.
         */
        int startTime;

        public SpriteItem(FilterParams filterParams, String key) {
            super(filterParams);
            this.startTime = 0;
            this.key = key;
        }

        @Override
        public void reset() {
            super.reset();
            this.startTime = 0;
        }

        /**
         * Handles only SPRITE_START_TIME, whose value must be an Integer; other names return
         * false.
         */
        public boolean setOption(String name, Object value) {
            if (!name.equals("SPRITE_START_TIME")) {
                return false;
            }
            this.startTime = ((Integer) value).intValue();
            return true;
        }

        /**
         * Converts the sprite's alpha to 0..255 and stores it in the shared BlendHolder, then
         * places the holder itself in the bag so a receiver can set alpha back. E.g. alpha 0.5
         * gives 127 after truncation.
         */
        public ParamBag buildState() {
            ParamBag paramBag = new ParamBag(1);
            blend.blendValue = (int) (sprite.color[3] * 255.0f);
            BlendHolder blendHolder = blend;
            if (paramBag.values == null) {
                paramBag.values = new HashMap<>();
            }
            paramBag.values.put("SPRITE_ALPHA", blendHolder);
            paramBag.putInt("SPRITE_START_TIME", startTime);
            return paramBag;
        }


        /**
         * Drops one reference, never going below zero, and frees and uncaches the texture when
         * none remain.
         */
        void releaseTexture() {
            TextureHolder th = textureCache.get(key);
            if (th != null) {
                if (th.refCount > 0) {
                    th.refCount--;
                }
                if (th.refCount <= 0) {
                    th.release();
                    textureCache.remove(key);
                }
            }
        }
    }



    /**
     * Carries the selected sprite's alpha to listeners and applies their changes on the render
     * thread. It holds the manager weakly; if the manager is gone, message type 6 is sent instead.
     */
    private static final class BlendHolder implements Blendable {
        private WeakReference<GLSpriteManager> owner;
        int blendValue;


        @Override
        public final int getBlendValue() {
            return this.blendValue;
        }
        BlendHolder(GLSpriteManager owner) {
            this.owner = new WeakReference<>(owner);
            this.blendValue = 0;
        }
        @Override
        public final void setBlendValue(int value) {
            this.blendValue = value;
            final GLSpriteManager manager = (GLSpriteManager) this.owner.get();
            if (manager == null) {
                MessageHelper.send(6, null);
                return;
            }
            // The alpha goes to whichever item is current when the task runs, not when the value
            // was set.
            manager.renderThread.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    if (manager.current != null) {
                        manager.current.setAlpha(((float) value) / 255.0f);
                    }
                }
            });
        }
    }

    final class CachedGif extends GifTexImage2D {

        int refCount = 0;

        public CachedGif(InputSource source) throws IOException {
            super(source, null);
        }

        /**
         * Decrements without going below zero and returns the remaining count.
         */
        public final int releaseRef() {
            if (this.refCount > 0) {
                this.refCount--;
            }
            return this.refCount;
        }
    }

    private final class GifSpriteItem extends SpriteItem {

        private int speed = 0;
        /**
         * lastFrame starts at -1 so the first setFrame(0) always uploads.
         */
        private int frameCount = 0, duration = 0, lastFrame = -1;

        /**
         * Owned by this item alone and not in textureCache, so releaseTexture frees it directly.
         */
        private TextureHolder texture;

        private boolean loop = true;

        private CachedGif gif;

        public GifSpriteItem(FilterParams filterParams, String key, TextureHolder texture, CachedGif gif) {
            super(filterParams, key);
            this.texture = texture;
            this.gif = gif;
            this.frameCount = this.gif.getNumberOfFrames();
            this.duration = this.gif.getDuration();
            setFrame(0);
        }

        /**
         * Clamps frame into 0..frameCount-1 and uploads it only when it differs from the last
         * uploaded frame.
         */
        private void setFrame(int frame) {
            if (frame >= this.frameCount) {
                frame = this.frameCount - 1;
            } else if (frame < 0) {
                frame = 0;
            }
            if (frame != this.lastFrame) {
                this.texture.bind();
                try {
                    // seekToFrame throws IndexOutOfBoundsException for a frame out of range.
                    this.gif.seekToFrame(frame);
                    GifTexImage2D source = this.gif;
                    int target = this.texture.target;
                    source.glTexImage2D(target, 0);
                    this.lastFrame = frame;
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        }

        @Override
        final void releaseTexture() {
            CachedGif cache = gifCache.get(key);
            if (cache != null && cache.releaseRef() <= 0) {
                gifCache.remove(key);
                cache.recycle();
            }
            if (this.texture != null) {
                this.texture.release();
            }
        }

        // Maps the elapsed time to a frame index, wrapping around when looping
        private void updateFrame() {
            int targetFrame = 0;
            // Time before startTime clamps to 0, showing the first frame.
            int start = ((int) this.time) - this.startTime;
            if (start < 0) {
                start = 0;
            }
            // speed 0 uses duration; a positive speed divides it, rounding up; a negative speed
            // multiplies it. E.g. a duration of 10 at speed 3 gives 4, at speed -2 gives 20.
            int totalTime = this.speed == 0 ? this.duration : this.speed > 0 ? ((this.speed - 1) + this.duration) / this.speed : this.duration * (-this.speed);
            // Without looping, a late time gives an index past the end, which setFrame clamps to
            // the last frame. E.g. duration 1000, 10 frames, start 2250: looping gives 250 and
            // frame 2; not looping gives 22, shown as frame 9.
            if (loop && start >= totalTime) {
                start %= totalTime;
            }
            // Assumes totalTime is not zero; a GIF reporting 0 for getDuration() would divide by zero.
            targetFrame = (start * this.frameCount) / totalTime;
            setFrame(targetFrame);
        }

        @Override
        public final void reset() {
            super.reset();
            this.loop = true;
            this.speed = 0;
        }

        @Override
        public final boolean setOption(String name, Object value) {
            boolean succ = true;
            switch (name) {
                case "SPRITE_LOOP":
                    this.loop = ((Boolean) value).booleanValue();
                    break;
                case "SPRITE_SPEED":
                    this.speed = ((Integer) value).intValue();
                    break;
                default:
                    return super.setOption(name, value);
            }
            updateFrame();
            return succ;
        }

        @Override
        public final boolean update(float time) {
            boolean refreshed = super.update(time);
            updateFrame();
            return refreshed;
        }

        @Override
        public final ParamBag buildState() {
            ParamBag baseState = super.buildState();
            ParamBag withSpeed = baseState.putInt("SPRITE_SPEED", this.speed);
            boolean loop = this.loop;
            if (withSpeed.values == null) {
                withSpeed.values = new HashMap<>();
            }
            withSpeed.values.put("SPRITE_LOOP", loop);
            return baseState;
        }
    }

}
