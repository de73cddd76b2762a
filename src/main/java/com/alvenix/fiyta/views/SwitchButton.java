/*
 * The constructor reads every attribute and falls back on defaults in dp or on the tint colour.
 * Checking, whether by a tap or by setChecked, drives progress, either by sliding it with the one
 * shared animator or by setting it at once. onDraw reads progress to place the thumb and, when
 * fadeBack is set, to mix the back's colour. onMeasure and onDraw size the back the same way, so
 * the drawn switch fills the measured area less its padding.
 */
package com.alvenix.fiyta.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.alvenix.fiyta.R;

/**
 * An on/off switch: a rounded back with a thumb that slides right when checked. A tap toggles it,
 * like any CompoundButton. The SwitchButton attributes set the thumb and back (drawable or colour,
 * size, margins, corner radius), the back's width as a multiple of the thumb's, whether the back
 * fades between its off and on colours, the slide's duration and the tint that the default colours
 * come from.
 */
public class SwitchButton extends CompoundButton {
    /**
     * Both state sets include state_enabled, so lookups made for an enabled switch match the on
     * and off entries and not the disabled one.
     */
    private static final int[] CHECKED = {android.R.attr.state_checked, android.R.attr.state_enabled};
    private static final int[] UNCHECKED = {-android.R.attr.state_checked, android.R.attr.state_enabled};

    private Drawable thumbDrawable, backDrawable;
    private ColorStateList thumbColor, backColor;
    private float marginLeft, marginTop, marginRight, marginBottom;
    private float thumbWidth, thumbHeight, thumbRadius, backRadius, backRatio;
    private boolean fadeBack;
    private ValueAnimator animator;
    /** Where the thumb is: 0 at the left (off) to 1 at the right (on). */
    private float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        int tint = ta.getColor(R.styleable.SwitchButton_kswTintColor, 0xFFDC9E64);
        thumbDrawable = ta.getDrawable(R.styleable.SwitchButton_kswThumbDrawable);
        thumbColor = ta.getColorStateList(R.styleable.SwitchButton_kswThumbColor);
        if (thumbColor == null) {
            thumbColor = states(0xFFFFFFFF, 0xFFFFFFFF, 0xFFE0E0E0);
        }
        // The single margin is the default for each side, so setting one side keeps the other
        // three at 2dp or at the given margin.
        float margin = ta.getDimension(R.styleable.SwitchButton_kswThumbMargin, 2 * density);
        marginLeft = ta.getDimension(R.styleable.SwitchButton_kswThumbMarginLeft, margin);
        marginTop = ta.getDimension(R.styleable.SwitchButton_kswThumbMarginTop, margin);
        marginRight = ta.getDimension(R.styleable.SwitchButton_kswThumbMarginRight, margin);
        marginBottom = ta.getDimension(R.styleable.SwitchButton_kswThumbMarginBottom, margin);
        thumbWidth = ta.getDimension(R.styleable.SwitchButton_kswThumbWidth, 24 * density);
        thumbHeight = ta.getDimension(R.styleable.SwitchButton_kswThumbHeight, 24 * density);
        // By default the thumb is round: a 24dp square thumb gets a 12dp radius.
        thumbRadius = ta.getDimension(R.styleable.SwitchButton_kswThumbRadius, Math.min(thumbWidth, thumbHeight) / 2);
        // Defaults to the thumb radius plus margin: 12 + 2 = 14dp, half of the back's 24 + 2 + 2 =
        // 28dp height, so the back's ends come out fully round.
        backRadius = ta.getDimension(R.styleable.SwitchButton_kswBackRadius, thumbRadius + margin);
        backDrawable = ta.getDrawable(R.styleable.SwitchButton_kswBackDrawable);
        backColor = ta.getColorStateList(R.styleable.SwitchButton_kswBackColor);
        if (backColor == null) {
            backColor = states(tint, 0xFFBDBDBD, 0xFFEEEEEE);
        }
        fadeBack = ta.getBoolean(R.styleable.SwitchButton_kswFadeBack, true);
        // The ratio is held at 1 or more, so the back is never narrower than the thumb and the
        // thumb's travel is never negative.
        backRatio = Math.max(1f, ta.getFloat(R.styleable.SwitchButton_kswBackMeasureRatio, 1.8f));
        int duration = ta.getInt(R.styleable.SwitchButton_kswAnimationDuration, 250);
        ta.recycle();

        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The super constructor may already have applied a checked state before the animator
        // existed, so the start position is set here from the final state.
        progress = isChecked() ? 1 : 0;
        setClickable(true);
        setFocusable(true);
    }

    /**
     * The empty set matches any state, so it catches every disabled case; order matters, since the
     * first matching set wins.
     */
    private static ColorStateList states(int on, int off, int disabled) {
        return new ColorStateList(new int[][]{CHECKED, UNCHECKED, {}}, new int[]{on, off, disabled});
    }

    @Override
    public void setChecked(boolean checked) {
        // Taken before super.setChecked, since afterwards isChecked already equals checked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // CompoundButton's constructor calls setChecked before this class's fields are set, so the
        // animator can still be null then; the constructor sets progress afterwards.
        if (animator == null) {
            return;
        }
        // Cancelling first stops a slide already running, so the new one starts from where the
        // thumb is now.
        animator.cancel();
        // It slides only on a real change, while attached to a window and with a duration above
        // zero; otherwise the thumb jumps to its end.
        if (changed && getWindowToken() != null && animator.getDuration() > 0) {
            // Starting from the current progress lets a reversal mid-slide, say at 0.4, go back
            // from 0.4 to 0 and not from 1.
            animator.setFloatValues(progress, checked ? 1 : 0);
            animator.start();
        } else {
            progress = checked ? 1 : 0;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 1: 24 × 1.8 + 2 + 2 = 47.2, rounded up to 48, plus padding;
        // resolveSize then yields to an exact or smaller limit from the parent.
        int width = (int) Math.ceil(thumbWidth * backRatio + marginLeft + marginRight)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(thumbHeight + marginTop + marginBottom)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Drawn from the top-left padding corner; any space beyond the measured size is left empty
        // to the right and bottom.
        float backWidth = thumbWidth * backRatio + marginLeft + marginRight;
        float backHeight = thumbHeight + marginTop + marginBottom;
        int[] state = getDrawableState();
        // A disabled switch draws its drawables at half opacity.
        int alpha = isEnabled() ? 255 : 128;

        if (backDrawable != null) {
            backDrawable.setState(state);
            backDrawable.setBounds((int) left, (int) top, (int) (left + backWidth), (int) (top + backHeight));
            backDrawable.setAlpha(alpha);
            backDrawable.draw(canvas);
        } else {
            // Looked up with the enabled sets so the fade has two fixed ends; gray is used when
            // the list has no match.
            int off = backColor.getColorForState(UNCHECKED, Color.GRAY);
            int on = backColor.getColorForState(CHECKED, Color.GRAY);
            // For a list made by states() the default colour is its disabled entry, since the
            // empty set is the default.
            int color = !isEnabled() ? backColor.getDefaultColor()
                    : fadeBack ? blend(off, on, progress) : (isChecked() ? on : off);
            paint.setColor(color);
            rect.set(left, top, left + backWidth, top + backHeight);
            canvas.drawRoundRect(rect, backRadius, backRadius, paint);
        }

        // The thumb travels thumbWidth × (backRatio − 1) × progress: 24 × 0.8 = 19.2 at progress
        // 1.
        float thumbLeft = left + marginLeft + (thumbWidth * backRatio - thumbWidth) * progress;
        float thumbTop = top + marginTop;
        if (thumbDrawable != null) {
            thumbDrawable.setState(state);
            thumbDrawable.setBounds((int) thumbLeft, (int) thumbTop, (int) (thumbLeft + thumbWidth),
                    (int) (thumbTop + thumbHeight));
            thumbDrawable.setAlpha(alpha);
            thumbDrawable.draw(canvas);
        } else {
            // Uses the full drawable state, so a disabled switch gets the disabled entry.
            paint.setColor(thumbColor.getColorForState(state, Color.WHITE));
            rect.set(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumbHeight);
            canvas.drawRoundRect(rect, thumbRadius, thumbRadius, paint);
        }
    }

    /**
     * Each channel moves linearly and is truncated: from 0xBD (189) to 0xDC (220) at 0.5 gives
     * 204; f of 0 gives from and 1 gives to.
     */
    private static int blend(int from, int to, float f) {
        return Color.argb(
                (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
