package com.aldevan.cantaloupe.ui.runtime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.foreground.SdkInitializer;

/**
 * 内部维护的activity栈。
 */
public class ActivityTaskManager {

    // instance
    private static ActivityTaskManager instance;
    // activity refs
    private List<WeakReference<Activity>> activityRefs;
    // activity class names map by identity code
    private Map<Integer, String> activityClassNames;
    // describing the primary component of the launcher application.
    private static ComponentName launchComponent;

    /**
     * instance activity task manager
     *
     * @return activity task manager
     */
    public static synchronized ActivityTaskManager getInstance() {
        if (instance == null) {
            instance = new ActivityTaskManager();
        }
        return instance;
    }

    private ActivityTaskManager() {
        this.activityRefs = new ArrayList<>();
        this.activityClassNames = new HashMap<>();
    }

    /**
     * Matches by class name against the launcher component of the activity's package. The first
     * component found is cached in a static field, so later calls compare against that first
     * package's launcher. When the package has no launch intent, nothing is cached and the lookup
     * runs again on the next call.
     */
    public static boolean isLauncherActivity(Activity activity) {
        if (null == activity) {
            return false;
        }

        if (null == launchComponent) {
            Context context = SdkInitializer.getAppContext();
            PackageManager packageManager = context.getPackageManager();

            // description: returns a description of an activity in the set that handles this intent.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
            if (null != launchIntent) {
                // description: a component name identifying the class within the package.
                launchComponent = launchIntent.getComponent();
            }
        }

        // Without a launch component, no activity counts as the launcher.
        if (null == launchComponent) {
            return false;
        }
        String className = launchComponent.getClassName();
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        return activity.getClass().getName().equals(className);
    }

    /**
     * get unique activity identity CODE
     *
     * @param activity any activity
     * @return System.identityHashCode(activity)
     */
    private int identityOf(Activity activity) {
        // Uses the identity hash instead of hashCode(), so an activity that overrides
        // equals/hashCode is still keyed by instance.
        return System.identityHashCode(activity);
    }

    /**
     * get top activity
     *
     * @return top activity
     */
    public Activity getTopActivity() {
        if (activityRefs == null) {
            return null;
        }
        if (activityRefs.size() <= 0) {
            return null;
        }
        // The last added entry is the top. A cleared reference yields null here rather than
        // falling back to an earlier entry.
        WeakReference<Activity> activityWeakRef = activityRefs.get(activityRefs.size() - 1);
        return (activityWeakRef == null ? null : (activityWeakRef.get() == null ? null : activityWeakRef.get()));
    }

    /**
     * find and get specific activity.
     * {@link ActivityNotFoundFromTaskException} will be throw by not exit activity
     *
     * @param activityClassName class name of the activity
     * @return matching activity
     */
    public Activity findActivity(String activityClassName) throws ActivityNotFoundFromTaskException {
        // A null or empty name never matches and throws the same exception as a miss.
        if (TextUtils.isEmpty(activityClassName)) {
            throw new ActivityNotFoundFromTaskException("not fount(" + activityClassName + ") from task");
        }
        Activity activity = null;
        // Scans from the oldest entry, so with several instances of one class the earliest added
        // one is returned. Cleared references are skipped.
        for (int index = 0; index < activityRefs.size(); index++) {
            WeakReference<Activity> weakref = activityRefs.get(index);
            if (weakref == null) {
                continue;
            }

            Activity candidate = weakref.get();
            if (candidate == null) {
                continue;
            }
            if (candidate.getClass().getName().equals(activityClassName)) {
                activity = candidate;
                break;
            }
        }

        if (activity == null) {
            throw new ActivityNotFoundFromTaskException("not fount(" + activityClassName + ") from task");
        }
        return activity;
    }

    /**
     * addActivity
     *
     * @param activity {@link Activity}
     */
    public void addActivity(Activity activity) {
        if (activity != null) {
            int identityCode = identityOf(activity);
            // An activity already keyed by its identity code is not added again, so repeated calls
            // keep a single entry at its first position.
            if (!activityClassNames.containsKey(identityCode)) {
                activityClassNames.put(identityCode, activity.getClass().getName());
                // Weak references let finished activities be collected even if removeActivity is
                // never called for them.
                activityRefs.add(new WeakReference<>(activity));
            }
        }
    }

    /**
     * removeActivity
     *
     * @param activity {@link Activity}
     */
    public void removeActivity(Activity activity) {
        // Matches by reference, not by class. Entries whose activity has already been collected
        // are left in the list.
        for (int index = 0; index < activityRefs.size(); index++) {
            WeakReference<Activity> weakref = activityRefs.get(index);
            if (weakref == null || weakref.get() == null) {
                continue;
            }
            Activity ref = weakref.get();
            if (ref != activity) {
                continue;
            }
            int identityCode = identityOf(ref);
            activityClassNames.remove(identityCode);
            activityRefs.remove(weakref);
        }
    }

    /**
     * when specific activity not exit within activity task, new {@link ActivityNotFoundFromTaskException} will be throwed.
     */
    public static class ActivityNotFoundFromTaskException extends Exception {
        public ActivityNotFoundFromTaskException(String message) {
            super(message);
        }
    }
}
