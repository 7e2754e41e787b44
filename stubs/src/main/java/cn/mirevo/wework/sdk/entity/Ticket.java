/* Stand-in for the WeChat Work SDK (outside code): a jsapi or agent ticket answer. */
package cn.mirevo.wework.sdk.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Ticket {
    private String ticket;
    /** Seconds. */
    @JsonProperty("expires_in")
    private int expires;
}
