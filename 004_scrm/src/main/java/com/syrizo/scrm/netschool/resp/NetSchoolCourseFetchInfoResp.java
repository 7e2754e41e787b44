/*
 * Response body holding one value, the most recent fetch time, as a string.
 */
package com.syrizo.scrm.netschool.resp;

import lombok.Data;

@Data
public class NetSchoolCourseFetchInfoResp {
    private String recentFetchTime;
}
