/*
 * Makes a view clickable with a short press animation and records its touch data for click
 * reporting. animate installs a touch listener that fills one shared ApiAdUrlDefine with the down
 * and up points, the view size, the times and a fresh click id. It then installs a click listener
 * that scales the view down to PRESS_SCALE and back, and hands that same holder to the callback
 * when the animation ends. Both listeners write the same holder, so the callback sees the values
 * of the latest touch. Calling animate again on a view replaces both listeners.
 */
package app.sdk.core.report.track.event.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import java.util.UUID;

import ad.define.ApiAdUrlDefine;

/**
 * 让 view 可点击：记录触摸信息到 ApiAdUrlDefine，点击时播放一个短暂的按压缩放动画，动画结束后回调。
 */
public final class ViewAnimator {

    /**
     * Length in milliseconds of the whole down-and-back scale run.
     */
    private static final long PRESS_DURATION = 150;
    /**
     * Smallest scale, reached mid-run; a 200 px wide view dips to 190 px.
     */
    private static final float PRESS_SCALE = 0.95f;

    private ViewAnimator() {
    }

    public interface AnimationCallback {
        /**
         * @param v        the clicked view
         * @param finished true: the press animation ran to its end
         * @param info     the touch of this click
         */
        void onAnimationEnd(View v, boolean finished, ApiAdUrlDefine info);
    }

    /**
     * A null info gets a fresh holder, so the callback never receives null; a null view leaves
     * nothing set up.
     */
    public static void animate(final View view, final AnimationCallback callback, final ApiAdUrlDefine info) {
        if (view == null) {
            return;
        }
        final ApiAdUrlDefine holder = info != null ? info : new ApiAdUrlDefine();
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.downX = (int) event.getX();
                        holder.downY = (int) event.getY();
                        holder.eventStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        holder.upX = (int) event.getX();
                        holder.upY = (int) event.getY();
                        holder.rawX = (long) event.getRawX();
                        holder.rawY = (long) event.getRawY();
                        holder.viewWidth = v.getWidth();
                        holder.viewHeight = v.getHeight();
                        holder.eventEndTime = System.currentTimeMillis();
                        // A new id on every lifted finger gives each touch-driven click its own
                        // clickId.
                        holder.clickId = UUID.randomUUID().toString();
                        break;
                    default:
                        break;
                }
                // false: the click itself is handled by the OnClickListener below
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // performClick without a touch: fill what the touch would have filled
                if (holder.clickId == null) {
                    holder.clickId = UUID.randomUUID().toString();
                }
                // Width and height both still zero means no ACTION_UP has filled this holder, so
                // the size is read from the view now.
                if (holder.viewWidth == 0 && holder.viewHeight == 0) {
                    holder.viewWidth = v.getWidth();
                    holder.viewHeight = v.getHeight();
                }
                // Keyframes 1, 0.95, 1 make the view dip and come back within one 150 ms run.
                ValueAnimator press = ValueAnimator.ofFloat(1f, PRESS_SCALE, 1f);
                press.setDuration(PRESS_DURATION);
                press.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float scale = (float) animation.getAnimatedValue();
                        v.setScaleX(scale);
                        v.setScaleY(scale);
                    }
                });
                press.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // onAnimationEnd also runs after a cancel, when the scale may be mid-dip,
                        // so the scale is set back to 1 before the callback.
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        if (callback != null) {
                            // Passes true for finished whichever way the animation ended.
                            callback.onAnimationEnd(v, true, holder);
                        }
                    }
                });
                press.start();
            }
        });
    }
}
