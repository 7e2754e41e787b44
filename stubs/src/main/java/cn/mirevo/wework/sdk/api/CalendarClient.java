/* Stand-in for the WeChat Work SDK (outside code): the calendar client, calling WeChat's oa/calendar API at qyapi.api.url with
   the corp's access token. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.api.req.AddCalendarReq;
import cn.mirevo.wework.sdk.api.req.CalendarDetailReq;
import cn.mirevo.wework.sdk.entity.calendar.CalendarAddResp;
import cn.mirevo.wework.sdk.entity.calendar.CalendarDetailResp;
import org.springframework.stereotype.Component;

@Component
public class CalendarClient extends WeworkApiSupport {

    /** Adds a calendar; the answer carries its cal_id. */
    public CalendarAddResp addCalendar(String corpId, AddCalendarReq req) {
        return postForCorp("/cgi-bin/oa/calendar/add", corpId, req, CalendarAddResp.class);
    }

    /** The calendars with those ids. */
    public CalendarDetailResp getCalendarDetail(String corpId, CalendarDetailReq req) {
        return postForCorp("/cgi-bin/oa/calendar/get", corpId, req, CalendarDetailResp.class);
    }
}
