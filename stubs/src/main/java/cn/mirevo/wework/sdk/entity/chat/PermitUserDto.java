/* Stand-in for the WeChat Work SDK (outside code): the answer of msgaudit/get_permit_user_list. */
package cn.mirevo.wework.sdk.entity.chat;

import com.fasterxml.jackson.annotation.JsonAlias;
import java.util.Set;
import lombok.Data;

@Data
public class PermitUserDto {
    @JsonAlias("errcode")
    private int errCode;
    @JsonAlias("errmsg")
    private String errMsg;
    private Set<String> ids;
}
