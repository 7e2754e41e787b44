/* Stand-in for the WeChat Work SDK (outside code): builds a corp's chat-archive client. */
package cn.mirevo.wework.sdk.api.chat;

import java.util.HashMap;
import java.util.Map;

public class ChatApiBuilder {
    private String corpId;
    private String secret;
    private String proxy;
    private final Map<String, String> prikeys = new HashMap<>();

    public ChatApiBuilder corpId(String corpId) {
        this.corpId = corpId;
        return this;
    }

    public ChatApiBuilder secret(String secret) {
        this.secret = secret;
        return this;
    }

    public ChatApiBuilder proxy(String proxy) {
        this.proxy = proxy;
        return this;
    }

    public ChatApiBuilder addPrikey(String version, String prikey) {
        prikeys.put(version, prikey);
        return this;
    }

    public ChatApi build() {
        return new ChatApi(corpId, secret, proxy, prikeys);
    }
}
