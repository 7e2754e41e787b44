package com.syrizo.scrm.applet.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletCategoryAuditEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletNameAuditEvent;

import com.syrizo.scrm.applet.dto.req.AppletModReq;
import com.syrizo.scrm.applet.dto.req.CheckNameReq;
import com.syrizo.scrm.applet.dto.req.FastRegisterReq;
import com.syrizo.scrm.applet.dto.resp.CheckNameResp;
import com.syrizo.scrm.applet.dto.resp.EditResp;
import com.syrizo.scrm.applet.dto.resp.FastRegisterInfoResp;
import com.syrizo.scrm.applet.dto.resp.FastRegisterResp;

/**
 *   [快速注册小程序]
 */
public interface AppletRegisterService {

    /** [快速注册小程序] */
    FastRegisterResp fastRegister(FastRegisterReq req);

    /** [检验小程序名称是否合法] */
    CheckNameResp checkNameAvailable(CheckNameReq req);

    /** [ 改名改头像] */
    EditResp edit(AppletModReq req);

    /** [小程序注册信息以及填写的企业主体信息] */
    FastRegisterInfoResp fastRegisterInfo();

    /** [处理名称审核通知] */
    void dealNameAuditEvent(AppletNameAuditEvent nameAuditEvent);

    /** [处理类目审核信息] */
    void dealCategoryAuditEvent(AppletCategoryAuditEvent categoryAuditEvent);
}
