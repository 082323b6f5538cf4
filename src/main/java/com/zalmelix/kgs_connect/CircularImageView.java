package com.zalmelix.kgs_connect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its picture clipped to a circle inside a coloured ring. Screens set
 * the ring's colour from a child's status with setBorderColor.
 */
public class CircularImageView extends AppCompatImageView
{


    // Global Variables
    protected final Paint oBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path oClipPath = new Path();
    protected float fBorderWidth;


    public CircularImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // A 2dp white ring until a screen sets its colour.
        this.fBorderWidth = 2 * getResources().getDisplayMetrics().density;
        this.oBorderPaint.setStyle(Paint.Style.STROKE);
        this.oBorderPaint.setStrokeWidth(this.fBorderWidth);
        this.oBorderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color)
    {
        this.oBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float fHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float fRadius = Math.min(fWidth, fHeight) / 2;
        if(fRadius <= 0)
        {
            return;
        }
        float fCenterX = getPaddingLeft() + fWidth / 2;
        float fCenterY = getPaddingTop() + fHeight / 2;

        // The picture fills the circle up to the middle of the ring, so no gap shows between them.
        this.oClipPath.reset();
        this.oClipPath.addCircle(fCenterX, fCenterY, fRadius - this.fBorderWidth / 2, Path.Direction.CW);
        int iSave = canvas.save();
        canvas.clipPath(this.oClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(iSave);

        canvas.drawCircle(fCenterX, fCenterY, fRadius - this.fBorderWidth / 2, this.oBorderPaint);
    }
}
