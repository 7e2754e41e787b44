/* Stand-in for the WeChat Work SDK (outside code): the answer of get_app_license_info: the app's licence status, trial and check time (seconds). */
package cn.mirevo.wework.sdk.entity.license.app;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GetAppLicenseInfoResp {
    @JsonProperty("license_status")
    private Integer licenseStatus;
    @JsonProperty("trail_info")
    private TrailInfoDto trailInfo;
    @JsonProperty("license_check_time")
    private Long licenseCheckTime;
}
