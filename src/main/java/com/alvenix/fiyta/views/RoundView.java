/*
 * Draws a ring of small circles around a filled centre disc, one circle per entry of datas, each
 * sized and coloured by its value from 0 to 10. onMeasure derives the centre and the ring, disc
 * and hole radii from the measured width. onDraw first calls getText, which uses the array length
 * to pick the slot for the current hour, weekday or day of month. It then draws the circles and
 * writes a label along an arc beside that slot. setDatas swaps the array and redraws.
 */
package com.alvenix.fiyta.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.DensityUtils;
import com.alvenix.fiyta.utils.L;

public class RoundView extends View {

	private static final String TAG = "RoundView";

	Paint aroundPaint; // 小孔

	Paint centerPaint;// 中心
	Paint textPaint;
	float smallerRsadius;

	Context context;

	int px;

	// 设置颜色
	int[] colors = { 0xccd6843a, 0xccd8904e, 0xccd89658, 0xccd9a069,
			0xccdaa978, 0xccdbaf83, 0xccdcb994, 0xccddc1a1, 0xccddc9af,
			0xccdfd4c2 };

	/**
	 * Grey is for zero entries; values 1 to 10 map to colors[value - 1], from the darkest orange
	 * to the palest.
	 */
	int colorGray = 0xff47464b;

	private float radiusBigScale = 0.3f; // 位于圆环圆心的半径
	private float centerScale = 0.18f;// 中间的圆半径
	private float radiusSmallerScale = 0.08f;// 小孔的半径
	/**
	 * The default of 24 zeros gives a day layout of small grey holes until setDatas is called.
	 */
	private int[] datas = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private double scale = 0.3;
	// 圆心坐标

	private float centerX = 200;
	private float centerY = 200;

	private float radius = 50; // 底部圆半径的大小
	private float centerRadius = 50; // 中间圆的半径
	float huan_radius; // 位于圆环圆心的半径

	int position = 0;
	String positionText = "";

	public RoundView(Context context) {
		super(context);
		init(context);
	}

	public RoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		px = DensityUtils.sp2px(context, 14);

		centerPaint = new Paint(); // 创建一个画笔
		centerPaint.setColor(Color.parseColor("#dc9e64"));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);

		aroundPaint = new Paint();
		aroundPaint.setColor(Color.YELLOW);
		aroundPaint.setStrokeJoin(Paint.Join.ROUND);
		aroundPaint.setStrokeCap(Paint.Cap.ROUND);
		aroundPaint.setStrokeWidth(3);

	}

	public void setDatas(int[] datas) {
		this.datas = datas;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both dimensions come from the same width spec, so the measured width and height are
		// equal; onDraw relies on this when it uses centerX for vertical positions.
		setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
		int MeasureWidth = getMeasuredWidth();
		int MeasureHeight = getMeasuredHeight();
		centerX = MeasureWidth / 2;
		centerY = MeasureHeight / 2;
		radius = (int) ((MeasureWidth > MeasureHeight ? MeasureHeight
				: MeasureWidth) * scale)
				/ 3;

		// At width 600, the disc radius is 108, the ring radius 180 and the largest hole radius
		// 48.
		centerRadius = MeasureWidth * centerScale;
		huan_radius = MeasureWidth * radiusBigScale;
		smallerRsadius = MeasureWidth * radiusSmallerScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getText(datas);
		RectF centerRectF = new RectF(centerX - centerRadius, centerX
				- centerRadius, centerX + centerRadius, centerX + centerRadius);

		canvas.drawOval(centerRectF, centerPaint);

		// This is half of one slot, so the first hole sits half a slot clockwise of twelve: with
		// 24 entries, slots are 15 degrees apart and holes lie at 7.5, 22.5 and so on.
		float angle = 360.0f / datas.length / 2;

		float sum_angle = angle;

		// There are eleven passes, one per possible hole size. Each hole is drawn only in the pass
		// equal to its size, so larger holes are painted over smaller neighbours.
		for (int scaleWhile = 0; scaleWhile <= 10; scaleWhile++) {

			for (int i = 0; i < datas.length; i++) {
				float singleAngle = 360.0f / datas.length;

				float startAngle = sum_angle + i * singleAngle;

				// Angles run clockwise from twelve: sine gives the x offset and negative cosine
				// the y offset, because screen y grows downward.
				float subCenterX = (float) (centerX + huan_radius
						* Math.sin(Math.PI / 180 * startAngle));
				float subCenterY = (float) (centerY - huan_radius
						* Math.cos(Math.PI / 180 * startAngle));
				// A zero entry is drawn as size 1 in grey, a hole one tenth of smallerRsadius
				// across in radius.
				int scale = 1;
				if (datas[i] != 0) {
					scale = datas[i];
					aroundPaint.setColor(colors[scale - 1]);
				} else {
					aroundPaint.setColor(colorGray);
				}
				if (scaleWhile == scale) {
					float mWidth = smallerRsadius * scale / 10.0f;
					canvas.drawCircle(subCenterX, subCenterY, mWidth,
							aroundPaint);

					if (i == position) {

						Path path = new Path();
						mWidth = smallerRsadius;

						// Path arc angles count from three o'clock, hence the minus 90. The arc
						// starts a few degrees before the hole and sweeps 4 * angle, two slots, so
						// the label has room.
						if (datas.length == 24)
							path.addArc(new RectF(centerX - huan_radius
									- mWidth, centerX - huan_radius - mWidth,
									centerX + huan_radius + mWidth, centerX
											+ huan_radius + mWidth), startAngle
									- 90 - 7, 4 * angle);
						else if (datas.length == 7)
							path.addArc(new RectF(centerX - huan_radius
									- mWidth, centerX - huan_radius - mWidth,
									centerX + huan_radius + mWidth, centerX
											+ huan_radius + mWidth), startAngle
									- 90 - 5, 4 * angle);
						else {
							path.addArc(new RectF(centerX - huan_radius
									- mWidth, centerX - huan_radius - mWidth,
									centerX + huan_radius + mWidth, centerX
											+ huan_radius + mWidth), startAngle
									- 90 - 5, 4 * angle);
						}

						textPaint.setTextSize(px);

						// The arc lies one hole radius outside the ring, and the vOffset of -15
						// moves the text a further 15 pixels off it.
						canvas.drawTextOnPath(positionText, path, 0, -15,
								textPaint);
					}
				}
			}
		}

	}

	/**
	 * Maps the current time onto a slot by array length: 24 uses the hour (0 to 23), 7 puts Monday
	 * first so Sunday becomes 6, and any other length uses the day of month minus one.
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
			L.d(TAG, "time.weekDay = " + time.weekDay);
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
}
