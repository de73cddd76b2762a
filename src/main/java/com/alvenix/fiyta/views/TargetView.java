/*
 * Draws a radial bar chart with one segment per entry of datas, starting at twelve o'clock and
 * going clockwise. Each segment stacks that many concentric arc bands inward from the outer
 * radius, lighter to darker. The first attribute of the sector styleable turns on round mode,
 * which switches to the blue palette, rounds the stroke ends and widens the gaps between bands. In
 * onDraw, getText picks the current hour, weekday or day slot, that segment gets a label along an
 * arc at the outer radius, and a filled disc is drawn last in the centre.
 */
package com.alvenix.fiyta.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.DensityUtils;

/**
 * 目标
 * 
 */
public class TargetView extends View {

	private static final String TAG = "TargetView";

	private Paint linePaint;
	private Paint rectPaint;
	private Paint centerPaint;

	Context context;

	private Paint textPaint;
	int px;

	private float radiusBigScale = 0.35f;
	private float radiusSmallScale = 0.17f;
	private float rectWidth = 25;
	private int lineWidth = 1;
	/**
	 * This and radiusBigScale bound the band area: ten bands of rectWidth fit between 0.35 and
	 * 0.22 of the width.
	 */
	private float distance = 0.22f;

	private int[] datas = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 7, 6, 7,
			6, 7, 6, 7, 6, 7, 6, 7, 6, 7 };

	private String[] colors = new String[] { "#E5F8D2", "#CCE6BC", "#BBD9AC",
			"#A7CA99", "#93BA86", "#7EAB73", "#6C9D62", "#5A9052", "#3F7C34",
			"#276922" };

	private String[] blueColors = new String[] { "#C0E1FA", "#A9CBE6",
			"#99BCD8", "#87AAC8", "#7196B6", "#6085A6", "#4D7396", "#3B6287",
			"#264E74", "#103961", };

	/**
	 * This is the gap in degrees left at the start of each segment. onDraw overwrites it in round
	 * mode, so its value carries over between draws.
	 */
	float SPAN_ANGLE = 1;
	boolean isRound = false;
	int position = 0;
	String positionText = "22";

	public TargetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);

	}

	public TargetView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context, attrs);
	}

	public TargetView(Context context) {
		this(context, null);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		TypedArray ta;
		if (attrs == null) {
			ta = null;
		} else {
			ta = getContext().obtainStyledAttributes(attrs, R.styleable.sector);
		}
		if (ta != null) {
			isRound = ta.getBoolean(0, false);
			if (isRound) {
				SPAN_ANGLE = 1;
				colors = blueColors;
			} else {
				SPAN_ANGLE = 1;
			}
			ta.recycle();
		}
		px = DensityUtils.sp2px(context, 14);
		// isRound must be set before initPaint runs, because initPaint reads it for the stroke
		// caps and the centre colour.
		initPaint();
		invalidate();

	}

	// 初始化画笔
	private void initPaint() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setAntiAlias(false);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.parseColor("#617d4e"));

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(Color.BLACK);
		rectPaint.setStyle(Paint.Style.STROKE);
		if (isRound) {
			rectPaint.setStrokeJoin(Paint.Join.ROUND);
			rectPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		centerPaint = new Paint(linePaint);
		if (isRound) {
			centerPaint.setColor(Color.parseColor("#43698b"));
		} else {
			centerPaint.setColor(Color.parseColor("#579046"));
		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both dimensions come from the width spec, so the view is square; onDraw takes every
		// radius from the width alone.
		setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
	}

	public void setDatas(int[] datas) {
		this.datas = datas;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// At width 1000 this is (0.35 - 0.22) * 1000 / 10 = 13. With the 1-pixel line gap, band
		// centres fall at radii 350, 336, 322 and so on.
		rectWidth = (radiusBigScale - distance) * canvas.getWidth() / 10;

		rectPaint.setStrokeWidth(rectWidth);
		getText(datas);
		float angle = 360.0f / datas.length;
		float center = canvas.getWidth() / 2; // 中心点
		float radiuText = canvas.getWidth() * radiusBigScale;

		// This snapshot of the gap is taken before round mode changes it, and only the non-round
		// label offset uses it.
		float span_angle = SPAN_ANGLE;
		for (int j = 0; j < datas.length; j++) {
			float radiu = canvas.getWidth() * radiusBigScale;
			float startAngle = -90 + j * angle;
			if (isRound)
				SPAN_ANGLE = 4;
			// A zero entry still draws one grey band at the outer radius, so the empty segment
			// stays visible.
			if (datas[j] == 0) {
				final RectF tempOval = new RectF(center - radiu, center - radiu,
						center + radiu, center + radiu);
				rectPaint.setColor(Color.parseColor("#47464b"));
				canvas.drawArc(tempOval, startAngle + SPAN_ANGLE, angle
						- SPAN_ANGLE, false, rectPaint);
			} else {
				for (int i = 0; i < datas[j]; i++) {
					if (isRound)
						SPAN_ANGLE += (float) 0.1;
					final RectF rectOval = new RectF(center - radiu, center
							- radiu, center + radiu, center + radiu);
					// Band i takes the i-th palette entry, wrapping after ten.
					rectPaint.setColor(Color.parseColor(colors[i
							% colors.length]));
					canvas.drawArc(rectOval, startAngle + SPAN_ANGLE, angle
							- SPAN_ANGLE, false, rectPaint);
					// The shrink is skipped after the last band; the next segment recomputes radiu
					// from the full radius anyway.
					if (i == datas[j] - 1) {
						continue;
					}
					radiu -= rectWidth;
					radiu -= lineWidth;
				}
			}

			if (j == position) {
				final float PI = 3.14159f;
				// This is the arc length of one segment at the outer radius. padding centres the
				// measured text within it, and the path sweeps two segments so the text has room.
				float distance = (PI * radiuText * 2) / datas.length;
				Path path = new Path();
				if (isRound)
					path.addArc(new RectF(center - radiuText, center
							- radiuText, center + radiuText, center
							+ radiuText), startAngle, 2 * angle);
				else
					path.addArc(new RectF(center - radiuText, center
							- radiuText, center + radiuText, center
							+ radiuText), span_angle / 4 + startAngle, 2
							* angle);
				textPaint.setTextSize(px);
				int textWidth = getTextWidth(positionText, textPaint);
				float padding = (distance - textWidth) / 2;
				canvas.drawTextOnPath(positionText, path, padding, -35,
						textPaint);
			}
		}

		final RectF ovalThe = new RectF(center - canvas.getWidth()
				* radiusSmallScale, center - canvas.getWidth()
				* radiusSmallScale, canvas.getWidth() * radiusSmallScale
				+ center, canvas.getWidth() * radiusSmallScale + center);
		// The disc, with radius 0.17 of the width, is drawn after all the bands.
		canvas.drawOval(ovalThe, centerPaint);

	}

	/**
	 * Picks the slot as RoundView.getText does: the hour for 24 entries, a Monday-first weekday
	 * for 7, and the day of month minus one otherwise. It also sets positionText for the label.
	 */
	public void getText(int[] datas) {
		// 取时间
		Time time = new Time();
		time.setToNow();

		if (datas.length == 24) { // 1天(24)
			position = time.hour;
			positionText = (time.hour < 10 ? "0" + time.hour : time.hour + "")
					+ ":00";
		} else if (datas.length == 7) { // 1周
			if (time.weekDay == 0) {
				position = 6;
			} else {
				position = time.weekDay - 1;
			}
			switch (time.weekDay) {
			case 0:
				positionText = context.getString(R.string.sunday);
				break;
			case 1:
				positionText = context.getString(R.string.monday);
				break;
			case 2:
				positionText = context.getString(R.string.tuesday);
				break;
			case 3:
				positionText = context.getString(R.string.wednesday);
				break;
			case 4:
				positionText = context.getString(R.string.thursday);
				break;
			case 5:
				positionText = context.getString(R.string.friday);
				break;
			case 6:
				positionText = context.getString(R.string.saturday);
				break;
			default:
				break;
			}
		} else {
			position = time.monthDay - 1;
			positionText = time.monthDay + context.getString(R.string.day_unit);
		}
	}

	/**
	 * Returns the width in pixels of the text's ink bounds at the paint's current size, so the
	 * text size must be set before calling it.
	 */
	public int getTextWidth(String description, Paint paint) {
		Rect rect = new Rect();
		paint.getTextBounds(description, 0, description.length(), rect); // 这个是计算宽度到rect中
		return rect.width();
	}
}
