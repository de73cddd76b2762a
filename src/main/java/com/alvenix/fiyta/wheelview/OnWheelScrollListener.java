package com.alvenix.fiyta.wheelview;

/**
 * Wheel滚动监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 开始滚动
	 * wheel 改变的view
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 停止滚动
	 * wheel 改变的view
	 */
	void onScrollingFinished(WheelView wheel);

	/**
	 * YearWheelView overloads; every implementer must handle both wheel types' start and finish.
	 */
	void onScrollingStarted(YearWheelView wheel);

	void onScrollingFinished(YearWheelView wheel);

}
