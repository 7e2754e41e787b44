/* Stand-in for the WeChat Work SDK (outside code): the auth_corp_info of an authorized corp. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuthCorpInfo {
    @JsonProperty("corpid")
    private String corpId;
    @JsonProperty("corp_name")
    private String corpName;
    @JsonProperty("corp_type")
    private String corpType;
    @JsonProperty("corp_square_logo_url")
    private String corpSquareLogoUrl;
    @JsonProperty("corp_user_max")
    private Integer corpUserMax;
    @JsonProperty("corp_agent_max")
    private Integer corpAgentMax;
    @JsonProperty("corp_full_name")
    private String corpFullName;
    @JsonProperty("verified_end_time")
    private Long verifiedEndTime;
    @JsonProperty("subject_type")
    private Integer subjectType;
    @JsonProperty("corp_wxqrcode")
    private String corpWxqrcode;
    @JsonProperty("corp_scale")
    private String corpScale;
    @JsonProperty("corp_industry")
    private String corpIndustry;
    @JsonProperty("corp_sub_industry")
    private String corpSubIndustry;
    @JsonProperty("location")
    private String location;
}
