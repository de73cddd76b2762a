/*
 * Draws an analog clock from four bitmaps given as XML attributes: a centred dial, then hour,
 * minute and second hands, each rotated about the view centre. init reads the attributes once.
 * When the run flag is true, a Handler posts tickRunnable, which copies the current time into
 * hour, minute and sec, invalidates the view and reposts itself every second until close() clears
 * the handler. setTime writes the same three fields directly.
 */
package com.alvenix.fiyta.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alvenix.fiyta.R;

import java.util.Calendar;

public class QAnalogClock extends View {
	Paint mPaint;
	Handler tickHandler;
	int span = 20;
	int availableWidth = 100;
	int availableHeight = 100;
	int centerX;
	int centerY;
	Bitmap mBmpDial;
	Bitmap mBmpHour;
	Bitmap mBmpMinute;
	Bitmap mBmpSecond;
	float hour = 0f;
	float minute = 0f;
	float sec = 0f;
	int width;
	int height;

	/**
	 * Calendar.HOUR is 0 to 11, which suits the 12-hour hand formula in onDraw. The runnable
	 * reposts only while tickHandler is non-null, so after close() at most one already-queued run
	 * still fires.
	 */
	private Runnable tickRunnable = new Runnable() {
		public void run() {
			Calendar mCalendar = Calendar.getInstance();
			hour = mCalendar.get(Calendar.HOUR);
			minute = mCalendar.get(Calendar.MINUTE);
			sec = mCalendar.get(Calendar.SECOND);

			invalidate();
			if (tickHandler != null) {
				tickHandler.postDelayed(tickRunnable, 1000);
			}
		}
	};

	public QAnalogClock(Context context) {
		super(context);
		init(context, null);
	}

	public QAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public QAnalogClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray ta;
		if (attrs == null) {
			ta = null;
		} else {
			ta = getContext().obtainStyledAttributes(attrs, R.styleable.clock);
		}
		if (ta != null) {
			// Attribute indices 0 to 3 must each resolve to a BitmapDrawable, or the cast or
			// getBitmap call throws. With no attributes at all, nothing is loaded and onDraw
			// returns at once.
			mBmpDial = ((BitmapDrawable) ta.getDrawable(0)).getBitmap();
			mBmpHour = ((BitmapDrawable) ta.getDrawable(1)).getBitmap();
			mBmpMinute = ((BitmapDrawable) ta.getDrawable(2)).getBitmap();
			mBmpSecond = ((BitmapDrawable) ta.getDrawable(3)).getBitmap();
			boolean isRun = ta.getBoolean(4, true);

			centerX = availableWidth / 2;
			centerY = availableHeight / 2;

			mPaint = new Paint();
			mPaint.setColor(0xFF0000FF);
			// With the flag off, no handler is created, so the hands stay at zero until setTime is
			// called.
			if (isRun) {
				run();
			} else {
				hour = 0;
				minute = 0;
				sec = 0;
			}
			ta.recycle();
		}
	}

	private void run() {
		tickHandler = new Handler();
		tickHandler.post(tickRunnable);
	}

	public void close() {
		tickHandler = null;
	}

	/**
	 * These values last only while the ticker is off; a running ticker overwrites them within a
	 * second.
	 */
	public void setTime(float hour, float minute, float sec) {
		this.hour = hour;
		this.minute = minute;
		this.sec = sec;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a dial bitmap, the view takes its size, whatever the parent offers.
		if (mBmpDial != null) {
			setMeasuredDimension(mBmpDial.getWidth(), mBmpDial.getHeight());
		}
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBmpDial == null) {
			return;
		}
		Paint mPaintSec = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Bitmap filtering smooths the hand bitmaps once they are rotated.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		mPaintSec.setStrokeWidth(10);
		mPaintSec.setColor(Color.BLUE);
		mPaintSec.setAntiAlias(true);
		canvas.drawBitmap(mBmpDial, width / 2 - mBmpDial.getWidth() / 2, height
				/ 2 - mBmpDial.getHeight() / 2, mPaintSec);
		// The hour hand moves with the minutes: at 3:30 it is (3*60+30)/720*360 = 105 degrees
		// clockwise from twelve.
		float hourDegree = ((hour * 60 + minute) / 12f / 60f) * 360f;
		canvas.save();
		canvas.rotate(hourDegree, width / 2, height / 2);
		// The hand is centred horizontally with 90% of its height above the centre, so its bottom
		// tenth forms a tail past the pivot. The minute and second hands use 0.93 and 0.773.
		canvas.drawBitmap(mBmpHour, width / 2 - mBmpHour.getWidth() / 2, height
				/ 2 - (int) (mBmpHour.getHeight() * 0.9), mPaintSec);
		canvas.restore();
		float minuteDegree = (minute / 60f) * 360f;
		canvas.save();
		canvas.rotate(minuteDegree, width / 2, height / 2);
		canvas.drawBitmap(mBmpMinute, width / 2 - mBmpMinute.getWidth() / 2,
				height / 2 - (int) (mBmpMinute.getHeight() * 0.93), mPaintSec);
		canvas.restore();
		float secDegree = (sec / 60f) * 360f;
		canvas.save();
		canvas.rotate(secDegree, width / 2, height / 2);
		canvas.drawBitmap(mBmpSecond, width / 2 - mBmpSecond.getWidth() / 2,
				height / 2 - (float) (mBmpSecond.getHeight() * 0.773), mPaintSec);
		canvas.restore();
	}
}
