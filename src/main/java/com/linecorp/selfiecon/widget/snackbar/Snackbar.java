package com.linecorp.selfiecon.widget.snackbar;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.widget.snackbar.enums.SnackbarType;
import com.linecorp.selfiecon.widget.snackbar.listeners.ActionClickListener;
import com.linecorp.selfiecon.widget.snackbar.listeners.EventListener;

/**
 * A message bar at the bottom of an activity, with an optional action. It is configured with the
 * chained setters and shown through SnackbarManager; it hides itself after its duration (unless
 * LENGTH_INDEFINITE), on its action, or when swiped sideways.
 *
 * The layout (layoutResId) is inflated only when the snackbar is shown, so a subclass may change
 * it in its constructor. It must hold a TextView R.id.sb__text for the message and a TextView
 * R.id.sb__action for the action.
 */
public class Snackbar extends FrameLayout {

    public enum SnackbarDuration {
        LENGTH_SHORT(2000),
        LENGTH_INDEFINITE(-1);

        private final long duration;

        SnackbarDuration(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }

    protected int layoutResId = R.layout.sb__template;
    protected SnackbarType mType = SnackbarType.SINGLE_LINE;

    private CharSequence text;
    private Integer color;
    private CharSequence actionLabel;
    private Integer actionColor;
    private ActionClickListener actionClickListener;
    private SnackbarDuration duration = SnackbarDuration.LENGTH_SHORT;
    private boolean swipeToDismiss = true;
    private boolean animated = true;
    private EventListener eventListener;

    private boolean showing;
    private boolean dismissing;

    private final int touchSlop;
    private float downX;
    private boolean swiping;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected Snackbar(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(int resId) {
        return text(getContext().getString(resId));
    }

    public Snackbar text(CharSequence text) {
        this.text = text;
        return this;
    }

    /**
     * Background colour of the bar, in place of the layout's.
     */
    public Snackbar color(int color) {
        this.color = color;
        return this;
    }

    public Snackbar actionLabel(int resId) {
        this.actionLabel = getContext().getString(resId);
        return this;
    }

    public Snackbar actionColor(int actionColor) {
        this.actionColor = actionColor;
        return this;
    }

    /**
     * Called when the action is tapped; the snackbar then hides.
     */
    public Snackbar actionListener(ActionClickListener listener) {
        this.actionClickListener = listener;
        return this;
    }

    public Snackbar duration(SnackbarDuration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    /**
     * Whether showing and hiding slide. Read when each starts, so it may be changed in between.
     */
    public Snackbar animation(boolean animated) {
        this.animated = animated;
        return this;
    }

    public Snackbar eventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Inflates the layout, binds it and adds the bar to the bottom of the activity's content.
     */
    void show(Activity activity) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);

        TextView textView = (TextView) findViewById(R.id.sb__text);
        textView.setText(text);
        textView.setMaxLines(mType.getMaxLines());

        TextView actionView = (TextView) findViewById(R.id.sb__action);
        if (actionLabel != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionLabel);
            if (actionColor != null) {
                actionView.setTextColor(actionColor);
            }
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionClickListener != null) {
                        actionClickListener.onActionClicked(Snackbar.this);
                    }
                    dismiss();
                }
            });
        } else {
            actionView.setVisibility(View.GONE);
        }
        if (color != null) {
            // On the inflated root, which carries the layout's own background.
            getChildAt(0).setBackgroundColor(color);
        }
        // Taps on the bar do not fall through to the views under it.
        setClickable(true);

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(this, params);
        showing = true;

        if (eventListener != null) {
            eventListener.onShow(this);
        }
        if (animated) {
            Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.sb__in);
            in.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onShown();
                }
            });
            startAnimation(in);
        } else {
            onShown();
        }
    }

    private void onShown() {
        if (dismissing) {
            return;
        }
        if (eventListener != null) {
            eventListener.onShown(this);
        }
        if (duration != SnackbarDuration.LENGTH_INDEFINITE) {
            postDelayed(dismissRunnable, duration.getDuration());
        }
    }

    /**
     * Hides the bar and removes it from the activity. Does nothing if it is not showing or already
     * hiding.
     */
    public void dismiss() {
        if (!showing || dismissing) {
            return;
        }
        dismissing = true;
        removeCallbacks(dismissRunnable);

        if (eventListener != null) {
            eventListener.onDismiss(this);
        }
        // Read after onDismiss, which may turn the animation back on.
        if (animated) {
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.sb__out);
            out.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removing the view inside its own animation callback is deferred to the next
                    // frame.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            finishDismiss();
                        }
                    });
                }
            });
            startAnimation(out);
        } else {
            finishDismiss();
        }
    }

    private void finishDismiss() {
        clearAnimation();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        showing = false;
        if (eventListener != null) {
            eventListener.onDismissed(this);
        }
    }

    // Swipe to dismiss: a sideways drag moves the bar; let go past half its width and it hides,
    // otherwise it slides back.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeToDismiss) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawX() - downX) > touchSlop) {
                    swiping = true;
                }
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeToDismiss) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getRawX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                setAlpha(Math.max(0f, 1f - Math.abs(dx) / getWidth()));
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) > getWidth() / 2) {
                    dismiss();
                } else {
                    animate().translationX(0).alpha(1f);
                }
                swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                animate().translationX(0).alpha(1f);
                swiping = false;
                break;
            default:
                break;
        }
        return true;
    }
}
