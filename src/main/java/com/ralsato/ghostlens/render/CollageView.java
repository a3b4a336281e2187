/*
 * Builds and draws a split-screen collage of clips with OpenGL ES, using a tree of SplitGrid nodes
 * whose ClipSprite leaves are the slots. handleTap builds a tree by name through invokeCreate,
 * numbers its ClipSprite leaves with IndexAssigner and selects the first empty slot.
 * addClipInternal then puts each incoming effect layer into the selected slot and moves the
 * selection on, and removeClip selects the emptied slot again. onPrepare, onPostDraw and
 * drawOverlay draw the clips, the selected-slot cutout and the grid lines. Gesture callbacks offer
 * each event to opController first, then post the clip changes through queueEvent.
 */
package com.ralsato.ghostlens.render;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralsato.ghostlens.gl.FilterConfig;
import com.ralsato.ghostlens.gl.FilterParams;
import com.ralsato.ghostlens.gl.FilterRenderer;
import com.ralsato.ghostlens.gl.FrameFilterUtil;
import com.ralsato.ghostlens.gl.GlState;
import com.ralsato.ghostlens.gl.Painter;
import com.ralsato.ghostlens.media.ControllerType;
import com.ralsato.ghostlens.media.Effect;
import com.ralsato.ghostlens.util.Dimens;
import com.ralsato.ghostlens.widget.gesture.RotationGestureDetector;

import java.nio.FloatBuffer;

public final class CollageView
  extends BaseComposeView
{
  /**
   * Red quad built on texCoordBuffer; onPrepare rewrites that buffer with the selected slot's
   * corners before each draw.
   */
  private FilterParams borderMatrix;
  /**
   * Black quad at depth 20, resized to the screen size in updateClipRect.
   */
  private FilterParams frameMatrix;
  /**
   * Root of the slot tree, null until handleTap builds a layout; updateClipRect and
   * onSingleTapConfirmed set its bounds to clipRect.
   */
  protected SplitGrid layout;
  /**
   * Slot that receives the next added effect layer; null when no empty slot was found, and then
   * addClipInternal releases new layers.
   */
  private SpriteContainer selectedItem;
  /**
   * Eight floats holding four x,y corners in the order left-top, right-top, right-bottom,
   * left-bottom, each scaled to 0..1 of the shared canvas rectangle.
   */
  private FloatBuffer texCoordBuffer;
  
  public CollageView(Context context, String type)
  {
    // Split colour is loaded before any layout is built, and the three detectors are stored in
    // inherited fields.
    super(context, type, 3);
    SplitGrid.loadSplitColor(getContext());
    this.gestureDetector = new GestureDetector(getContext(), new GestureHandler());
    this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureHandler());
    this.touchHandler = new RotationGestureDetector(getContext(), new ZoomListener());
    this.frameMatrix = new FilterParams(FrameFilterUtil.vertices, FrameFilterUtil.texCoords);
    this.frameMatrix.setPosition(0.0F, 0.0F, 20.0F);
    this.frameMatrix.setColor(0.0F, 0.0F, 0.0F, 1.0F);
    this.texCoordBuffer = FilterConfig.allocateFloatBuffer(8);
    this.borderMatrix = new FilterParams(new FrameFilterUtil(this.texCoordBuffer, 4, 0.0F, 1.0F, 0), FrameFilterUtil.texCoords);
    this.borderMatrix.setPosition(0.0F, 0.0F, 20.0F);
    this.borderMatrix.setColor(1.0F, 0.0F, 0.0F, 1.0F);
    // Starts at 1.0; its value2 becomes the alpha of every layer added in addClipInternal.
    this.blendController = new KeyframeFloat(1.0F);
  }
  
  // Split layouts; created by name through invokeCreate.
  private SplitGrid createSplit01()
  {
    return new SplitGrid(1, 2);
  }
  
  private SplitGrid createSplit02()
  {
    return new SplitGrid(1, 3);
  }
  
  private SplitGrid createSplit03()
  {
    return new SplitGrid(1, 4);
  }
  
  private SplitGrid createSplit04()
  {
    return new SplitGrid(2, 1);
  }
  
  private SplitGrid createSplit05()
  {
    return new SplitGrid(3, 1);
  }
  
  private SplitGrid createSplit06()
  {
    return new SplitGrid(4, 1);
  }
  
  private SplitGrid createSplit07()
  {
    // The child array fills the outer grid's cells in order: a nested SplitGrid divides that cell
    // again and a ClipSprite is a single slot. In every nested layout here the array length equals
    // the product of the two grid numbers, e.g. 2 and 1 give two children.
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(1, 2);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit08()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(2, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit09()
  {
    return new SplitGrid(2, 2);
  }
  
  private SplitGrid createSplit10()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(3, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit11()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new SplitGrid(1, 2);
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit12()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(2, 2);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit13()
  {
    return new SplitGrid(3, 2);
  }
  
  private SplitGrid createSplit14()
  {
    return new SplitGrid(1, 5);
  }
  
  private SplitGrid createSplit15()
  {
    return new SplitGrid(5, 1);
  }
  
  private SplitGrid createSplit16()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(2, 2);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit17()
  {
    return new SplitGrid(2, 3);
  }
  
  private SplitGrid createSplit18()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(1, 3);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit19()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new SplitGrid(1, 3);
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit20()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(2, 3);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit21()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new SplitGrid(3, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit22()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(3, 2);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit23()
  {
    return new SplitGrid(3, 3);
  }
  
  private SplitGrid createSplit24()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    // Same shapes as createSplit07 with the children swapped, so the single ClipSprite takes the
    // first cell and the nested grid the second.
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(1, 2);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit25()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(2, 1);
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit26()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(1, 3);
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit27()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(3, 1);
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit28()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new SplitGrid(1, 2);
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit29()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(2, 2);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit30()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(1, 2);
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit31()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new SplitGrid(2, 1);
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit32()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(2, 2);
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit33()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(3, 1);
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit34()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(1, 3);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit35()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new SplitGrid(1, 3);
    return new SplitGrid(3, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit36()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(2, 3);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit37()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new SplitGrid(3, 1);
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit38()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(3, 2);
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit39()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new SplitGrid(2, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit40()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(2, 1);
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit41()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(1, 4);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit42()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(1, 4);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit43()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new SplitGrid(4, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit44()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(4, 1);
    return new SplitGrid(1, 2, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit45()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new SplitGrid(4, 1);
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit46()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new ClipSprite();
    arrayOfTouchableLayer[2] = new SplitGrid(4, 1);
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit47()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[3];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(4, 1);
    arrayOfTouchableLayer[2] = new ClipSprite();
    return new SplitGrid(1, 3, arrayOfTouchableLayer);
  }
  
  private SplitGrid createSplit48()
  {
    TouchableLayer[] arrayOfTouchableLayer = new TouchableLayer[2];
    arrayOfTouchableLayer[0] = new ClipSprite();
    arrayOfTouchableLayer[1] = new SplitGrid(3, 3);
    return new SplitGrid(2, 1, arrayOfTouchableLayer);
  }
  
  private void drawItems()
  {
    // An empty clip list draws nothing and leaves the draw mode unchanged.
    if (!this.clips.isEmpty())
    {
      // Only the first clip in the list, the earliest one added, is drawn under mode 2; the mode
      // switches to 1 for every later clip, so the order of clips matters.
      GlState.setDrawMode(2);
      this.clips.get(0).applyTransform(this.projectionMatrix, this.opController);
      GlState.setDrawMode(1);
      for (int i = 1; i < this.clips.size(); i++)
      {
        this.clips.get(i).applyTransform(this.projectionMatrix, this.opController);
      }
    }
  }
  
  // Selects the first sprite slot that has no effect yet.
  private void selectNextEmptySlot()
  {
    // Cleared first, so when every SpriteContainer already has an effect the selection ends up
    // null.
    this.selectedItem = null;
    this.layout.accept(new TouchableLayer.Visitor()
    {
      @Override
      public final boolean visit(TouchableLayer layer)
      {
        if ((layer instanceof SpriteContainer) && (layer.effect == null))
        {
          CollageView.this.selectedItem = (SpriteContainer)layer;
          // Returning true reports the match; IndexAssigner returns false on every node instead.
          return true;
        }
        return false;
      }
    });
  }
  
  @Override
  protected final void addClipInternal(boolean allLoaded, EffectLayer layer)
  {
    // With no selected slot, for example after every slot is filled, the incoming layer is
    // released and not added.
    if (this.selectedItem == null)
    {
      layer.release();
    }
    else
    {
      this.selectedItem.setEffect(layer);
      // Alpha channel of the layer's transform colour comes from the blend controller.
      layer.getTransform().color[3] = this.blendController.value2;
      // The slot, not the layer, goes into clips, so drawItems and removeClip work on slots.
      this.clips.add(this.selectedItem);
      // When allLoaded is true the selection stays on the slot just filled; otherwise it moves to
      // the next empty one.
      if (!allLoaded) {
        selectNextEmptySlot();
      }
    }
  }
  
  @Override
  public final boolean handleTap(Effect effect)
  {
    boolean created = false;
    if (effect != null)
    {
      // Layout, slot count and clips are reset before building, so an unknown name leaves no
      // layout and the method returns false.
      this.layout = null;
      this.totalCount = 0;
      clearClips();
      Object split = invokeCreate(effect.name);
      if (split != null)
      {
        this.layout = ((SplitGrid)split);
        // Selection runs before numbering; both walk the new tree.
        selectNextEmptySlot();
        IndexAssigner assigner = new IndexAssigner();
        this.layout.accept(assigner);
        // totalCount becomes the number of ClipSprite leaves, e.g. a tree with three leaves
        // numbers them 0, 1, 2 and sets totalCount to 3.
        this.totalCount = assigner.nextIndex;
        created = true;
      }
    }
    return created;
  }
  
  @Override
  public final void onPostDraw()
  {
    // Nothing is drawn while drawPending is set.
    if (!this.drawPending)
    {
      prepareExport();
      // Cleared to fully transparent black, which the square pass below relies on.
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      enableBlend();
      setViewport(this.viewWidth, this.viewHeight, null);
      if (this.opController != null)
      {
        // In square mode the viewport covers squareWidth pixels starting at squareOffsetX over the
        // full height; otherwise it covers clipRect.
        if (this.squareProcess) {
          GlState.setViewport(this.squareOffsetX, 0.0F, this.squareWidth, this.viewHeight);
        } else {
          GlState.setViewport(this.clipRect.left, this.clipRect.top, this.clipRect.width(), this.clipRect.height());
        }
        this.opController.onOptionsChanged(this);
        // Grid lines are drawn only when the controller's mode is not NONE, with normal alpha
        // blending and a 3 dp line width.
        if (ControllerType.NONE != this.opController.getMode())
        {
          GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
          GLES20.glLineWidth(Dimens.dpToPx(3));
          Painter painter = FilterRenderer.getPainter(8);
          this.layout.draw(painter, this.projectionMatrix);
        }
      }
      if (this.squareProcess)
      {
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        // Blending is off during the blur pass; the viewport is set back to the full view when
        // drawBlurPass returns true.
        GLES20.glDisable(GLES20.GL_BLEND);
        if (drawBlurPass()) {
          GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // With source weight 1 - destination alpha and destination weight destination alpha, the
        // square shows only where the frame is still transparent: a pixel of alpha 0 takes the
        // square's colour, a pixel of alpha 1 keeps the collage.
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        drawSquare(FilterConfig.projectionMatrix);
      }
    }
  }
  
  @Override
  public final void onPrepare()
  {
    // Dark grey background at alpha 0.8 behind the slots.
    GLES20.glClearColor(0.1F, 0.1F, 0.1F, 0.8F);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glEnable(GLES20.GL_BLEND);
    if (this.selectedItem != null)
    {
      // With every blend factor zero the quad writes zeros, so the selected slot's rectangle
      // becomes fully transparent against the grey.
      GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);
      // Assumes the selected slot is a ClipSprite; the cast fails for any other SpriteContainer.
      ClipSprite slot = (ClipSprite)this.selectedItem;
      FloatBuffer corners = this.texCoordBuffer;
      float left;
      float right;
      float top;
      float bottom;
      // The corners are written only when the buffer holds exactly four x,y pairs.
      if (8 == corners.capacity())
      {
        Rect canvas = ClipSprite.getSharedRect();
        // Pixel bounds become fractions of the canvas, e.g. left 0 and right 540 on a 1080-wide
        // canvas give 0.0 and 0.5.
        left = (float)slot.bounds.left / canvas.width();
        right = (float)slot.bounds.right / canvas.width();
        top = (float)slot.bounds.top / canvas.height();
        bottom = (float)slot.bounds.bottom / canvas.height();
        corners.put(0, left);
        corners.put(1, top);
        corners.put(2, right);
        corners.put(3, top);
        corners.put(4, right);
        corners.put(5, bottom);
        corners.put(6, left);
        corners.put(7, bottom);
      }
      FilterRenderer.getPainter(0).draw(this.borderMatrix, FilterConfig.OVERLAY_MATRIX);
    }
    // Normal alpha blending is restored before the clips are drawn over the background and cutout.
    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
    drawItems();
  }
  
  @Override
  public final void setEdgeSize(int size)
  {
    // The edge is doubled, then turned into a fraction of the screen width, e.g. size 2 at density
    // 3 on a 1080-pixel screen gives 3 * 4 / 1080, about 0.011.
    int doubled = 2 * size;
    GlState.setEdgeWidth(getContext().getResources().getDisplayMetrics().density * doubled / FilterConfig.getScreenWidth());
    // The parent also gets the doubled size, not the original.
    super.setEdgeSize(doubled);
  }
  
  @Override
  protected final void updateClipRect()
  {
    // The parent updates clipRect first, so the layout below is sized to the current rectangle.
    super.updateClipRect();
    if (this.layout != null)
    {
      // The bottom inset is 0 in square mode and 60 dp otherwise, and it is set before setBounds
      // so the new bounds take it into account.
      if (isSquareMode()) {
        SplitGrid.setBottomInset(0);
      } else {
        SplitGrid.setBottomInset((int)Dimens.dpToPx(60));
      }
      this.layout.setBounds(this.clipRect);
    }
    if (this.frameMatrix != null) {
      this.frameMatrix.resize(FilterConfig.getScreenWidth(), FilterConfig.getScreenHeight());
    }
  }
  
  @Override
  protected final void drawContent()
  {
    // Draws into the compose framebuffer, so the viewport matches that framebuffer's size, not the
    // view's.
    GlState.setViewport(0.0F, 0.0F, this.composeFbo.width, this.composeFbo.height);
    drawOverlay();
  }
  
  @Override
  public final void drawOverlay()
  {
    GLES20.glEnable(GLES20.GL_BLEND);
    // Additive blending with all factors one: each clip's colour and alpha are summed onto what is
    // already there.
    GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
    drawItems();
    drawClips();
  }
  
  @Override
  protected final void removeClip(SpriteContainer clip)
  {
    super.removeClip(clip);
    // The emptied slot becomes the selection, so the next added clip goes back into it.
    this.selectedItem = clip;
  }
  
  private final class GestureHandler
    extends GestureDetector.SimpleOnGestureListener
  {
    private GestureHandler() {}
    
    @Override
    public final boolean onDown(MotionEvent event)
    {
      boolean handled = true;
      // With no controller the touch mode falls back to 0; otherwise the controller decides.
      if (CollageView.this.opController == null) {
        CollageView.this.touchMode = 0;
      } else {
        CollageView.this.touchMode = CollageView.this.opController.handleTouch(event);
      }
      // Mode 8 leaves the gesture unhandled, so no scroll or tap follows from this down event.
      if (8 == CollageView.this.touchMode)
      {
        handled = false;
      }
      else if (CollageView.this.touchMode == 0)
      {
        // Hit-testing runs only for a single pointer, using the touch point mapped into layout
        // coordinates.
        if (1 == event.getPointerCount())
        {
          PointF point = CollageView.this.mapTouchPoint(event.getX(), event.getY());
          TouchableLayer hit = CollageView.this.layout.hitTest((int)point.x, (int)point.y);
          if (hit != CollageView.this.selectedClip)
          {
            CollageView.this.selectedClip = hit;
            // Tapping a different slot that is still empty only selects it as the next one to fill
            // and returns false, so the gesture does not go on to move anything.
            if ((CollageView.this.selectedClip != CollageView.this.selectedItem) && ((CollageView.this.selectedClip instanceof SpriteContainer)) && (CollageView.this.selectedClip.effect == null))
            {
              CollageView.this.selectedItem = ((SpriteContainer)CollageView.this.selectedClip);
              return false;
            }
          }
        }
        // Without a hit clip and outside square mode the gesture is dropped; otherwise mode 3 is
        // set for the drag that follows.
        if ((CollageView.this.selectedClip == null) && (!CollageView.this.squareProcess)) {
          handled = false;
        } else {
          CollageView.this.touchMode = 3;
        }
      }
      return handled;
    }
    
    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
    {
      // The controller gets the scroll first; only when it is absent or declines does the selected
      // clip move.
      if ((CollageView.this.opController == null) || (!CollageView.this.opController.onScroll(distanceX, distanceY))) {
        CollageView.this.queueEvent(new Runnable()
        {
          // Mapped when the runnable is created, on the thread that delivers the touch event, so
          // the GL-thread code uses the point from this scroll event.
          PointF origin = CollageView.this.mapTouchPoint(e2.getX(), e2.getY());
          
          @Override
          public final void run()
          {
            if (CollageView.this.selectedClip != null) {
              CollageView.this.selectedClip.onScroll(this.origin.x, this.origin.y, distanceX, distanceY);
            }
          }
        });
      }
      // Always reports the scroll as handled, even when nothing is selected.
      return true;
    }
    
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
      // A tap that changes the square offset re-lays out the slots on the GL thread instead of
      // reaching the clip.
      if (CollageView.this.updateSquareOffset((int)event.getX())) {
        CollageView.this.queueEvent(new Runnable()
        {
          @Override
          public final void run()
          {
            CollageView.this.layout.setBounds(CollageView.this.clipRect);
          }
        });
      } else if (CollageView.this.selectedClip != null) {
        // Otherwise the tap goes to the selected clip together with the controller.
        CollageView.this.selectedClip.onTouch(CollageView.this.opController, event);
      }
      return true;
    }
  }
  
  private final class IndexAssigner
    implements TouchableLayer.Visitor
  {
    /**
     * Next number to give out; after a walk it equals the number of ClipSprite leaves seen.
     */
    int nextIndex = 0;
    
    private IndexAssigner() {}
    
    @Override
    public final boolean visit(TouchableLayer layer)
    {
      // Only ClipSprite leaves get a number, in visiting order, and false is returned for every
      // node.
      if ((layer instanceof ClipSprite))
      {
        ((ClipSprite)layer).blendValue = this.nextIndex;
        this.nextIndex = (1 + this.nextIndex);
      }
      return false;
    }
  }
  
  private final class ScaleGestureHandler
    extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    private ScaleGestureHandler() {}
    
    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
      boolean handled = true;
      final float factor = detector.getScaleFactor();
      // The controller's onFling receives the scale factor first; only when it is absent or
      // declines is the selected sprite scaled.
      if ((CollageView.this.opController == null) || (!CollageView.this.opController.onFling(factor)))
      {
        if ((CollageView.this.selectedClip != null) && ((CollageView.this.selectedClip instanceof SpriteContainer))) {
          CollageView.this.queueEvent(new Runnable()
          {
            @Override
            public final void run()
            {
              // Checked again on the GL thread because selectedClip can change between posting and
              // running; a slot with no effect is skipped.
              if ((CollageView.this.selectedClip != null) && ((CollageView.this.selectedClip instanceof SpriteContainer)))
              {
                EffectLayer effect = CollageView.this.selectedClip.effect;
                if (effect != null) {
                  // The same factor on both axes keeps the aspect ratio, e.g. 1.1 enlarges the
                  // effect by 10 % each way.
                  effect.scale(factor, factor);
                }
              }
            }
          });
        } else {
          // Returns false when no sprite is selected, so the detector reports the scale as
          // unhandled.
          handled = false;
        }
      }
      return handled;
    }
  }
  
  private final class ZoomListener
    extends RotationGestureDetector.RotationListener
  {
    private ZoomListener() {}
    
    @Override
    public final boolean onRotate(RotationGestureDetector detector)
    {
      float rotation = detector.getRotation();
      // The rotation angle goes to the controller's onScale; without a controller the rotation is
      // unhandled and returns false.
      return (CollageView.this.opController != null) && (CollageView.this.opController.onScale(rotation));
    }
  }
}
