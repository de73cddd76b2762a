/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SmsCodeInputBox extends LinearLayout {
    public SmsCodeInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
