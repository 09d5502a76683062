package app.update.recycle;

import com.aldevan.cantaloupe.utils.LogUtils2;

public abstract class BaseRecyclable implements Recycler {

    public volatile boolean recycled = false;

    @Override
    public boolean recycle() {
        LogUtils2.i(TAG, getClass().getName() + " recycle enter");
        recycled = true;
        return true;
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }
}
