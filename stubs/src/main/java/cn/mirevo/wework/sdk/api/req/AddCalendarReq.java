/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/calendar/add. */
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

@Data
public class AddCalendarReq {
    private QyCalendar calendar;
}
