package app.util;

import android.view.View;

/**
 * Registers views whose exposure is reported, and starts (show) or ends (hide) a visible period.
 */
public interface ViewInteractor {

    /**
     * 事件回调
     */
    public interface ViewEventCallback {
        void onAction(int index);

    }

    public void registerView(View view, ViewEventCallback eventCallback);

    public void registerContainer(View view, ViewEventCallback eventCallback);

    public void show();

    public void hide();
}
