package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

/**
 * Stand-in for the picker library's wheel (served by no registry): a vertical list of items with
 * the current one in the middle between two divider lines, and the label beside it. Dragging moves
 * the items; on release the wheel settles on the item nearest the middle and tells the listener.
 * A cyclic wheel wraps from the last item to the first; otherwise it stops at the ends.
 * setCurrentItem moves the wheel without telling the listener; a new adapter keeps the index.
 */
public class WheelView extends View {
    /** Width of the widest item text; 0 makes the next measure compute it anew. */
    public int maxTextWidth;

    protected WheelAdapter adapter;
    protected float textSize;
    /** Space between two items, in pixels. */
    protected int itemSpace;
    protected int visibleItems = 5;
    private boolean cyclic;
    private String label;
    private int currentItem;
    private OnItemSelectedListener onItemSelectedListener;
    /** How far the items are dragged from their place, in pixels (down is positive). */
    private float dragOffset;
    private float lastY;
    private final Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        itemSpace = (int) (textSize * 0.8f);
        outPaint.setColor(0xFFA8A8A8);
        outPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(Color.LTGRAY);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        currentItem = index;
        dragOffset = 0;
        invalidate();
    }

    /** Settles on index after a scroll and tells the listener. */
    protected void selectItem(int index) {
        setCurrentItem(index);
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(index);
        }
    }

    protected int itemHeight() {
        return (int) textSize + itemSpace;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** The index shown at offset steps from the current item, or -1 where there is none. */
    private int indexAt(int step) {
        int n = count();
        int i = currentItem + step;
        if (n == 0) {
            return -1;
        }
        if (cyclic) {
            return ((i % n) + n) % n;
        }
        return i >= 0 && i < n ? i : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = itemHeight();
        centerPaint.setTextSize(textSize);
        outPaint.setTextSize(textSize);
        if (maxTextWidth == 0) {
            for (int i = 0; i < count(); i++) {
                maxTextWidth = Math.max(maxTextWidth,
                        (int) centerPaint.measureText(String.valueOf(adapter.getItem(i))));
            }
        }
        int labelWidth = label == null ? 0 : (int) centerPaint.measureText(label) * 2;
        int width = maxTextWidth + labelWidth + itemSpace * 2 + getPaddingLeft() + getPaddingRight();
        int height = h * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        centerPaint.setTextSize(textSize);
        outPaint.setTextSize(textSize);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float textShift = -(centerPaint.descent() + centerPaint.ascent()) / 2;
        int half = visibleItems / 2 + 1;
        for (int step = -half; step <= half; step++) {
            int index = indexAt(step);
            if (index < 0) {
                continue;
            }
            float y = centerY + step * h + dragOffset;
            Paint p = Math.abs(y - centerY) < h / 2f ? centerPaint : outPaint;
            canvas.drawText(String.valueOf(adapter.getItem(index)), centerX, y + textShift, p);
        }
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, dividerPaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, dividerPaint);
        if (label != null) {
            canvas.drawText(label, centerX + maxTextWidth / 2f + centerPaint.measureText(label),
                    centerY + textShift, centerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = count();
        if (n == 0) {
            return false;
        }
        int h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                if (!cyclic) {
                    // Not past the first item (dragging down) nor the last (dragging up).
                    dragOffset = Math.min(dragOffset, currentItem * (float) h);
                    dragOffset = Math.max(dragOffset, -(n - 1 - currentItem) * (float) h);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int steps = Math.round(-dragOffset / h);
                int index = cyclic ? (((currentItem + steps) % n) + n) % n
                        : Math.max(0, Math.min(n - 1, currentItem + steps));
                selectItem(index);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
