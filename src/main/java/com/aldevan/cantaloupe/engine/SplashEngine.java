/*
 * Drives one splash ad from setup to display. launchSplash checks the container and fetchDelay,
 * takes the launch config from PreferenceStore or fetches it first, then loadSplashAd reads the
 * stored appId and calls fetchSplashAds. That method builds a weighted channel list and asks
 * RtaClient for a splash ad, returning the outcome through an AdCreateCallback. The ad is shown
 * only when ads came back, OWN's name is in the channel list and isInitialized is false;
 * showSplashAd then forwards SplashAd events to the caller's SplashAdCallBack.
 */
package com.aldevan.cantaloupe.engine;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.bean.LaunchResp;
import com.aldevan.cantaloupe.common.AvailableChannels;
import com.aldevan.cantaloupe.common.PolymericAdType;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ad.define.AdCreateCallback;
import ad.splash.SplashAd;
import app.channel.model.ChannelInfo;
import app.task.AdTaskScheduler;
import app.task.RtaClient;
import app.util.JsonHelper;
import app.util.PreferenceStore;

/**
 * One instance ties one Activity to one caller callback; launchSplash is the public entry point
 * and the static helpers below give the anonymous listeners a route to the private state.
 */
public final class SplashEngine {

    /**
     * Set only when the constructor receives a non-null activity; otherwise it stays null and
     * later steps pass it along as null.
     */
    private Activity activity;
    /**
     * Stays null when the constructor got no callback, and launchSplash then returns without doing
     * anything.
     */
    private SplashAdCallBack callBack;
    private boolean isInitialized;  // 是否初始化
    /**
     * Launch config, either parsed from the cached "LaunchResp" preference or fetched by
     * fetchLaunchResp and stored through setLaunchResp.
     */
    private LaunchResp launchResp;

    /**
     * Both views are filled by showSplashAd from the container's first and second child.
     */
    private ViewGroup adContainer = null;
    private TextView skipView = null;
    /**
     * Grows on every failed try of the ad request. The first failure gives the result; a later
     * failure or a retry's answer is dropped.
     */
    private int failCount = 0;

    /**
     * 创建处理开屏广告请求结果的实例
     *
     * @param activity 页面activity
     * @param isInitialized 是否已经初始化过，为true时不展示广告
     * @param callBack 回调，业务方实现的回调
     */
    public SplashEngine(Activity activity, boolean isInitialized, SplashAdCallBack callBack){
        // Any exception during setup is swallowed, leaving the instance with whatever fields were
        // set before it.
        try {
            if (callBack == null) return;
            this.callBack = callBack;
            if (activity != null) {
                this.activity = activity;
                this.isInitialized = isInitialized;
            }else {
                // With no activity the error is reported at once; the instance still exists, with
                // callback set but activity null.
                callBack.onSplashError("context is null", false);
            }

        }catch (Exception e){

        }

    }

    /**
     * 开屏广告拉取及拉取成功后展示的内部处理流程
     */
    private void loadSplashAd(ViewGroup frameContainer,int fetchDelay){
        String appId = (String) PreferenceStore.getValue(activity,"appId","");
        // An empty stored appId stops the flow before any network request and reports the
        // initialization error.
        if (TextUtils.isEmpty(appId)) {
            callBack.onSplashError("sdk initialization failed ，Please call after successful initialization！！！",false);
            return;
        }
        fetchSplashAds(appId,fetchDelay, new AdCreateCallback() {
            @Override
            public void onCreateResult(CreateResp createResp, boolean isAdData,List<ChannelInfo> channelSequence) {

                // Three checks in order: the response held ads, the channel list contains OWN's
                // name, and the instance was not built with isInitialized true; failing any one
                // gives the same no-ads error.
                if (isAdData  && hasAvailableAd(channelSequence,AvailableChannels.OWN.getTypeName()) && !isInitialized(SplashEngine.this)){
                    startShowSplashAd(SplashEngine.this,frameContainer,createResp);
                }else {
                    getCallBack(SplashEngine.this).onSplashError("sdk no ads available!!!",false);
                }
            }
        });
    }

    /**
     * 开屏广告显示广告
     * */
    private void showSplashAd(ViewGroup mContainer,CreateResp createResp){
        // The instanceof check guards the casts below; any other ViewGroup reports a conversion
        // error, the only place here that passes isMutex as true.
        if (mContainer instanceof AdFrameLayout){
            // Child 0 must be a ViewGroup and child 1 a TextView, or these casts throw.
            adContainer = (ViewGroup) mContainer.getChildAt(0);
            skipView = (TextView) mContainer.getChildAt(1);
            SplashAd splash = new SplashAd(activity,createResp);
            splash.show(mContainer,adContainer,skipView , new SplashAd.AdListener() {
                @Override
                public void onAdPresent() {
                    // 正常显示广告，广告组件完成回调
                    if (getCallBack(SplashEngine.this) != null){
                        getCallBack(SplashEngine.this).onSplashPresent();
                        // The skip view is made visible only once the ad reports that it is
                        // presented.
                        getSkipView(SplashEngine.this).setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAdClick() {
                    // 广告被点击，点击回调
                    if (getCallBack(SplashEngine.this) != null ){
                        getCallBack(SplashEngine.this).onSplashClick();
                    }
                }
                @Override
                public void onAdShow(){
                    // 广告显示
                    if (getCallBack(SplashEngine.this) != null ){
                        getCallBack(SplashEngine.this).onSplashShow();
                    }
                }
                @Override
                public void onAdDismissed() {
                    // 广告消失，消失回调
                    if (getCallBack(SplashEngine.this) != null ){
                        getCallBack(SplashEngine.this).onSplashDismissed();
                    }
                }
                @Override
                public void onAdError(String error){
                    // 广告展示失败，错误回调
                    if (getCallBack(SplashEngine.this) != null ){
                        getCallBack(SplashEngine.this).onSplashError(error,false);
                    }
                }
            });

        }else {
            if (null != callBack) {
                callBack.onSplashError("frameContainer Type conversion error",true);
            }
        }
    }



    /**
     * 开屏拉取广告逻辑
     */
    private void fetchSplashAds(String appId ,long timeout  ,AdCreateCallback callback) {
        //初始化渠道优先级
        String[] value = (String[]) PreferenceStore.getValue(activity,"sdkUser", new String[0]);
        // Channel names come from the "sdkUser" preference; an empty or missing array yields an
        // empty list, which makes hasAvailableAd return false later.
        List<ChannelInfo> channelInfos = new ArrayList<>();
        if (null != value && value.length >0) {
            // Weights count down from 99 in list order, so ["x","y"] gives x 99 and y 98; from the
            // 101st channel on, Math.max holds the weight at 0.
            int weight = 100;
            for (String channel : value) {
                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.setChannel(channel);
                channelInfo.setWeight(Math.max(--weight,0));
                channelInfos.add(channelInfo);
            }
        }
        try {
            // Taken before the request so onFailed can measure elapsed time against the clamped
            // timeout.
            final long startTime = System.currentTimeMillis();

            RtaClient.getInstance(activity)
                    .requestAd(appId, 1, PolymericAdType.SPLASH.getAdTypeName(), new RtaClient.CreateListener() {
                        @Override
                        public void onSuccess(final CreateResp createResp) {
                            if (failCount > 0) {
                                return;
                            }
                            // Whether getAds is empty decides isAdData; the channel list is passed
                            // unchanged either way.
                            if (createResp.getAds().isEmpty()){
                                callback.onCreateResult(createResp,false,channelInfos);
                            }else {
                                callback.onCreateResult(createResp,true,channelInfos);
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            final long delay = System.currentTimeMillis() - startTime;
                            failCount ++ ;
                           // 第一次失败即回调结果（不是每次失败都会重试）
                            if (failCount == 1 ){
                                // The limit comes from clampFetchDelay, so a timeout of 4000
                                // compares against 4000 ms and a timeout of 0 against 3000 ms.
                                if (delay >= clampFetchDelay(timeout)) {
                                    // 请求耗时超过超时时间
                                    callback.onCreateResult(null,false,channelInfos);
                                }else {
                                    // 请求耗时未超过超时时间
                                    callback.onCreateResult(null,false,channelInfos);
                                }
                            }
                        }
                    });
        }catch (Exception e){
            // A throw from RtaClient is reported as a null, no-ad result through the same
            // callback, so loadSplashAd handles it like a failed request.
            callback.onCreateResult(null,false,channelInfos);
        }
    }

    private void fetchLaunchResp(Context context,String appId,LaunchCallBack launchCallBack){
        try {
            // Both failure paths, onFailed and a thrown exception, become onLaunchResult(null),
            // which launchSplash reports as an initialization error.
            RtaClient.getInstance(context).requestLaunch(appId, new RtaClient.LaunchListener() {
                @Override
                public void onSuccess(LaunchResp launchResp) {
                    launchCallBack.onLaunchResult(launchResp);
                }
                @Override
                public void onFailed(String error) {
                    launchCallBack.onLaunchResult(null);
                }
            });
        }catch (Exception e){
            launchCallBack.onLaunchResult(null);
        }
    }

    public static Activity getActivity(SplashEngine splashEngine){
        return splashEngine.activity;
    }

    /**
     * Assigns the field and returns the value just stored.
     */
    public static LaunchResp setLaunchResp(SplashEngine splashEngine, LaunchResp launchResp){
        return splashEngine.launchResp = launchResp;
    }

    public static void startLoadSplashAd(SplashEngine splashEngine,ViewGroup frameContainer,int fetchDelay){
        splashEngine.loadSplashAd(frameContainer,fetchDelay);
    }

    public static SplashAdCallBack getCallBack(SplashEngine splashEngine) {
        return splashEngine.callBack;
    }

    public static boolean isInitialized(SplashEngine splashEngine){
        return splashEngine.isInitialized;
    }

    public static void startShowSplashAd(SplashEngine splashEngine,ViewGroup frameContainer,CreateResp createResp){
        splashEngine.showSplashAd(frameContainer,createResp);
    }

    public static TextView getSkipView(SplashEngine splashEngine) {
        return splashEngine.skipView;
    }

    public static int incrementFailCount(SplashEngine splashEngine){
        // Post-increment: returns the count as it was before adding one.
        return splashEngine.failCount ++;
    }

    public static int getFailCount(SplashEngine splashEngine){
        return splashEngine.failCount;
    }


    // 开屏请求超时，参数的值范围取 3000 - 5000
    public long clampFetchDelay(long fetchDelay){
        long realFetchDelay = 0;
        // level is -1 below 3000, 0 at exactly 3000 and 1 above. So 4000 gives 4000, 2000 or 0
        // gives 3000, and 7000 gives 5000; one branch always matches, so the initial 0 is never
        // returned.
        int level = (fetchDelay < 3000) ? -1 : ((fetchDelay == 3000) ? 0 : 1);
        if (level >= 0 && fetchDelay <= 5000){
            realFetchDelay = fetchDelay;
        }else if (level <= 0){
            realFetchDelay = 3000;
        }else if (fetchDelay > 5000){
            realFetchDelay = 5000;
        }
        return realFetchDelay;
    }
    // 加载开屏广告。必要时先拉取并缓存启动配置。
    public void launchSplash(final ViewGroup frameContainer,final int fetchDelay) {
        try {
            if (null == callBack) {
                return;
            }
            if (null == frameContainer) {
                callBack.onSplashError("frameContainer is null",false);
                return;
            }
            // Only 0 or a value from 3000 to 5000 inclusive goes on; 2999 or 5001 is rejected with
            // the range error.
            if (fetchDelay == 0 || (fetchDelay >= 3000 && fetchDelay <= 5000)) {
                String respJson  = (String) PreferenceStore.getValue(activity,"LaunchResp","");
                // A cached launch config lets the ad request start at once; without one the config
                // is fetched first.
                if (!TextUtils.isEmpty(respJson)) {
                    launchResp = JsonHelper.fromJson(respJson,LaunchResp.class);
                    loadSplashAd(frameContainer,fetchDelay);
                }else {
                    // The launch request uses PreferenceStore.defaultValue as its appId.
                    fetchLaunchResp(activity, PreferenceStore.defaultValue, new LaunchCallBack() {
                        @Override
                        public void onLaunchResult(LaunchResp launchResp) {
                            if (null != launchResp) {
                                // On success the scheduler is set up with the config and its
                                // defaults are filled before the config is stored and the ad load
                                // begins, so the fetched branch ends in the same loadSplashAd call
                                // as the cached one.
                                AdTaskScheduler.getInstance(getActivity(SplashEngine.this)).init(PreferenceStore.defaultValue,PreferenceStore.unsetCode,launchResp,false,null);
                                AdTaskScheduler.fillDefaults(launchResp);
                                setLaunchResp(SplashEngine.this,launchResp);
                                startLoadSplashAd(SplashEngine.this,frameContainer,fetchDelay);
                            }else {
                                getCallBack(SplashEngine.this).onSplashError("It needs to be initialized before the advertisement is pulled and the callback result is obtained, and it can be pulled in the initialization callback result! ! !",false);
                            }
                        }
                    });
                }

            } else {
                callBack.onSplashError("fetchDelay -- Timeout period for pulling ads: the value range is [3000, 5000], set to 0 means using the default timeout period of Guangdiantong SDK",false);
            }
        }catch (Exception e){
            // Any exception during launch is reported as an initialization error; callBack cannot
            // be null here because that case returned at the top.
            callBack.onSplashError("sdk create failed ，Please call after successful initialization！！！",false);
        }
    }

    /**
     * Compares channel names with equals, so matching is exact and case-sensitive; an empty list,
     * or any exception such as a null channel name, gives false.
     */
    public boolean hasAvailableAd(List<ChannelInfo> channelSequence,String channel){
        try {
            ChannelInfo channelInfo;
            if (channelSequence.isEmpty()) return false;
            for (Iterator<ChannelInfo> iterator = channelSequence.iterator(); iterator.hasNext(); ){
                channelInfo = iterator.next();
                if  (channelInfo.getChannel().equals(channel)) return true;
            }
        }catch (Exception e){

        }
        return false;
    }

    /**
     * isMutex is true only for the container type error in showSplashAd; every other error in this
     * class passes false.
     */
    public interface SplashAdCallBack {
        void onSplashLoad(); // 广告加载

        void onSplashPresent(); // 广告展示，即播放开屏广告

        void onSplashClick(); // 用户点击开屏

        void onSplashDismissed(); // 开屏广告关闭

        void onSplashShow(); // 广告曝光

        void onSplashError(String error ,boolean isMutex); // 拉取或展示广告失败
    }

    /**
     * Single-result callback for the launch config fetch; a null argument means the fetch failed.
     */
    public interface LaunchCallBack {
        void onLaunchResult(LaunchResp launchResp);
    }
}
