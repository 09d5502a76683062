/*
 * Draws an AD mark on top of the ImageView's normal content whenever setAdVisible(true) is in
 * effect. The paints and the rectangle are made once and reused by every onDraw. Sizes are scaled
 * by screen density, so the mark keeps the same size in dp on every screen.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws a small "AD" mark over the creative, in the bottom right corner, while
 * the mark is visible.
 */
@SuppressLint("AppCompatCustomView")
public class LogoImageView extends ImageView {

    private static final String AD_TEXT = "AD";

    private boolean adVisible;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF markRect = new RectF();

    public LogoImageView(Context context) {
        this(context, null);
    }

    public LogoImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        bgPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 显示/隐藏广告标识
     */
    public void setAdVisible(boolean visible) {
        // Redraws only on a real change, so repeated calls with the same value cost nothing.
        if (adVisible != visible) {
            adVisible = visible;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until layout has given the view a size.
        if (!adVisible || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float padH = 4 * density;
        float padV = 2 * density;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textW = textPaint.measureText(AD_TEXT);
        float textH = fm.descent - fm.ascent;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The mark sits against the bottom-right padding edge. For example, at density 2 the
        // paddings are 8 px and 4 px, so the box is textW + 16 px wide and textH + 8 px high.
        markRect.set(right - textW - 2 * padH, bottom - textH - 2 * padV, right, bottom);
        canvas.drawRoundRect(markRect, 2 * density, 2 * density, bgPaint);
        // ascent is negative, so top + padV - ascent puts the text's ascent line padV below the
        // box top; centered alignment uses the box center as x.
        canvas.drawText(AD_TEXT, markRect.centerX(), markRect.top + padV - fm.ascent, textPaint);
    }
}
