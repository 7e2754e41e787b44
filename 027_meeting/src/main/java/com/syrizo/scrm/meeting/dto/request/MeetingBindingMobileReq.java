/*
 * Carries mobile numbers as plain strings; nothing here validates them, so the list may be null or
 * empty.
 */
package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

import java.util.List;

/**
 * 会议绑定手机号传参
 */
@Data
public class MeetingBindingMobileReq {

    private List<String> mobiles;
}
