/*
 * Holds a rectangle as four public int edges (left, top, right, bottom), and toString prints all
 * four.
 */
package ad.define;

public class SdkAdDefine {
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public String toString() {
        return "SdkAdDefine{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
