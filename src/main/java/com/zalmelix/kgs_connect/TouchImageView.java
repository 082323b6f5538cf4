/*
 * Holds the whole transform in oMatrix, which fitToView rebuilds at fZoom 1 whenever the picture
 * or the view size changes. A pinch multiplies fZoom, clamped to the range 1 to MAX_ZOOM, and
 * scales the matrix about the fingers; a one-finger drag translates it by the tracked pointer's
 * movement. After each change keepInView shifts the matrix so the picture is centred or fills the
 * view on each axis.
 */
package com.zalmelix.kgs_connect;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view for a full-screen picture: the picture first fits the view, then a pinch zooms
 * it (up to four times) around the fingers and a drag moves it, never past its edges.
 */
public class TouchImageView extends AppCompatImageView
{


    // Global Variables
    protected static final float MAX_ZOOM = 4f;

    /**
     * Changed in place, so it has to be passed to setImageMatrix again after each change.
     */
    protected final Matrix oMatrix = new Matrix();
    protected final ScaleGestureDetector oScaleDetector;
    /**
     * The zoom relative to the fitted size: 1 means fitted and 4 means four times that, not the
     * matrix's absolute scale.
     */
    protected float fZoom = 1f;
    /**
     * The tracked pointer's last position, from which each drag step is measured.
     */
    protected float fLastX, fLastY;
    /**
     * The pointer driving the drag, or INVALID_POINTER_ID between gestures.
     */
    protected int iPointerId = MotionEvent.INVALID_POINTER_ID;


    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only with the MATRIX scale type does setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);

        this.oScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The factor is cut so that the zoom stays between the fitted size and MAX_ZOOM.
                float fNewZoom = Math.max(1f, Math.min(MAX_ZOOM, fZoom * detector.getScaleFactor()));
                // For example, with fZoom 3.5 and a gesture factor 1.5 the new zoom is capped at
                // 4, so the matrix is scaled by 4/3.5, about 1.14; pinching in at zoom 1 gives
                // factor 1 and no change.
                float fFactor = fNewZoom / fZoom;
                fZoom = fNewZoom;
                // Scaling about the focus keeps the point between the fingers in place.
                oMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // A new picture starts fitted and centred, with the earlier zoom dropped.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The width and height are 0 before layout, so the fit is done again once the real size is
        // known.
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event first, so a pinch is tracked even while the drag cases
        // below run.
        this.oScaleDetector.onTouchEvent(event);

        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                this.iPointerId = event.getPointerId(0);
                this.fLastX = event.getX();
                this.fLastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int iIndex = event.findPointerIndex(this.iPointerId);
                // The tracked pointer is missing from this event, for example after ACTION_UP, so
                // the move is ignored.
                if(iIndex < 0)
                {
                    break;
                }
                float fX = event.getX(iIndex);
                float fY = event.getY(iIndex);
                // While two fingers pinch, the picture only zooms.
                if(!this.oScaleDetector.isInProgress())
                {
                    this.oMatrix.postTranslate(fX - this.fLastX, fY - this.fLastY);
                    keepInView();
                }
                // The last position is updated even during a pinch, so when the pinch ends the
                // drag carries on without a jump.
                this.fLastX = fX;
                this.fLastY = fY;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When the dragging finger lifts, another one carries on from where it is.
                int iUpIndex = event.getActionIndex();
                if(event.getPointerId(iUpIndex) == this.iPointerId)
                {
                    // With two fingers this picks the one that stays; if index 0 lifted, index 1
                    // takes over, otherwise index 0 does.
                    int iNewIndex = iUpIndex == 0 ? 1 : 0;
                    this.iPointerId = event.getPointerId(iNewIndex);
                    this.fLastX = event.getX(iNewIndex);
                    this.fLastY = event.getY(iNewIndex);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.iPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Every event is consumed so that the rest of each gesture keeps arriving here.
        return true;
    }

    /**
     * Scales the picture to fit the view and centres it, at zoom 1.
     */
    protected void fitToView()
    {
        Drawable objDrawable = getDrawable();
        int iViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int iViewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        this.fZoom = 1f;
        this.oMatrix.reset();
        // With no picture or no size yet the matrix stays the identity, and fZoom is still reset
        // to 1.
        if(objDrawable != null && objDrawable.getIntrinsicWidth() > 0 && objDrawable.getIntrinsicHeight() > 0 && iViewWidth > 0 && iViewHeight > 0)
        {
            // The smaller ratio makes the whole picture fit: for a 1080x1920 view and a 2000x1000
            // picture the ratios are 0.54 and 1.92, so the picture becomes 1080x540.
            float fScale = Math.min((float) iViewWidth / objDrawable.getIntrinsicWidth(), (float) iViewHeight / objDrawable.getIntrinsicHeight());
            this.oMatrix.setScale(fScale, fScale);
            // This centres the scaled picture; in that example it moves by (0, 690).
            this.oMatrix.postTranslate((iViewWidth - objDrawable.getIntrinsicWidth() * fScale) / 2, (iViewHeight - objDrawable.getIntrinsicHeight() * fScale) / 2);
        }
        setImageMatrix(this.oMatrix);
    }

    /**
     * A picture smaller than the view stays centred; a larger one can't be moved past its edges.
     */
    protected void keepInView()
    {
        Drawable objDrawable = getDrawable();
        if(objDrawable == null || objDrawable.getIntrinsicWidth() <= 0 || objDrawable.getIntrinsicHeight() <= 0)
        {
            return;
        }
        float[] fValues = new float[9];
        this.oMatrix.getValues(fValues);
        // Only uniform scaling and translation are ever applied, so MSCALE_X is the whole scale
        // and the two MTRANS values are the picture's top-left corner.
        float fScale = fValues[Matrix.MSCALE_X];
        float fX = fValues[Matrix.MTRANS_X];
        float fY = fValues[Matrix.MTRANS_Y];
        float fWidth = objDrawable.getIntrinsicWidth() * fScale;
        float fHeight = objDrawable.getIntrinsicHeight() * fScale;
        int iViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int iViewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        this.oMatrix.postTranslate(correction(fX, fWidth, iViewWidth), correction(fY, fHeight, iViewHeight));
        setImageMatrix(this.oMatrix);
    }

    /**
     * Gives the shift for one axis. For a 1000 px view: a 600 px picture at 50 moves by 150 to sit
     * centred at 200; a 2000 px picture at 100 moves by -100; and one at -1200 (right edge at 800)
     * moves by 200, so its right edge meets the view's edge.
     */
    private static float correction(float start, float size, int viewSize)
    {
        if(size <= viewSize)
        {
            return (viewSize - size) / 2 - start;
        }
        if(start > 0)
        {
            return -start;
        }
        if(start + size < viewSize)
        {
            return viewSize - size - start;
        }
        return 0;
    }
}
