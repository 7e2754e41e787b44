package com.syrizo.scrm.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 百家云接口请求参数的组装
 */
public final class BaijiacloudParamBuildUtils {
    private BaijiacloudParamBuildUtils() {
    }

    /**
     * 账号配置：关键字回调、用户事件回调、PC端学生带货、福袋
     */
    public static Map<String, String> buildConfigParam(String keywordCallbackUrl, String enableLiveChatKeyword,
            String enableUserEventCallback, String userEventCallbackUrl, String enableLiveSellPcStudent,
            String enableUserLuckyBag) {
        Map<String, String> param = new HashMap<>();
        param.put("live_chat_keyword_callback_url", keywordCallbackUrl);
        param.put("enable_live_chat_keyword", enableLiveChatKeyword);
        param.put("enable_user_event_callback", enableUserEventCallback);
        param.put("user_event_callback_url", userEventCallbackUrl);
        param.put("enable_live_sell_pc_student", enableLiveSellPcStudent);
        param.put("enable_user_lucky_bag", enableUserLuckyBag);
        return param;
    }
}
