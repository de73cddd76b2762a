package com.alvenix.fiyta.wheelview;

/**
 * wheel改变监听器
 */
public interface OnWheelChangedListener {
	/**
	 * 滚轮改变回调 
	 * wheel 监听的View
	 *  oldValue 上一个值
	 *  newValue 新的值
	 */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
