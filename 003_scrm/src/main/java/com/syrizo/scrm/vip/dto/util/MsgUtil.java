/*
 * Recognizes system notice texts by full-string regex matching and extracts a friend's nickname
 * from the two "friend added" notices. Each pattern check goes through match, and
 * getJoinFriendNickName slices text only after such a match succeeds, which keeps its substring
 * bounds valid.
 */
package com.syrizo.scrm.vip.dto.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class MsgUtil {

    private MsgUtil() {
    }


    public static final String ADD_FRINED_BY_MOBILE_MESSAGE = "我通过了你的朋友验证请求，现在我们可以开始聊天了";

    public static final Pattern FRIEND_IS_JOINED_PATTERN = Pattern.compile("你已添加了(.*?)，现在可以开始聊天了。");
    public static final Pattern JOINED_BY_FRIEND_PATTERN = Pattern.compile("(.*?)刚刚把你添加到通讯录，现在可以开始聊天了。");

    public static final Pattern GROUP_YOU_ARE_OWNER_PATTERN = Pattern.compile("你已成为新群主");
    public static final Pattern GROUP_YOU_ARE_KICKED_PATTERN = Pattern.compile("你被\"(.*?)\"移出群聊");

    public static final Pattern GROUP_STRANGER_PATTERN = Pattern.compile("\"(.*?)\"与群里其他人都不是微信朋友关系，请注意隐私安全");

    //公众号的ID
    public static final Pattern OFFICIAL_ACCOUNT_ID = Pattern.compile("^gh_[0-9a-z]{12}$");

    //群的ID
    public static final Pattern WEWORK_ID = Pattern.compile("^\\d+@im.chatroom$");

    /**
     * matches() requires the whole text to fit the pattern, not just part of it. Null, empty or
     * whitespace-only text returns false before the pattern is used.
     */
    public static boolean match(String msg, Pattern pattern) {
        if (StringUtils.isBlank(msg)) {
            return false;
        }

        Matcher matcher = pattern.matcher(msg);
        return matcher.matches();
    }

    public static String getJoinFriendNickName(String joinMsg) {
        if (MsgUtil.match(joinMsg, FRIEND_IS_JOINED_PATTERN)) {
            // Cuts fixed prefix and suffix lengths instead of reading the regex group. The full
            // match guarantees both literals surround the name. A two-character nickname gives
            // total length 18, begin 5 and end 18 − 11 = 7.
            int begin = "你已添加了".length();
            int end = joinMsg.length() - "，现在可以开始聊天了。".length();
            return joinMsg.substring(begin, end);
        } else if (MsgUtil.match(joinMsg, JOINED_BY_FRIEND_PATTERN)) {
            // This notice starts with the nickname, so only the fixed suffix is removed.
            int begin = 0;
            int end = joinMsg.length() - "刚刚把你添加到通讯录，现在可以开始聊天了。".length();
            return joinMsg.substring(begin, end);
        }
        // Returned when neither notice matches, including for blank input.
        return null;
    }
}
