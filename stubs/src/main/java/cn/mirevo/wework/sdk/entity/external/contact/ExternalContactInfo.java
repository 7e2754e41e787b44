/* Stand-in for the WeChat Work SDK (outside code): a customer's own details, the external_contact of externalcontact/get. */
package cn.mirevo.wework.sdk.entity.external.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;
import lombok.Data;

@Data
public class ExternalContactInfo {
    @JsonProperty("external_userid")
    private String externalUserId;
    private String name;
    private String position;
    private String avatar;
    @JsonProperty("corp_name")
    private String corpName;
    @JsonProperty("corp_full_name")
    private String corpFullName;
    /** 1 a WeChat user, 2 a WeChat Work user. */
    private Integer type;
    private Integer gender;
    @JsonProperty("unionid")
    private String unionId;
    @JsonProperty("external_profile")
    private Map<String, Object> externalProfile;
}
