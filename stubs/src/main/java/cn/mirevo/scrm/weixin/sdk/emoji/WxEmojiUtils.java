/* Stand-in for the official-account SDK (outside code): turns emoji written as "[U+1F600]" back into the characters. */
package cn.mirevo.scrm.weixin.sdk.emoji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WxEmojiUtils {
    private static final Pattern CODE = Pattern.compile("\\[U\\+([0-9A-Fa-f]{4,6})\\]");

    private WxEmojiUtils() {
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = CODE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1), 16)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
