/* Stand-in for the WeChat official-account SDK (outside code): a text reply, as passive XML or as a customer message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.resp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collections;
import java.util.Map;
import lombok.Data;

@Data
public class TextMsg {
    @JsonProperty("touser")
    private String toUserName;
    @JsonIgnore
    private String fromUserName;
    @JsonIgnore
    private String content;

    @JsonProperty("msgtype")
    public String getMsgType() {
        return "text";
    }

    @JsonProperty("text")
    public Map<String, String> getText() {
        return Collections.singletonMap("content", content);
    }

    public String toXml() {
        return "<xml><ToUserName><![CDATA[" + toUserName + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + fromUserName + "]]></FromUserName>"
                + "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
                + "<MsgType><![CDATA[text]]></MsgType>"
                + "<Content><![CDATA[" + content + "]]></Content></xml>";
    }
}
