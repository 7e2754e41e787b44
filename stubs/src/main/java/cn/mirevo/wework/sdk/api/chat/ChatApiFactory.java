/* Stand-in for the WeChat Work SDK (outside code): the chat-archive clients built so far, one a corp. */
package cn.mirevo.wework.sdk.api.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatApiFactory {
    private static final Map<String, ChatApi> APIS = new ConcurrentHashMap<>();

    private ChatApiFactory() {
    }

    public static ChatApi get(String corpId) {
        return APIS.get(corpId);
    }

    public static void put(ChatApi api) {
        APIS.put(api.getCorpId(), api);
    }
}
