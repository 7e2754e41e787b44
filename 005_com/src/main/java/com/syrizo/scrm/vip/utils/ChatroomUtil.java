/*
 * Chooses a chat room's display name: the nickname if it is not blank, otherwise the display name
 * shortened to 19 code points plus "...", otherwise an empty string.
 */
package com.syrizo.scrm.vip.utils;

import org.apache.commons.lang3.StringUtils;

public class ChatroomUtil {

    public static String getChatRoomName(String chatRoomNickName, String displayName) {
        String chatRoomName = "";

        if (StringUtils.isNotBlank(chatRoomNickName)) {
            chatRoomName = chatRoomNickName;
        } else if (StringUtils.isNotBlank(displayName)) {

            Integer maxDisplayNameLength = 19;

            // strip surrogate pairs (emoji) to count them separately
            String replaceEmojiStr = displayName.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
            int characterLength = replaceEmojiStr.length();

            // Each removed emoji is a surrogate pair of two chars, so halving counts emoji; e.g.
            // "ab" plus one emoji has length 4 and strips to 2, giving 1 emoji and a total of 3.
            int emojiLength = displayName.length() - characterLength;
            emojiLength = emojiLength / 2;

            int totalLength = emojiLength + characterLength;
            if (totalLength > maxDisplayNameLength) {

                // Cutting by code points keeps surrogate pairs from being split.
                chatRoomName = displayName.substring(displayName.offsetByCodePoints(0, 0),
                        displayName.offsetByCodePoints(0, maxDisplayNameLength)) + "...";
            } else {
                chatRoomName = displayName;
            }
        }

        return chatRoomName;
    }
}
