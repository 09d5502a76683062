package com.aldevan.cantaloupe.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.aldevan.cantaloupe.common.PolymericAdType;

import ad.define.ApiAdUrlDefine;
import app.util.DeviceUtils;

/**
 * Frame layout that records the details of touches on an ad (down and up positions,
 * times, view size, raw coordinates) and reports them to a {@link TouchListener}.
 */
public class AdFrameLayout extends FrameLayout {
    /**
     * Receives the recorded touch details.
     */
    public interface TouchListener {
        /**
         * Called from dispatchTouchEvent on touch up.
         *
         * @param condition touch condition
         * @param motion    motion event
         * @return touch result
         */
        boolean onTouchDispatched(ApiAdUrlDefine condition, MotionEvent motion);

        /**
         * Called from onTouchEvent on touch up.
         *
         * @param condition touch condition
         */
        void onTouchRecorded(ApiAdUrlDefine condition);
    }

    public interface TimerListener {
        void onTick(long interval, int ticks);
    }

    private Context context;
    private boolean intercepting;
    private int adType;
    private boolean consumeTouch;
    public TouchListener eventListener;
    public ApiAdUrlDefine touchInfo = new ApiAdUrlDefine();

    public AdFrameLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    public AdFrameLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While intercepting, children never receive the gesture and every event goes to this
        // view's onTouchEvent.
        if (intercepting) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With consuming switched on, false lets the touch fall through to the views behind this
        // one.
        if (consumeTouch) {
            return false;
        }
        // Records the same fields as dispatchTouchEvent. For an event that reaches here, the times
        // are written again slightly later.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchInfo.downX = (int) event.getX();
                touchInfo.downY = (int) event.getY();
                touchInfo.eventStartTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchInfo.upX = (int) event.getX();
                touchInfo.upY = (int) event.getY();
                touchInfo.eventEndTime = System.currentTimeMillis();

                touchInfo.viewWidth = getWidth();
                touchInfo.viewHeight = getHeight();

                touchInfo.rawX = (long) event.getRawX();
                touchInfo.rawY = (long) event.getRawY();
                if (null != eventListener) {
                    // onTouchRecorded is skipped when DeviceUtils.isRepeatWithin1s() reports true.
                    if (!DeviceUtils.isRepeatWithin1s()) {
                        eventListener.onTouchRecorded(touchInfo);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Splash, reward video and interstitial consume the event so it does not reach the parent.
        // Feed keeps only the down, so the rest of the tap still reaches this view, and returns
        // false for later events so the parent can handle them. Any other type falls through to
        // the default handling.
        if (intercepting) {
            if (adType == PolymericAdType.SPLASH.getAdTypeId()) {
                return true;// do not bubble.
            }
        }
        if (intercepting) {
            if (adType == PolymericAdType.FEED.getAdTypeId()) {
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        }
        if (intercepting) {
            if (adType == PolymericAdType.REWARD_VIDEO.getAdTypeId()) {
                return true;// do not bubble.
            }
        }
        if (intercepting) {
            if (adType == PolymericAdType.INTERSTITIAL.getAdTypeId()) {
                return true;// do not bubble.
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false before super means neither this view nor its children handle the event.
        // On ACTION_DOWN, the rest of that gesture is then not delivered here.
        if (consumeTouch) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchInfo.downX = (int) event.getX();
                touchInfo.downY = (int) event.getY();
                touchInfo.eventStartTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchInfo.upX = (int) event.getX();
                touchInfo.upY = (int) event.getY();
                touchInfo.eventEndTime = System.currentTimeMillis();

                touchInfo.viewWidth = getWidth();
                touchInfo.viewHeight = getHeight();

                touchInfo.rawX = (long) event.getRawX();
                touchInfo.rawY = (long) event.getRawY();
                // clickId is set only here, from the input device id of the event.
                touchInfo.clickId = String.valueOf(event.getDeviceId());
                if (null != eventListener) {
                    // While intercepting, onTouchDispatched is not called; only onTouchRecorded in
                    // onTouchEvent reports the up.
                    if (!intercepting) {
                        if (!DeviceUtils.isRepeatWithin1s()) {
                            eventListener.onTouchDispatched(touchInfo, event);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Recording never changes which view handles the touch, because the event always goes on
        // to super.
        return super.dispatchTouchEvent(event);
    }

    /**
     * ad surfaces close or open the consuming on UI touch event.
     *
     * @param flag do consume event
     */
    public void setConsume(boolean flag) {
        consumeTouch = flag;
    }

    /**
     * dynamically configure
     *
     * @param intercepting intercept events
     * @param adType       the ad type id
     */
    public void configure(boolean intercepting, int adType) {
        // Both values are read on every event, so a change takes effect from the next touch event.
        this.intercepting = intercepting;
        this.adType = adType;
    }

    /**
     * dynamically set the type of AD surfaces.
     *
     * @param adType the ad type id
     */
    public void setType(int adType) {
        this.adType = adType;
    }

    /**
     * set event listener
     *
     * @param listener {@link AdFrameLayout.TouchListener}
     */
    public void setEventListener(TouchListener listener) {
        eventListener = listener;
    }
}
