/*
 * Draws a fixed 240×240 countdown: a gray ring, a colored arc that grows clockwise from the top, a
 * dot at the arc's leading end and the remaining whole seconds in the centre. TimedView supplies
 * duration, elapsed and progress and invalidates the view on each tick, so onDraw runs repeatedly.
 * onDraw also plays a tick sound whenever the shown second changes. The sounds and the AudioTrack
 * are set up in onAttachedToWindow only when SettingsStore enables countdown sound, and they are
 * released in onDetachedFromWindow.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextPaint;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.adapter.Callback;
import com.ralsato.ghostlens.util.SettingsStore;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.io.InputStream;

public final class CountdownTickView extends TimedView
{
  /**
   * Byte size of the AudioTrack buffer; loadRawBytes returns arrays of the same 6144 bytes, so
   * each sound write matches the buffer size.
   */
  private final int bufferSize = 6144;
  private final Paint ringPaint;
  private final Paint arcPaint;
  private final Paint textPaint;
  private RectF bounds;
  private float textBaseline;
  private final int radius;
  private final int ringWidth;
  private final int dotRadius;
  private AudioTrack audioTrack;
  private byte[] tickSound;
  private byte[] finalTickSound;
  private int lastSecond;

  public CountdownTickView(Context context, int duration, Callback callback)
  {
    super(context, duration, callback);
    radius = 100;
    ringWidth = 10;
    dotRadius = 10;

    audioTrack = null;
    tickSound = null;
    finalTickSound = null;

    // Starting at -1 means the first onDraw always sees a new second and can play a tick.
    lastSecond = -1;
    bounds = new RectF();


    ringPaint = new Paint();
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setAntiAlias(true);
    ringPaint.setStrokeWidth(ringWidth);
    ringPaint.setStrokeCap(Paint.Cap.SQUARE);
    ringPaint.setColor(Color.LTGRAY);

    arcPaint = new Paint();
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setAntiAlias(true);
    arcPaint.setStrokeWidth(ringWidth);
    arcPaint.setStrokeCap(Paint.Cap.SQUARE);
    arcPaint.setColor(Color.parseColor("#A008D5"));

    textPaint = new TextPaint();
    textPaint.setTextSize(100.0F);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setAntiAlias(true);
    // Offset from the vertical centre to the text baseline: half the text height minus the
    // descent. With ascent -93 and descent 24, (24 + 93) / 2 - 24 = 34.5.
    textBaseline = (textPaint.descent() - textPaint.ascent()) / 2.0F - textPaint.descent();
  }

  /**
   * Returns a 6144-byte array filled by a single read from the raw resource, or null if an
   * IOException is thrown. The array length does not depend on the resource size, so any bytes the
   * read does not reach stay zero.
   */
  private static byte[] loadRawBytes(final Context c, final int rawId) {
    final byte[] bytes = new byte[6144];
    InputStream is = null;
    try {
      is = c.getResources().openRawResource(rawId);
      is.read(bytes);
      return bytes;
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex2) {
          ex2.printStackTrace();
        }
      }
    }
    return null;
  }

  protected final void onAttachedToWindow() {
    final SettingsStore ss = new SettingsStore();
    if (ss.isCountDownSound()) {
      tickSound = loadRawBytes(getContext(), R.raw.tick);
      finalTickSound = loadRawBytes(getContext(), R.raw.tick_final);
      // One loaded sound is enough, because onDraw falls back to the other sound when one is null.
      // The track plays 16-bit mono PCM at 22050 Hz in streaming mode.
      if (tickSound != null || finalTickSound != null) {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

      }
    }
    // The sounds and the track are prepared before the base class handles the attach.
    super.onAttachedToWindow();
  }

  protected final void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Releases the native audio resources. Clearing the fields also lets onDraw skip sound when
    // the view is attached again without sound enabled.
    if (audioTrack != null) {
      audioTrack.release();
      audioTrack = null;
    }
    if (tickSound != null)
      tickSound = null;
    if (finalTickSound != null)
      finalTickSound = null;
  }

  protected final void onDraw(Canvas c)
  {
    super.onDraw(c);
    // These bounds form a square around the centre (120, 120) with radius 100, so the arc lies on
    // the ring. The arc starts at -90°, which is the top; for example, progress 0.25 sweeps 90° to
    // the right-hand side.
    bounds.set(20.0F, 20.0F, 220.0F, 220.0F);
    c.drawCircle(120.0F, 120.0F, 100.0F, ringPaint);
    c.drawArc(bounds, -90.0F, (float)(360.0D * progress), false, arcPaint);
    // Whole seconds left, computed from truncated seconds. For example, duration 5000 and elapsed
    // 2300 give 5 - 2 = 3.
    int secondsLeft = (int)(duration / 1000L - elapsed / 1000L);
    if (secondsLeft != lastSecond) {
      lastSecond = secondsLeft;
      byte[] k;
      if (audioTrack != null) {
        k = null;
        // The final tick sound is preferred for the last three seconds.
        if (lastSecond <= 3) {
          if (finalTickSound != null)
            k = finalTickSound;
          else
            k = tickSound;
        }
        else if (tickSound != null)
          k = tickSound;
        else {
          k = finalTickSound;
        }
        if (k != null) {
          try {
            // The sound bytes are queued before play starts the streaming track; any failure is
            // reported and the countdown keeps drawing.
            audioTrack.write(k, 0, k.length);
            audioTrack.play();
          }  catch (Exception ex) {
            FirebaseCrash.report(ex);
          }
        }
      }
    }
    c.drawText(String.valueOf(secondsLeft), 120.0F, 120.0F + textBaseline, textPaint);
    // Places the dot at the arc's end using angle 2π·progress measured clockwise from the top. For
    // example, progress 0.25 gives (220, 120).
    c.drawCircle((float)(120.0D + 100.0D * Math.sin(2.0D * progress * Math.PI)), (float)(120.0D - 100.0D * Math.cos(2.0D * progress * Math.PI)), 10.0F, arcPaint);
  }

  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The size is fixed at 240×240 and the measure specs are ignored; the drawing coordinates
    // assume exactly this size.
    super.setMeasuredDimension(240, 240);
  }
}
