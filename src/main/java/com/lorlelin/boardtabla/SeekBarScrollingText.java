/*
 * A seek bar drawable that paints a string resource over a progress drawable and slides that label
 * toward the end the thumb is moving away from. A Drawable's level runs from 0 to 10000: a level
 * below 4000 starts a scroll to the right edge, and a level above 6000 starts one to the left.
 * ScrollAnimation interpolates the label's position factor over 750 ms, and run reschedules itself
 * every 50 ms to advance it and redraw until the animation ends. Focus or press makes the label
 * fully opaque instead of half transparent.
 */
package com.lorlelin.boardtabla;

import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class SeekBarScrollingText {
    static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
    static final int[] STATE_PRESSED = { android.R.attr.state_pressed };

    static class TextSeekBarDrawable extends Drawable implements Runnable {
        private static final long m_lDelay = 50;
        private String      m_strText;
        private Drawable    m_drProgress;
        private Paint       m_ptPaint, m_ptOutlinePaint;
        private float       m_fTextWidth, m_fTextXScale;
        private ScrollAnimation m_saAnimation;
        /**
         * Direction of the last started scroll: 1 toward the right, -1 toward the left, 0 before
         * any. It stops a repeated level in the same band from restarting the animation, and
         * levels from 4000 to 6000 leave the direction unchanged.
         */
        private int         m_iDelta;
        private boolean     m_bActive;

        public TextSeekBarDrawable (Resources rRes, int iID, boolean bLabelOnRight) {
            m_strText = rRes.getString(iID);
            m_drProgress = rRes.getDrawable(R.drawable.transparentseekbar);
            m_ptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            m_ptPaint.setTypeface(Typeface.DEFAULT_BOLD);
            m_ptPaint.setTextSize(18);
            m_ptPaint.setColor(Color.BLACK);
            m_ptOutlinePaint = new Paint(m_ptPaint);
            m_ptOutlinePaint.setStyle(Paint.Style.STROKE);
            m_ptOutlinePaint.setStrokeWidth(3);
            m_ptOutlinePaint.setColor(Color.YELLOW);
            m_ptOutlinePaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
            m_fTextWidth = m_ptOutlinePaint.measureText(m_strText);
            // Position factor from 0 (label at the left margin) to 1 (label at the right margin).
            m_fTextXScale = bLabelOnRight ? 1 : 0;
            m_saAnimation = new ScrollAnimation();
        }

        @Override
        protected void onBoundsChange(Rect rctBounds) {
            m_drProgress.setBounds(rctBounds);
        }

        @Override
        protected boolean onStateChange(int[] iState) {
            m_bActive = StateSet.stateSetMatches(STATE_FOCUSED, iState)
                | StateSet.stateSetMatches(STATE_PRESSED, iState);
            invalidateSelf();
            // State does not change the level drawable itself, so false is returned; the redraw is
            // requested through invalidateSelf instead.
            return false;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onLevelChange(int iLevel) {
            if (iLevel < 4000 && m_iDelta <= 0) {
                m_iDelta = 1;
                m_saAnimation.startScrolling(m_fTextXScale, 1);
                scheduleSelf(this, SystemClock.uptimeMillis() + m_lDelay);
            } else if (iLevel > 6000 && m_iDelta >= 0) {
                m_iDelta = -1;
                m_saAnimation.startScrolling(m_fTextXScale, 0);
                scheduleSelf(this, SystemClock.uptimeMillis() + m_lDelay);
            }

            return m_drProgress.setLevel(iLevel);
        }

        @Override
        public void draw(Canvas canCanvas) {
            m_drProgress.draw(canCanvas);

            if (m_saAnimation.hasStarted() && !m_saAnimation.hasEnded()) {
                m_saAnimation.getTransformation(
                        AnimationUtils.currentAnimationTimeMillis(), null);
                m_fTextXScale = m_saAnimation.getCurrent();
            }

            Rect rctBounds = getBounds();

            // There is a 6 px margin on each side. For width 200 and text width 60, factor 0 gives
            // x 6 and factor 1 gives 6 + 128 = 134, so the text ends at 194. The baseline centres
            // the text size: height 40 and size 18 give y 29.
            float fX = 6 + m_fTextXScale * (rctBounds.width() - m_fTextWidth - 6 - 6);
            float fY = (rctBounds.height() + m_ptPaint.getTextSize()) / 2;

            m_ptOutlinePaint.setAlpha(m_bActive ? 0xFF : 0x7F);
            m_ptPaint.setAlpha(m_bActive ? 0xFF : 0x7F);

            // The blurred yellow stroke is drawn first so the black fill lands on top of it,
            // giving an outlined label.
            canCanvas.drawText(m_strText, fX, fY, m_ptOutlinePaint);
            canCanvas.drawText(m_strText, fX, fY, m_ptPaint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        public void run() {
            m_saAnimation.getTransformation(
                    AnimationUtils.currentAnimationTimeMillis(), null);
            m_fTextXScale = m_saAnimation.getCurrent();
            if (!m_saAnimation.hasEnded()) {
                scheduleSelf(this, SystemClock.uptimeMillis() + m_lDelay);
            }
            invalidateSelf();
        }
    }

    static class ScrollAnimation extends Animation {
        private static final long m_lDuration = 750;
        private float m_fFrom;
        private float m_fTo;
        private float m_fCurrent;

        public ScrollAnimation() {
            setDuration(m_lDuration);
            setInterpolator(new DecelerateInterpolator());
        }

        public void startScrolling(float fFrom, float fTo) {
            m_fFrom = fFrom;
            m_fTo = fTo;
            startNow();
        }

        @Override
        protected void applyTransformation(float fInterpolatedTime, Transformation t) {
            m_fCurrent = m_fFrom + (m_fTo - m_fFrom) * fInterpolatedTime;
        }

        public float getCurrent() {
            return m_fCurrent;
        }
    }
}
