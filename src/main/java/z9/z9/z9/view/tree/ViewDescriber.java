package z9.z9.z9.view.tree;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides static utilities methods for creating human readable strings
 * describing instances of the view system.
 */
public class ViewDescriber {

    /**
     * 查找View所有parent的包名+类名
     */
    @Nullable
    public static String[] getParentChain(View view) {
        // A null view gives null, not an empty array.
        if (view == null) {
            return null;
        }
        List<String> lst = new ArrayList<String>(8);
        ViewParent p = view.getParent();
        // Nearest parent comes first. The walk stops at the first parent that is not a View, such
        // as the view root.
        while (p != null && p instanceof View) {
            String desc = describe((View) p);
            lst.add(desc);
            // The content frame is added before the walk stops. The match only works when
            // describe() resolved the id to its name. A hex id never matches, so the walk then
            // goes on to the top.
            if (desc.contains("android:id/content")) {
                break;
            }
            p = p.getParent();
        }
        return lst.toArray(new String[0]);
    }

    /**
     * Describe a view in human readable string format.
     *
     * @param v The view for which to create the description.
     * @return A human readable string representing the view.
     */
    public static String describe(View v) {
        StringBuilder builder = new StringBuilder(128);

        // A null view gives an empty string, not null.
        if (v == null) {
            return builder.toString();
        }

        builder.append(v.getClass().getName());
        // The identity hash tells apart instances of the same class.
        builder.append('@')
                .append(Integer.toHexString(System.identityHashCode(v)));

        final int viewId = v.getId();
        if (viewId != View.NO_ID) {
            builder.append(" #");
            final String entryName = getResourceName(
                    v.getResources(), viewId);
            // Falls back to the hex id when no name resolves, e.g. 0x7f0a0012 gives "#7f0a0012".
            if (!TextUtils.isEmpty(entryName)) {
                builder.append(entryName);
            } else {
                builder.append(Integer.toHexString(viewId));
            }
        }

        return builder.toString();
    }

    /**
     * 打印view的位置
     */
    public static String describeFull(View v) {
        StringBuilder builder = new StringBuilder(128);
        if (v == null) {
            return builder.toString();
        }
        builder.append(v.getClass().getName());
        // Format: "android.widget.TextView{1a2b3c 0,0-100,50 #7f0a0012 app:id/title}". Unlike
        // describe(), the hex id is always written and the name is added after it.
        builder.append('{').append(Integer.toHexString(System.identityHashCode(v)));
        builder.append(' ').append(v.getLeft()).append(',').append(v.getTop());
        builder.append('-').append(v.getRight()).append(',').append(v.getBottom());

        final int viewId = v.getId();
        if (viewId != View.NO_ID) {
            builder.append(" #").append(Integer.toHexString(viewId));
            final String entryName = getResourceName(
                    v.getResources(), viewId);
            if (!TextUtils.isEmpty(entryName)) {
                builder.append(" ").append(entryName);
            }
        }

        builder.append('}');

        return builder.toString();
    }


    /**
     * Returns the name of the resource specified
     * by the resource identifier.
     *
     * @param resources The resources from which to obtain the name.
     * @param resourceId The resource id to resolve.
     * @return The resource name.
     * @see Resources#getResourceTypeName(int)
     * @see Resources#getResourcePackageName(int)
     * @see Resources#getResourceEntryName(int)
     */
    public static String getResourceName(Resources resources, int resourceId) {
        // A non-positive id has its top bit set. Together with the zero-package check, only ids
        // whose top byte is 0x01 to 0x7f get a name.
        if (resourceId <= 0 || !hasPackageId(resourceId) || resources == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(64);
        String packageName;

        // The top byte is the package id. 0x7f is shortened to "app" and 0x01 to "android",
        // without a lookup.
        switch (resourceId & 0xff000000) {
            case 0x7f000000:
                packageName = "app";
                break;
            case 0x01000000:
                packageName = "android";
                break;
            default:
                try {
                    packageName = resources.getResourcePackageName(resourceId);
                } catch (Resources.NotFoundException e) {
                    // Gives an empty string rather than null. Callers test with TextUtils.isEmpty,
                    // so both are treated alike.
                    return result.toString();
                }
                break;
        }

        try {
            String typeName = resources.getResourceTypeName(resourceId);
            String entryName = resources.getResourceEntryName(resourceId);

            result.append(packageName)
                    .append(":")
                    .append(typeName)
                    .append("/")
                    .append(entryName);
        } catch (Resources.NotFoundException e) {
            // unknown type or entry: the name stays empty
        }

        return result.toString();
    }

    private static boolean hasPackageId(int id) {
        // The unsigned shift reads the top byte without sign extension.
        return (id >>> 24) != 0;
    }
}
