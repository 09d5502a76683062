/*
 * Single-method contract for releasing an object, returning a boolean.
 */
package app.update;

public interface Recyclable {

    boolean recycle();
}
