/*
 * recycle logs under Recycler.TAG and sets a volatile flag, so other threads see isRecycled
 * change; always returns true.
 */
package app.update.recycle;

import com.aldevan.cantaloupe.utils.LogUtils;

public abstract class BaseRecyclable implements Recycler {

    public volatile boolean recycled = false;

    @Override
    public boolean recycle() {
        LogUtils.i(TAG, getClass().getName() + " recycle enter");
        recycled = true;
        return true;
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }
}
