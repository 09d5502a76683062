/*
 * Starts a bare activity that shows one web page. open packs the title and URL into the intent,
 * and onCreate reads them back, sets the title, builds a WebView with JavaScript and DOM storage
 * enabled as the whole content view, and loads the URL. The callback in open only reports whether
 * startActivity returned or threw, not whether the page loaded. onDestroy releases the WebView
 * created in onCreate.
 */
package com.aldevan.cantaloupe.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldevan.cantaloupe.utils.LogUtils;

/**
 * 落地页：一个在代码里创建的 WebView，标题和链接由 open() 传入
 */
public class WebViewActivityJuHeApi extends Activity {

    private static final String TAG = "WebViewActivityJuHeApi";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private WebView webView;

    public interface WebViewCallback {
        void onResult(boolean success, String error);
    }

    /**
     * 打开落地页；启动成功回调 onResult(true, "")，启动异常回调 onResult(false, 异常信息)
     */
    public static void open(Context ctx, String title, String url, WebViewCallback cb) {
        try {
            Intent intent = new Intent(ctx, WebViewActivityJuHeApi.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            // A context that is not an activity has no task to launch into, so
            // FLAG_ACTIVITY_NEW_TASK is needed for startActivity to succeed from it, for example
            // from an application context.
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
            if (cb != null) {
                cb.onResult(true, "");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "open failed: " + e.getMessage());
            if (cb != null) {
                // getMessage can return null, so the callback may receive null rather than an
                // error text.
                cb.onResult(false, e.getMessage());
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String url = intent.getStringExtra(EXTRA_URL);
        // An empty or missing title keeps the activity's default title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With no URL the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
