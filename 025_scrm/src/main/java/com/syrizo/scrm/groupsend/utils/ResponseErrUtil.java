/*
 * Turns a failed OpBaseResponse into one remark string, following a fixed priority chain. The
 * chain tries customer overrides keyed by WeChat error code, then a Chinese WeChat message, then
 * the WeChat error table, then customer overrides or descriptions keyed by the response code, then
 * the response-code type, and finally fixed fallback text. A nested helper logs each distinct
 * WeChat code-and-message pair once, keeping the pairs it has seen in a shared concurrent map.
 */
package com.syrizo.scrm.groupsend.utils;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;

import com.syrizo.scrm.vip.dto.enums.AndroidErrorCode;
import com.syrizo.scrm.vip.dto.enums.WxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从微信错返回里面整理失败原因
 */
public final class ResponseErrUtil {

    private static final Logger log = LoggerFactory.getLogger(ResponseErrUtil.class);

    private ResponseErrUtil() {
    }

    /**
     * Matches any single CJK unified ideograph; because it is used with find(), one hit anywhere
     * in a message is enough.
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * Passes no customer overrides, so the remark comes only from the built-in tables and the
     * response itself.
     */
    public static String getRemark(OpBaseResponse response) {
        return getRemarkWithSpecial(response, null, null);
    }

    /**
     * @param codeRemarkMap 客户特殊配置的原因返回
     * @param wxErrRemarkMap 客户特殊配置的微信原因返回
     * @return 优先使用客户配置的原因，再是微信返回中文原因，然后是微信错误原因，再是错误码中文原因，最后是统称异常原因
     */
    public static String getRemarkWithSpecial(OpBaseResponse response, Map<Integer, String> codeRemarkMap, Map<String, String> wxErrRemarkMap) {
        String result = "";
        // A success code yields an empty string rather than a remark.
        if (response.getCode() == AndroidErrorCode.SUCCESS.getValue()) {
            return result;
        }
        boolean customerContains = false;
        int code = response.getCode();
        if (response.getWxErr() != null) {
            int wxErrCode = response.getWxErr().getErrCode();
            if (response.getWxErr() != null && wxErrCode != 0) {
                if (MapUtils.isNotEmpty(wxErrRemarkMap)) {
                    // Joining a one-element array adds no separator, so the key is the decimal
                    // code alone, e.g. 40001 becomes "40001".
                    String key = StringUtils.join(new Integer[]{wxErrCode}, "##");
                    customerContains = wxErrRemarkMap.containsKey(key);
                    result = wxErrRemarkMap.get(key);
                }
                // A configured key wins even when its value is empty, ending the search at once.
                if (customerContains) {
                    return result;
                }
                if (StringUtils.isEmpty(result) && StringUtils.isNotBlank(response.getWxErr().getErrMsg())) {
                    String msg = response.getWxErr().getErrMsg();
                    // Messages containing CDATA markup or lacking Chinese characters are skipped,
                    // leaving the WeChat error table to supply the reason.
                    if (!msg.contains("CDATA") && CHINESE_PATTERN.matcher(msg).find()) {
                        result = msg;
                    }
                }
                if (StringUtils.isEmpty(result))
                    result = WxError.getReasonStr(wxErrCode);
            }
        }
        // Reached when there is no WeChat error, its code is zero, or every WeChat source gave
        // nothing.
        if (StringUtils.isEmpty(result)) {
            AndroidErrorCode androidErrorCode = AndroidErrorCode.getByCode(code);
            if (androidErrorCode != null) {
                if (MapUtils.isNotEmpty(codeRemarkMap)) {
                    customerContains = codeRemarkMap.containsKey(code);
                    result = codeRemarkMap.get(code);
                }
                if (customerContains) {
                    return result;
                }
                if (StringUtils.isEmpty(result))
                    result = androidErrorCode.getDesc();
            }
        }
        // Codes unknown to AndroidErrorCode still get the customer override check here before
        // falling through to ResponseCodeType.
        if (StringUtils.isEmpty(result)) {
            if (MapUtils.isNotEmpty(codeRemarkMap)) {
                customerContains = codeRemarkMap.containsKey(code);
                result = codeRemarkMap.get(code);
            }
            if (customerContains) {
                return result;
            }

            ResponseCodeType type = ResponseCodeType.getInstance(code);
            if (type != null) {
                // For process errors the response's own message is preferred, then a fixed limit
                // notice; other types use their description.
                if (type == ResponseCodeType.ANDROID_PROCESS_ERROR && StringUtils.isNotEmpty(response.getMsg())) {
                    result = response.getMsg();
                }
                if (type == ResponseCodeType.ANDROID_PROCESS_ERROR && StringUtils.isEmpty(result)) {
                    result = "被微信限制，请稍后再试";
                }
                if (StringUtils.isEmpty(result))
                    result = type.getDesc();
            }
        }
        if (StringUtils.isEmpty(result)) {
            // Fixed catch-all for when no source above produced any text.
            result = "处理异常,原因未知";
        }
        return result;
    }

    /**
     * 记录手机端未知的失败错误，供后台开发在代码中添加失败信息处理
     */
    public final static class LogUnknownWxErr {
        private LogUnknownWxErr() {}
        private static final Logger log = LoggerFactory.getLogger(LogUnknownWxErr.class);

        /**
         * Holds the seen keys, with values used only as markers; nothing here removes entries, so
         * each pair is logged at most once.
         */
        protected static Map<String, Object> keys = new ConcurrentHashMap<>();

        public static void contains(OpBaseResponse response) {
            if (response == null || response.getWxErr() == null) return;
            int wxErrCode = response.getWxErr().getErrCode();
            String wxErrMsg = response.getWxErr().getErrMsg();
            // The key is the code and message joined by "#", e.g. 45009 and "busy" give
            // "45009#busy", and a null message joins as empty, giving "45009#".
            String key = StringUtils.join(new Object[]{wxErrCode, wxErrMsg}, "#");
            boolean toLog = false;
            // The lock makes the check and insert one step, so two threads seeing the same new key
            // log it only once.
            synchronized (keys) {
                // log each distinct error only the first time it is seen
                if (!keys.containsKey(key)) {
                    toLog = true;
                    keys.put(key, Boolean.TRUE);
                }
            }
            // Logging runs after the lock is released, so a slow log call does not hold up other
            // callers.
            if (toLog) {
                logMsg(response);
            }
        }

        public static void logMsg(OpBaseResponse response) {
            // Prints the whole response through its toString.
            log.info("{}", response);
        }
    }
}
