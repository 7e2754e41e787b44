/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/schedule/add. */
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

@Data
public class AddScheduleReq {
    private Schedule schedule;
}
