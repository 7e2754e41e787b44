/*
 * Jackson-bound nested object holding three int values read from the uid, role_id and org_id keys.
 */
package com.syrizo.scrm.system.dto.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class NetSchoolPivot {
    @JsonProperty("uid")
    private int uid;

    @JsonProperty("role_id")
    private int roleId;

    @JsonProperty("org_id")
    private int orgId;
}
