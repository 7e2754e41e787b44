/*
 * Declares notification management. add is the only write that returns a value, a String. mod, del
 * and enabled return nothing. del takes a generic BaseDto rather than NotificationDto.
 */
package com.syrizo.scrm.chat.check.service;

import com.syrizo.scrm.chat.check.dto.req.NotificationDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationEnableDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationListReqDto;
import com.syrizo.scrm.chat.check.dto.resp.NotificationItemResp;
import com.syrizo.scrm.common.dto.BaseDto;

import java.util.List;

/**
 * 会话质检通知的增删改查和开关
 */
public interface NotificationService {

    String add(NotificationDto params);

    void mod(NotificationDto params);

    void del(BaseDto params);

    void enabled(NotificationEnableDto params);

    List<NotificationItemResp> list(NotificationListReqDto params);
}
