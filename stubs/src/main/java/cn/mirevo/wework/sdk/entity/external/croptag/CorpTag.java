/* Stand-in for the WeChat Work SDK (outside code): a corp customer tag, as WeChat's add_corp_tag takes and returns it. */
package cn.mirevo.wework.sdk.entity.external.croptag;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CorpTag {
    private String id;
    private String name;
    @JsonProperty("create_time")
    private Long createTime;
    private Long order;
}
