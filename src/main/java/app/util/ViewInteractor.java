package app.util;

import android.view.View;

/**
 * Lets callers attach click handling to a view and toggle its visibility.
 */
public interface ViewInteractor {

    /**
     * 事件回调
     */
    public interface ViewEventCallback {
        void onAction(int action);

    }

    public void setClickListener(View view, ViewEventCallback eventCallback);

    public void removeClickListener(View view, ViewEventCallback eventCallback);

    public void show();

    public void hide();
}
