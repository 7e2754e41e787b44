/* Stand-in for the WeChat Work SDK (outside code): the trial period of an app licence, in seconds. */
package cn.mirevo.wework.sdk.entity.license.app;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class TrailInfoDto {
    @JsonProperty("start_time")
    private Long startTime;
    @JsonProperty("end_time")
    private Long endTime;
}
