/* Stand-in for the WeChat Work SDK (outside code): the answer of list_actived_account. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ListActivatedAccountResp {
    @JsonProperty("next_cursor")
    private String nextCursor;
    @JsonProperty("has_more")
    private Integer hasMore;
    @JsonProperty("account_list")
    private List<ActivatedAccountDto> accountList;
}
