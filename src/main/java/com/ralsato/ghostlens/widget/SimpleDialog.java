/*
 * A chainable dialog with a title, a message and up to three buttons. The setters always store
 * their values but push them to the views only after onCreate has found those views; onCreate then
 * applies the stored values. As a result, the dialog can be configured before or after it is
 * shown. dismiss plays a hide animation, and the animation's end listener hides the content and
 * posts the real Dialog dismiss. onStart plays the show animation.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.ralsato.ghostlens.R;
import android.view.animation.AnimationUtils;
import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

public final class SimpleDialog extends Dialog
{
  private String title;
  private String message;
  private String thirdButtonText;
  private String secondButtonText;
  private String firstButtonText;
  private TextView titleView;
  private TextView messageView;
  private TextView secondButton;
  private TextView firstButton;
  private TextView thirdButton;
  private View contentView;
  private ButtonListener thirdListener;
  private ButtonListener secondListener;
  private ButtonListener firstListener;
  /**
   * Shared by all three buttons; it dispatches on the view id. A button without a listener simply
   * dismisses the dialog.
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    public final void onClick(View view) {
      final int id_view = view.getId();
      if (id_view == R.id.dialog_button_firstButtonControl) {
        if (firstListener != null)
          firstListener.onButtonClick(SimpleDialog.this);
        else
          dismiss();
      } else if (id_view == R.id.dialog_button_secondButtonControl) {
        if (secondListener != null)
          secondListener.onButtonClick(SimpleDialog.this);
        else
          dismiss();
      } else if (id_view == R.id.dialog_button_thirdButtonControl)
        if (thirdListener != null)
          thirdListener.onButtonClick(SimpleDialog.this);
        else
          dismiss();
    }
  };
  /**
   * Set to 1, 2 or 3 by whichever button setter was called last. For example, calling
   * setSecondButton and then setFirstButton leaves 1, so only the first button is shown at
   * onCreate.
   */
  private int buttonCount = 1;
  private int visibleButtons;
  private AnimationSet showAnimation;
  private AnimationSet hideAnimation;

  public SimpleDialog(Context context) {
    // Delegates to the private constructor; the byte argument is not used.
    this(context, (byte)0);
  }

  private SimpleDialog(Context context, byte unused) {
    super(context, R.style.simple_dialog_style);
    setCancelable(true);
    visibleButtons = 1;
    // The casts require the modal_in and modal_out animation resources to load as AnimationSet.
    showAnimation = ((AnimationSet)AnimationUtils.loadAnimation(getContext(), R.anim.modal_in));
    hideAnimation = ((AnimationSet)AnimationUtils.loadAnimation(getContext(), R.anim.modal_out));
    // The dialog is really dismissed once the hide animation has finished.
    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      public final void onAnimationEnd(Animation animation) {
        contentView.setVisibility(View.GONE);
        // The real dismiss is posted rather than called inside the animation callback, so it runs
        // on a later turn of the view's message queue.
        contentView.post(new Runnable() {
          public final void run() {
            try {
              // The isShowing check stops a repeated hide animation from dismissing twice.
              if (isShowing()) {
                SimpleDialog.super.dismiss();
              }
            } catch (Exception ex) {
              // Logs the message, or the title when the message is null, to identify which dialog
              // failed.
              Logger.error(getClass().getSimpleName(), message == null ? title : message);
              FirebaseCrash.report(ex);
            }
          }
        });
      }

      public final void onAnimationRepeat(Animation animation) {
      }

      public final void onAnimationStart(Animation animation) {
      }
    });
  }

  private void setThirdButtonText(String text) {
    thirdButtonText = text;
    // The text is applied only when the view already exists and the text is non-null; otherwise
    // onCreate applies it later.
    if ((thirdButton != null) && (thirdButtonText != null)) thirdButton.setText(thirdButtonText);
  }

  private void setSecondButtonText(String text) {
    secondButtonText = text;
    if ((secondButton != null) && (secondButtonText != null)) secondButton.setText(secondButtonText);
  }

  private void setFirstButtonText(String text) {
    firstButtonText = text;
    if ((firstButton != null) && (firstButtonText != null)) firstButton.setText(firstButtonText);
  }

  public final SimpleDialog setHeading(String heading)
  {
    title = heading;
    if ((titleView != null) && (title != null)) {
      // An empty title hides the title view. A null title leaves the view as it is.
      if (title.equals(""))
        titleView.setVisibility(View.GONE);
      else {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
      }
    }
    return this;
  }

  public final SimpleDialog setFirstButton(String btnText, ButtonListener listener) {
    // Resets the count to 1 even after the other buttons were configured, which hides them at
    // onCreate.
    buttonCount = 1;
    firstListener = listener;
    setFirstButtonText(btnText);
    return this;
  }

  public final SimpleDialog setMessage(String msg) {
    message = msg;
    if ((messageView != null) && (message != null)) {
      if (message.equals(""))
        messageView.setVisibility(View.GONE);
      else {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
      }
    }
    return this;
  }

  public final SimpleDialog setSecondButton(String text, ButtonListener l) {
    buttonCount = 2;
    secondListener = l;
    setSecondButtonText(text);
    // After onCreate the button is shown here; before it, onCreate shows it.
    if (secondButton != null) secondButton.setVisibility(View.VISIBLE);
    return this;
  }

  public final SimpleDialog setThirdButton(String text, ButtonListener listener)
  {
    buttonCount = 3;
    thirdListener = listener;
    setThirdButtonText(text);
    if (thirdButton != null) thirdButton.setVisibility(View.VISIBLE);
    return this;
  }

  public final void dismiss() {
    // The actual dismissal happens in the hide animation's end listener. contentView is found in
    // onCreate, so this requires onCreate to have run.
    contentView.startAnimation(hideAnimation);
  }

  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_simple_layout);
    try {
      // If this lookup throws, onCreate returns early and leaves every view field and click
      // listener unset.
      contentView = getWindow().getDecorView().findViewById(android.R.id.content);
    } catch (NullPointerException ex) {
      FirebaseCrash.report(ex);
      return;
    }
    firstButton = ((TextView)findViewById(R.id.dialog_button_firstButtonControl));
    secondButton = ((TextView)findViewById(R.id.dialog_button_secondButtonControl));
    thirdButton = ((TextView)findViewById(R.id.dialog_button_thirdButtonControl));
    titleView = ((TextView)findViewById(R.id.dialog_textView_title));
    messageView = ((TextView)findViewById(R.id.dialog_textView_message));

    firstButton.setOnClickListener(buttonClickListener);
    secondButton.setOnClickListener(buttonClickListener);
    thirdButton.setOnClickListener(buttonClickListener);

    // This snapshot of buttonCount decides which buttons the switch below shows.
    visibleButtons = buttonCount;
    String text;
    // Replacing null with "" makes setHeading hide the title view when no title was given.
    if (title != null) text = title; else text = "";
    setHeading(text);

    if (message != null) text = message; else text = "";
    setMessage(text);

    // Button texts are also defaulted to "", which sets empty text on buttons that were never
    // configured.
    if (thirdButtonText != null) text = thirdButtonText; else text = "";
    setThirdButtonText(text);

    if (secondButtonText != null) text = secondButtonText; else text = "";
    setSecondButtonText(text);

    if (firstButtonText != null) text = firstButtonText; else text = "";
    setFirstButtonText(text);

    if (contentView != null) {
      switch (visibleButtons) {
        case 1:
          firstButton.setVisibility(View.VISIBLE);
          secondButton.setVisibility(View.GONE);
          thirdButton.setVisibility(View.GONE);
          break;
        case 2:
          firstButton.setVisibility(View.VISIBLE);
          secondButton.setVisibility(View.VISIBLE);
          thirdButton.setVisibility(View.GONE);
          break;
        case 3:
          firstButton.setVisibility(View.VISIBLE);
          secondButton.setVisibility(View.VISIBLE);
          thirdButton.setVisibility(View.VISIBLE);
          break;
        // Any count other than 1 to 3 leaves the layout's own visibility unchanged.
        default:
          break;
      }
    }

  }

  protected final void onStart() {
    // Plays the show animation each time the dialog starts.
    contentView.startAnimation(showAnimation);
  }

  /**
   * The listener receives the dialog so it can dismiss it; when a listener is set, the dialog is
   * not dismissed automatically.
   */
  public static abstract interface ButtonListener
  {
    public abstract void onButtonClick(SimpleDialog dialog);
  }
}
