/*
 * Jackson-mapped row of a live-session attendance report. Each @JsonProperty binds a snake_case
 * key to a camelCase field, and the times are kept as raw Strings.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BaijiacloudExportLiveReportResp {

    /**
     * With no annotation, this field binds to the JSON key date by its own name.
     */
    private String date;
    @JsonProperty("user_number")
    private Integer  userNumber;
    @JsonProperty("user_name")
    private String userName;
    @JsonProperty("user_role")
    private Integer userRole;
    @JsonProperty("first_time")
    private String firstTime;
    @JsonProperty("last_time")
    private String lastTime;
    @JsonProperty("first_heartbeat_time")
    private String firstHeartbeatTime;
    @JsonProperty("last_heartbeat_time")
    private String lastHeartbeatTime;
    @JsonProperty("actual_listen_time")
    private Integer actualListenTime;
}
