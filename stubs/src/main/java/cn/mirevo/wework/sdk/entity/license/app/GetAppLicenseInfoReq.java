/* Stand-in for the WeChat Work SDK (outside code): the body of get_app_license_info. */
package cn.mirevo.wework.sdk.entity.license.app;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GetAppLicenseInfoReq {
    @JsonProperty("corpid")
    private String corpId;
    @JsonProperty("suite_id")
    private String suiteId;
}
