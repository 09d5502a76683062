/*
 * Extends Recyclable with an isRecycled query and shared tag constants.
 */
package app.update.recycle;

import app.update.Recyclable;

public interface Recycler extends Recyclable {

    String TAG = "Recycler";

    String RECYCLED_TAG = "recycled";

    boolean isRecycled();
}
