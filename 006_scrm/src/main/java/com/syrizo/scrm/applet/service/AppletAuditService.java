/*
 * Declares the applet audit operations. These start audit and release from a request, read their
 * combined status, request domain setup for an appId, and handle an audit callback that carries
 * the audit id, a numeric status, a reason and a version.
 */
package com.syrizo.scrm.applet.service;

import com.syrizo.scrm.applet.dto.req.audit.AuditAndReleaseReq;
import com.syrizo.scrm.applet.dto.resp.audit.AuditAndReleaseStatusResp;

public interface AppletAuditService {

    /**
     *
     * @description 小程序审核和发布
     */
    void auditAndRelease(AuditAndReleaseReq auditAndReleaseReq);


    /**
     * @description 小程序审核发布状态
     */

    AuditAndReleaseStatusResp auditAndReleaseStatus();


    /**
     * @description 请求小程序域名设置
     */
    void  reqSetDomain(String appId);

    /**
     * @description 处理审核回调
     */
    void handleAuditCallback(String appId, String auditId, Long status, String reason, Long version);

}
