/* Stand-in for the WeChat Work SDK (outside code): the body of list_actived_account (one page, after cursor). */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ListActivatedAccountReq {
    @JsonProperty("corpid")
    private String corpId;
    private Integer limit;
    private String cursor;
}
