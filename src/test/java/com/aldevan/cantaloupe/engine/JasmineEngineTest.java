/*
 * Runs JasmineEngine.init through Idle.initSdk against an AdServerStub started before each test.
 * It checks either what init stored in PreferenceStore or the exact failure text it reported. The
 * cases cover a successful launch-config fetch, rejected appIds and channels, a stopped server and
 * a missing network.
 */
package com.aldevan.cantaloupe.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.aldevan.cantaloupe.Idle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceStore;
import stubs.server.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class JasmineEngineTest {

    private Application app;
    private AdServerStub server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A running server is needed before every test, since initSdk performs a real request to
        // it.
        server = AdServerStub.start();
    }

    @Test
    public void initFetchesAndStoresTheLaunchConfig() {
        assertEquals("initSuccess", Idle.initSdk(app, "10086", 1));
        assertEquals("10086", PreferenceStore.getValue(app, "appId", ""));
        // The stored sdkUser value is an array of names taken from the launch config.
        assertArrayEquals(new String[]{"yk", "csj", "gdt"}, (String[]) PreferenceStore.getValue(app, "sdkUser", new String[0]));
        assertTrue(((String) PreferenceStore.getValue(app, "LaunchResp", "")).contains("sdkUser"));
        // Releases the engine so the next test does not inherit it.
        JasmineEngine.getInstance(app).destroy();
    }

    @Test
    public void initRejectsBadInputAndMissingNetworkOrServer() {
        assertEquals("initFailed AppId 不能为空", Idle.initSdk(app, "", 1));
        // A non-numeric appId fails with the same message as an empty one.
        assertEquals("initFailed AppId 不能为空", Idle.initSdk(app, "12a", 1));
        assertEquals("initFailed channel illegal，please check channel", Idle.initSdk(app, "10086", 15));
        // Channel 15 is rejected while 999 is accepted, so the channel rule is not a plain upper
        // bound.
        assertEquals("initSuccess", Idle.initSdk(app, "10086", 999));

        server.stop();
        // With the server down, only the message's prefix is fixed, since the rest carries the
        // request error.
        assertTrue(Idle.initSdk(app, "10086", 1).startsWith("initFailed 请求失败"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives the network message while the server is still stopped.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("initFailed 网络异常，请检查网络链接状况", Idle.initSdk(app, "10086", 1));
    }
}
