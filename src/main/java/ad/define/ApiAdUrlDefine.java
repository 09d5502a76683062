/*
 * Holds one touch interaction as public mutable fields (down and up points, view size, start and
 * end times, raw position and a click id) and prints them all through toString.
 */
package ad.define;

public class ApiAdUrlDefine {
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    public int viewWidth;
    public int viewHeight;
    public long eventStartTime;
    public long eventEndTime;
    /**
     * Unlike the int coordinates above, the raw position is kept as long, and toString labels
     * these two fields RawX and RawY.
     */
    public long rawX;
    public long rawY;
    public String clickId;

    @Override
    public String toString() {
        return "ApiAdUrlDefine{" +
                "downX=" + downX +
                ", downY=" + downY +
                ", upX=" + upX +
                ", upY=" + upY +
                ", viewWidth=" + viewWidth +
                ", viewHeight=" + viewHeight +
                ", eventStartTime=" + eventStartTime +
                ", eventEndTime=" + eventEndTime +
                ", RawX=" + rawX +
                ", RawY=" + rawY +
                ", clickId='" + clickId + '\'' +
                '}';
    }
}
