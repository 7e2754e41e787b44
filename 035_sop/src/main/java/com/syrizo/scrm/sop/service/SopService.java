/*
 * Contract for managing SOP strategies. It lists strategies, adds or modifies one, switches one on
 * or off, and returns one strategy's detail. It also lists the customers an SOP reminds about in
 * the sidebar.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.sop.dto.SopAddOrModReq;
import com.syrizo.scrm.sop.dto.SopBaseReq;
import com.syrizo.scrm.sop.dto.SopEnableReq;
import com.syrizo.scrm.sop.dto.SopListReq;
import com.syrizo.scrm.sop.dto.SopListResp;
import com.syrizo.scrm.sop.dto.req.SopRemindCustomerListReq;
import com.syrizo.scrm.sop.dto.resp.SopDetailResp;
import com.syrizo.scrm.sop.dto.resp.SopRemindCustomerListResp;

import java.util.List;

/**
 * <p>SOP 策略</p>
 */
public interface SopService {

    List<SopListResp> list(SopListReq params);

    void addSop(SopAddOrModReq req);

    /**
     * Uses the same request type as addSop.
     */
    void modSop(SopAddOrModReq req);

    /**
     * The requested state comes from the SopEnableReq.
     */
    void enableSop(SopEnableReq req);

    SopDetailResp sopDetail(SopBaseReq req);

    /** 侧边栏: SOP 提醒的客户名单 */
    List<SopRemindCustomerListResp> sidebarCustomerList(SopRemindCustomerListReq req);
}
