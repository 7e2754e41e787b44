/*
 * Splits a one-to-one conversation id, made of two ids joined by "$$", and returns the id that is
 * not the given one. Both public methods do the same lookup and are named for the side being asked
 * for.
 */
package com.syrizo.scrm.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单聊会话 id 为双方 id 按字典序以 "$$" 相连；由会话 id 和一方 id 得另一方 id
 */
public final class ChatCommonUtil {
    private static final String SEPARATOR = "$$";

    private ChatCommonUtil() {
    }

    /** 会话中联系人之外的一方，即成员 id */
    public static String getChatWeworkUserId(String conversationId, String contactId) {
        return getOther(conversationId, contactId);
    }

    /** 会话中成员之外的一方，即对话人 id */
    public static String getTalkerId(String conversationId, String weworkUserId) {
        return getOther(conversationId, weworkUserId);
    }

    private static String getOther(String conversationId, String id) {
        if (StringUtils.isBlank(conversationId)) {
            return null;
        }
        String[] ids = StringUtils.splitByWholeSeparator(conversationId, SEPARATOR);
        // Anything other than exactly two parts, such as an id without the separator, returns the
        // conversation id itself.
        if (ids.length != 2) {
            return conversationId;
        }
        // If id matches neither part, the first part is returned. For "a$$b", the id "a" gives
        // "b", while "b" or "x" gives "a".
        return ids[0].equals(id) ? ids[1] : ids[0];
    }
}
