/*
 * A TextView that always measures square: its width comes from the parent's width spec and is
 * reused as the height, so text height and the height spec are ignored.
 */
package com.wellatec.jdtelelinkdealer.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewSquareShaped extends TextView {

    public TextViewSquareShaped(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public final void applyAttributes(AttributeSet attrs) {}

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an EXACTLY or AT_MOST width spec of 200 px, width is 200 and the view becomes
        // 200×200.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width,width);
    }


}
