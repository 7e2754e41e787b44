/* Stand-in for the WeChat Work SDK (outside code): the answer of add_msg_template: the mass message's msgid and the contacts it could not be sent to. */
package cn.mirevo.wework.sdk.entity.external.massmsg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MassMsgResp {
    @JsonProperty("msgid")
    private String msgId;
    @JsonProperty("fail_list")
    private List<String> failList = new ArrayList<>();
}
