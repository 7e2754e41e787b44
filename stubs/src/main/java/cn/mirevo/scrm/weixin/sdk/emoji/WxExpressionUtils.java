/* Stand-in for the official-account SDK (outside code): turns a few WeChat expression codes ("/::)") into their names. */
package cn.mirevo.scrm.weixin.sdk.emoji;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WxExpressionUtils {
    private static final Map<String, String> CODES = new LinkedHashMap<>();

    static {
        CODES.put("/::)", "[微笑]");
        CODES.put("/::~", "[撇嘴]");
        CODES.put("/::B", "[色]");
        CODES.put("/::|", "[发呆]");
        CODES.put("/::<", "[流泪]");
    }

    private WxExpressionUtils() {
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        String out = text;
        for (Map.Entry<String, String> e : CODES.entrySet()) {
            out = out.replace(e.getKey(), e.getValue());
        }
        return out;
    }
}
