/* Stand-in for the WeChat Work SDK (outside code): the answer of batch/userid_to_openuserid. */
package cn.mirevo.wework.sdk.entity.custmized;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class OpenUserIds {
    @JsonProperty("open_userid_list")
    private List<OpenUserId> openUserIdList;
    @JsonProperty("invalid_userid_list")
    private List<String> invalidUserIdList;
}
