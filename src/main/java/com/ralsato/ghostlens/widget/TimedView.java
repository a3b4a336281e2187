/*
 * Base view that measures time from its construction and exposes duration, elapsed and progress to
 * subclasses. A runnable posted in the constructor repeats every 16 ms while the view has a parent
 * and invalidates it each time. Once the duration has passed, it sets progress to 1, calls the
 * callback and stops. Detaching the view removes the pending runnable.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.view.View;

import com.ralsato.ghostlens.adapter.Callback;

public abstract class TimedView extends View
{
  protected long duration = 5000L;
  protected long elapsed;
  protected double progress;
  private Callback listener;
  private long startTime;
  private long lastTick;
  private final Runnable tickRunnable;

  public TimedView(Context context, int duration, Callback callback)
  {
    super(context);
    listener = callback;
    this.duration = duration;
    startTime = System.currentTimeMillis();
    lastTick = startTime;
    // Updates the progress about every 16 ms until the duration has passed.
    tickRunnable = new Runnable() {
      public final void run() {
        // Without a parent the runnable does not repost, so ticking stops.
        if (getParent() != null) {
          lastTick = System.currentTimeMillis();
          long l = TimedView.this.duration;
          // The duration must be positive because it is used as the modulus. On the last tick
          // elapsed wraps around; for example, 5010 ms into a 5000 ms duration gives 10.
          elapsed = ((lastTick - startTime) % l);
          invalidate();
          if (lastTick - startTime >= l) {
            progress = 1.0D;
            listener.onCallbackDone();
          } else {
            // For example, 2500 ms into 5000 ms gives progress 0.5.
            progress = (elapsed / (l * 1.0D));
            postDelayed(tickRunnable, 16L);
          }
        }
      }
    };
    post(tickRunnable);
  }

  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    removeCallbacks(tickRunnable);
  }
}
