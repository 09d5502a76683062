/*
 * Launch config response that adds the sdkUser list and limitFeedRules to code and msg.
 * AdTaskScheduler.fillDefaults completes it before it is stored.
 */
package com.aldevan.cantaloupe.bean;

import java.util.List;

/**
 * 启动配置应答。
 */
public class LaunchResp extends BaseResp {

    // 渠道名，按优先级排列，例如 ["yk","csj"]
    private List<String> sdkUser;
    // 信息流限制截止时间（毫秒时间戳），此前的请求失败；0 表示不限制
    private long limitFeedRules;

    public List<String> getSdkUser() {
        return sdkUser;
    }

    public void setSdkUser(List<String> sdkUser) {
        this.sdkUser = sdkUser;
    }

    /**
     * A primitive long, so a missing field reads as 0.
     */
    public long getLimitFeedRules() {
        return limitFeedRules;
    }

    public void setLimitFeedRules(long limitFeedRules) {
        this.limitFeedRules = limitFeedRules;
    }
}
