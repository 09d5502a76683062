/*
 * Lists installed package names from PackageManager, keeping either system or non-system apps
 * depending on the flag, in the order PackageManager returns them.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsUtils {
    public static List<String> getInstalledPackageNames(Context context, boolean systemApps) {
        List<String> list = new ArrayList<String>();
        List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);
            String packageName = packageInfo.packageName;
            ApplicationInfo aInfo = packageInfo.applicationInfo;
            // FLAG_SYSTEM is a bit in ApplicationInfo.flags, so the mask test keeps system apps
            // when systemApps is true and all others when it is false.
            if (systemApps) {
                if ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) { //不等于0就是系统
                    list.add(packageName);
                }
            } else {
                if ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { //等于0就是非系统
                    list.add(packageName);
                }
            }
        }
        return list;
    }
}
