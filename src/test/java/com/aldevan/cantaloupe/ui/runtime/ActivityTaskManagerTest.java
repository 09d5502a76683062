/*
 * Checks that ActivityTaskManager keeps a stack of live activities and that ForegroundChecker
 * follows lifecycle events, driven by real Robolectric activity lifecycles. Setup resets five
 * static fields and registers Home as the launcher activity in the shadow package manager. It then
 * starts the stub server and waits for JasmineEngine.init to succeed, so each test starts from an
 * initialised engine. The second test fakes a cached process importance to check the background
 * answer, and checks that empty, null and destroyed names all throw the not-found exception.
 */
package com.aldevan.cantaloupe.ui.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.aldevan.cantaloupe.Idle;
import com.aldevan.cantaloupe.engine.JasmineEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import app.foreground.ForegroundChecker;
import app.foreground.SdkInitializer;
import stubs.server.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class ActivityTaskManagerTest {

    /**
     * Two empty activities give distinct class names for the stack lookups; only Home receives a
     * launcher intent filter.
     */
    public static class Home extends Activity {
    }

    public static class Detail extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initSdk() {
        Idle.reset(JasmineEngine.class, "instance");
        Idle.reset(SdkInitializer.class, "instance");
        Idle.reset(ActivityTaskManager.class, "instance");
        // The static launchComponent field is cleared as well, so isLauncherActivity starts from
        // nothing in each test.
        Idle.reset(ActivityTaskManager.class, "launchComponent");
        Idle.reset(ForegroundChecker.class, "instance");
        ComponentName home = new ComponentName(app, Home.class);
        // MAIN plus LAUNCHER is the filter Android uses to mark the launch activity;
        // isLauncherActivity(home) is expected to be true because of it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        AdServerStub.start();
        // A one-element array lets the anonymous callback store its result, since a captured local
        // must be effectively final.
        String[] result = {null};
        JasmineEngine.getInstance(app).init("10086", 1, new JasmineEngine.InitCallBack() {
            @Override
            public void initSuccess() {
                result[0] = "ok";
            }

            @Override
            public void initFailed(String error) {
                result[0] = error;
            }
        });
        // null means no callback has fired yet; any other value is either "ok" or the failure
        // message.
        assertTrue(Idle.until(() -> result[0] != null, 10));
        assertEquals("ok", result[0]);
    }

    @Test
    public void lifecycleKeepsTheActivityStack() throws Exception {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ActivityController<Detail> detailController = Robolectric.buildActivity(Detail.class).setup();
        Detail detail = detailController.get();
        // The most recently created activity is the top one, and Home can still be found by its
        // class name.
        assertSame(detail, ActivityTaskManager.getInstance().getTopActivity());
        assertSame(home, ActivityTaskManager.getInstance().findActivity(Home.class.getName()));
        assertTrue(ActivityTaskManager.isLauncherActivity(home));
        assertFalse(ActivityTaskManager.isLauncherActivity(detail));
        ForegroundChecker checker = ForegroundChecker.getInstance();
        // The checker holds the last resumed activity and names the last lifecycle event as a
        // string.
        assertSame(detail, checker.getActivity());
        assertEquals("ON_RESUME", checker.getLabel());
        assertTrue(checker.isForeground());

        // Destroying Detail pops it, so Home becomes the top again. A lookup by Detail's name then
        // throws rather than returning null.
        detailController.pause().stop().destroy();
        assertSame(home, ActivityTaskManager.getInstance().getTopActivity());
        assertEquals("ON_DESTROY", checker.getLabel());
        try {
            ActivityTaskManager.getInstance().findActivity(Detail.class.getName());
            fail();
        } catch (ActivityTaskManager.ActivityNotFoundFromTaskException expected) {
        }
    }

    @Test
    public void backgroundProcessAndMissesAreReported() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED for this package makes isForeground false even though Home has just
        // been resumed.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        assertFalse(ForegroundChecker.getInstance().isForeground());

        home.pause().stop().destroy();
        // Once the only activity is destroyed the stack is empty: the top is null, null is not a
        // launcher, and every lookup below throws.
        assertNull(ActivityTaskManager.getInstance().getTopActivity());
        assertFalse(ActivityTaskManager.isLauncherActivity(null));
        // fail(name) labels which of empty, null or the destroyed Home name did not throw.
        for (String name : new String[]{"", null, Home.class.getName()}) {
            try {
                ActivityTaskManager.getInstance().findActivity(name);
                fail(name);
            } catch (ActivityTaskManager.ActivityNotFoundFromTaskException expected) {
            }
        }
    }
}
