/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's add_corp_tag. */
package cn.mirevo.wework.sdk.entity.external.croptag;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AddCorpTagResp {
    @JsonProperty("tag_group")
    private CorpTagGroup tagGroup;
}
