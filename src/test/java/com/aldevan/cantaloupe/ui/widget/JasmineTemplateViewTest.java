/*
 * Drives JasmineTemplateView through launch, render, exposure, click, dislike and feedback against
 * the stub ad server, using creatives fetched with RtaClient. Each view sits in a FrameLayout
 * added to a vertical LinearLayout inside an AdFrameLayout that is the activity's content. The
 * container is laid out before the view is added and rendered. Listener callbacks are logged as
 * strings by Events, and server feedbacks are counted by JSON substring. Tests therefore check
 * both what the host is told and which typeId reports reach the server. Setup resets the image
 * cache and app launcher singletons and stores the app id in preferences.
 */
package com.aldevan.cantaloupe.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.Idle;
import com.aldevan.cantaloupe.R;
import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.ui.activity.WebViewActivityJuHeApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.imageloader.ImageCache;
import app.task.AppLauncher;
import app.task.RtaClient;
import app.util.PreferenceStore;
import sdk.ad.core.util.image.ImageLoader;
import stubs.server.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class JasmineTemplateViewTest {

    private static final String APP_ID = "10086";
    private AdServerStub server;
    private Application app;
    private Activity activity;
    private AdFrameLayout adFrame;
    private LinearLayout root;

    /** Records the callbacks in order: "shown", "exposed", "clicked", "closed", "error:msg". */
    static final class Events implements JasmineTemplateView.AdEventListener {
        /**
         * Order matters: tests read entries by index and assert the exact size.
         */
        final List<String> log = new ArrayList<>();

        public void onAdError(String msg) {
            log.add("error:" + msg);
        }

        public void onAdShown(JasmineTemplateView view) {
            log.add("shown");
        }

        public void onAdExposed(JasmineTemplateView view) {
            log.add("exposed");
        }

        public void onAdClicked(JasmineTemplateView view) {
            log.add("clicked");
        }

        public void onAdClosed(JasmineTemplateView view) {
            log.add("closed");
        }

        int count(String e) {
            int n = 0;
            for (String s : log) {
                // "error" counts every error entry whatever its message; any other name counts
                // exact matches only. For example, log [error:x, shown, error:y] gives
                // count("error") = 2 and count("shown") = 1.
                n += s.equals(e) || (e.equals("error") && s.startsWith("error:")) ? 1 : 0;
            }
            return n;
        }

        String lastError() {
            for (int i = log.size() - 1; i >= 0; i--) {
                // 6 is the length of "error:", so only the message is returned; null means no
                // error was logged.
                if (log.get(i).startsWith("error:")) return log.get(i).substring(6);
            }
            return null;
        }
    }

    @Before
    public void setUp() {
        server = AdServerStub.start();
        server.clearFeedbacks();
        app = RuntimeEnvironment.getApplication();
        Idle.reset(ImageCache.class, "instance");
        Idle.reset(AppLauncher.class, "instance");
        ImageLoader.preload(app, null);
        // The template reads this appId back; the last test clears it to get "appId is illegal".
        PreferenceStore.putValue(app, "appId", APP_ID);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adFrame = new AdFrameLayout(activity);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        adFrame.addView(root);
        activity.setContentView(adFrame);
    }

    /**
     * Fetches count creatives of type "native". A failure leaves the list empty, so the wait below
     * fails the test instead of returning nothing.
     */
    private List<CreateResp.CreativesBean> requestAds(int count) {
        List<CreateResp.CreativesBean> ads = new ArrayList<>();
        RtaClient.getInstance(app).requestAd(APP_ID, count, "native", new RtaClient.CreateListener() {
            public void onSuccess(CreateResp resp) {
                ads.addAll(resp.getAds());
            }

            public void onFailed(String error) {
            }
        });
        assertTrue(Idle.until(() -> !ads.isEmpty(), 10));
        return ads;
    }

    /** A laid-out container in the activity, with a new template view in it, as a host row holds it. */
    private JasmineTemplateView newTemplateIn(FrameLayout container) {
        // A 300-pixel-high row plus a looper idle gives the container a real size before the
        // template view goes into it.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        shadowOf(Looper.getMainLooper()).idle();
        JasmineTemplateView view = new JasmineTemplateView(activity);
        container.addView(view);
        return view;
    }

    private JasmineTemplateView showModel(CreateResp.CreativesBean creative, String type, Events ev) {
        FrameLayout container = new FrameLayout(activity);
        JasmineTemplateView view = newTemplateIn(container);
        // shown arrives after render returns, so the helper waits for it before handing the view
        // back.
        view.launchTemplateModel(creative, adFrame, type, ev);
        view.render(container);
        assertTrue(Idle.until(() -> ev.count("shown") > 0, 10));
        return view;
    }

    private int feedbacks(String part) {
        int n = 0;
        for (String f : server.feedbacks()) {
            // Counts feedbacks, not occurrences: a feedback holding part twice still adds one.
            n += f.contains(part) ? 1 : 0;
        }
        return n;
    }

    private void click(View container, Events ev) {
        // Taking the click count first makes the wait end on this click's callback, not on an
        // earlier one.
        int clicks = ev.count("clicked");
        container.performClick();
        assertTrue(Idle.until(() -> ev.count("clicked") > clicks, 16));
    }

    @Test
    public void modelAndFeedTemplatesShowCreativeAndModelReportsExposure() {
        List<CreateResp.CreativesBean> ads = requestAds(2);
        Events ev = new Events();
        JasmineTemplateView view = showModel(ads.get(0), "native", ev);
        assertEquals("Demo web page", ((TextView) view.findViewById(R.id.tv_native_ad_title)).getText().toString());
        assertEquals(ads.get(0).getDesc(), ((TextView) view.findViewById(R.id.tv_native_ad_desc)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.iv_native_image)).getDrawable());
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        // Exposure is reported exactly once. The later layout pass below must not fire shown a
        // second time.
        assertTrue(Idle.until(() -> ev.count("exposed") == 1, 10));
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a later layout does not show it again", 1, ev.count("shown"));
        // One exposure feedback names creative c1001 with typeId 1, and one carries the app id.
        assertEquals(1, feedbacks("\"id\":\"1001\",\"creativeId\":\"c1001\",\"typeId\":1,"));
        assertEquals(1, feedbacks("\"appId\":\"10086\""));

        RecyclerView list = new RecyclerView(activity);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        Events feedEv = new Events();
        FrameLayout row = new FrameLayout(activity);
        JasmineTemplateView feedView = newTemplateIn(row);
        feedView.launchTemplateFeed(ads.get(1), adFrame, 1, "feed", feedEv);
        // initExposeManager ties exposure to the RecyclerView and returns the view, so render
        // chains onto it.
        feedView.initExposeManager(list).render(row);
        assertTrue(Idle.until(() -> feedEv.count("shown") > 0, 10));
        assertNotNull(((ImageView) feedView.findViewById(R.id.iv_native_image)).getDrawable());
        assertEquals(View.VISIBLE, row.getVisibility());
        assertNull(ev.lastError());
        assertNull(feedEv.lastError());
    }

    @Test
    public void clickOpensLandingByModeAndReportsTransfer() {
        CreateResp.CreativesBean c = requestAds(1).get(0);
        // The placeholders are filled at click time: the URL must end in a 36-character
        // hex-and-dash click id and w equal to the container's width in pixels.
        c.setLandingUrl(c.getLandingUrl() + "&cid=__CLICK_ID__&w=__WIDTH__");
        Events ev = new Events();
        JasmineTemplateView view = showModel(c, "banner", ev);
        View container = (View) view.getParent();

        click(container, ev);
        // The default mode opens WebViewActivityJuHeApi with the title and the expanded URL, then
        // sends one typeId 5 feedback.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivityJuHeApi.class.getName(), web.getComponent().getClassName());
        assertEquals("Demo web page", web.getStringExtra(WebViewActivityJuHeApi.EXTRA_TITLE));
        String url = web.getStringExtra(WebViewActivityJuHeApi.EXTRA_URL);
        assertTrue(url, url.matches(".*/landing\\?ad=1001&cid=[0-9a-f-]{36}&w=" + container.getWidth()));
        assertTrue(Idle.until(() -> feedbacks("\"typeId\":5,") == 1, 10));
        c.setLandingUrl("");
        click(container, ev);
        assertEquals("Advertising data destination link unknown error", ev.lastError());

        // In "dp" mode the link opens inside the named package. While the package is not installed
        // the click is an error. Once it is installed, an ACTION_VIEW intent with that data and
        // package is started and a second typeId 5 feedback is sent.
        c.setMode("dp");
        c.setLandingUrl("demo://open");
        c.setPackageX("com.example.target");
        click(container, ev);
        assertEquals("Advertising data target package name is not installed", ev.lastError());
        PackageInfo target = new PackageInfo();
        target.packageName = "com.example.target";
        target.applicationInfo = new ApplicationInfo();
        target.applicationInfo.packageName = target.packageName;
        shadowOf(app.getPackageManager()).installPackage(target);
        // Baseline, so that the two dp errors below and the download error after them are counted
        // exactly.
        int errors = ev.count("error");
        click(container, ev);
        Intent dp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dp.getAction());
        assertEquals("demo://open", dp.getDataString());
        assertEquals("com.example.target", dp.getPackage());
        assertTrue(Idle.until(() -> feedbacks("\"typeId\":5,") == 2, 10));
        c.setPackageX("");
        click(container, ev);
        assertEquals("Advertising data destination package name unknown error", ev.lastError());
        c.setLandingUrl(null);
        click(container, ev);
        assertEquals("Advertising data destination link unknown error", ev.lastError());
        assertEquals(errors + 2, ev.count("error"));

        // In download mode a malformed link is a link error, while a URL on the stub server
        // enqueues one DownloadManager request.
        c.setMode("download");
        c.setLandingUrl("not a link");
        c.setPackageX("com.example.target");
        click(container, ev);
        assertEquals(errors + 3, ev.count("error"));
        assertEquals("Advertising data destination link unknown error", ev.lastError());
        c.setLandingUrl(server.baseUrl() + "/apk/demo.apk");
        click(container, ev);
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void dislikeClosesAndClickFeedbackGivesServerResult() {
        Events ev = new Events();
        JasmineTemplateView view = showModel(requestAds(1).get(0), "native", ev);
        ViewGroup container = (ViewGroup) view.getParent();
        assertNotNull(view.setCancelDrawable());

        // Dislike removes the view from its container and reports closed once.
        view.findViewById(R.id.img_native_dislike).performClick();
        assertEquals(0, container.getChildCount());
        assertEquals(1, ev.count("closed"));

        List<String> results = new ArrayList<>();
        // With true, the feedback carries typeId 2 and isClick true. Success answers ok true with
        // an empty message, giving "true:".
        view.clickTaskFeedBack(true, (ok, msg) -> results.add(ok + ":" + msg));
        assertTrue(Idle.until(() -> results.size() == 1, 10));
        assertEquals("true:", results.get(0));
        assertEquals(1, feedbacks("\"typeId\":2,\"landingUrl\""));
        assertEquals(1, feedbacks("\"isClick\":true"));

        server.stop();
        try {
            view.clickTaskFeedBack(true, (ok, msg) -> results.add(ok + ":" + msg));
            // one try and one retry, each failure answered
            assertTrue(Idle.until(() -> results.size() == 3, 10));
            // "false:" is 6 characters, so length above 6 means the failure came with a non-empty
            // message.
            assertTrue(results.get(1), results.get(1).startsWith("false:") && results.get(1).length() > 6);
        } finally {
            // Restarted in finally, so the stub runs again even when an assertion above fails.
            server = AdServerStub.start();
        }
    }

    @Test
    public void launchAndRenderErrorsReachOnAdError() {
        CreateResp.CreativesBean c = requestAds(1).get(0);
        Events ev = new Events();
        JasmineTemplateView view = new JasmineTemplateView(activity);
        // Three launch errors arrive before any render: takeCount 0, feed launch with type
        // "native", and model launch with type "feed". Together they make log size 3.
        view.launchTemplateFeed(c, adFrame, 0, "feed", ev);
        assertEquals("takeCount is Data is too small", ev.lastError());
        view.launchTemplateFeed(c, adFrame, 1, "native", ev);
        assertEquals("adType is illegal,Type error！", ev.lastError());
        view.launchTemplateModel(c, adFrame, "feed", ev);
        assertEquals(3, ev.log.size());
        assertEquals("adType is illegal,Type error！", ev.lastError());

        // Three broken creatives: text missing, image missing, and an image URL the stub does not
        // serve. The first two fail during render, raising the log to 5 with index 3 being the
        // first of them. The third fails later with the onImageDisplayFail suffix, making 6, and
        // sends one typeId 0 feedback for id 1009.
        CreateResp.CreativesBean noText = new CreateResp.CreativesBean();
        noText.setMediaUrl(c.getMediaUrl());
        CreateResp.CreativesBean noImage = new CreateResp.CreativesBean();
        noImage.setTitle("t");
        CreateResp.CreativesBean badImage = new CreateResp.CreativesBean();
        badImage.setId("1009");
        badImage.setDesc("d");
        badImage.setMediaUrl(server.baseUrl() + "/img/missing.png");
        for (CreateResp.CreativesBean bad : new CreateResp.CreativesBean[]{noText, noImage, badImage}) {
            FrameLayout container = new FrameLayout(activity);
            JasmineTemplateView v = newTemplateIn(container);
            v.launchTemplateModel(bad, adFrame, "native", ev);
            v.render(container);
        }
        assertEquals(5, ev.log.size());
        assertEquals("error:Creative loading failed", ev.log.get(3));
        assertEquals("Creative loading failed", ev.lastError());
        assertTrue(Idle.until(() -> ev.log.size() == 6, 10));
        assertEquals("Creative loading failed:onImageDisplayFail", ev.lastError());
        assertTrue(Idle.until(() -> feedbacks("\"id\":\"1009\"") == 1, 10));
        assertEquals(1, feedbacks("\"typeId\":0,"));
        // None of the broken creatives ever reached shown.
        assertFalse(ev.log.contains("shown"));

        // Clearing the stored appId makes the next launch fail before the creative is looked at.
        PreferenceStore.putValue(app, "appId", null);
        view.launchTemplateModel(c, adFrame, "native", ev);
        assertEquals("appId is illegal", ev.lastError());
    }
}
