/*
 * Contract for the SOP workspace. It lists workspace rows, reads a task's detail, counts tasks,
 * and restores a merchant's customer binding data.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.dto.CountResult;
import com.syrizo.scrm.dal.marketing.dto.SopWorkspaceListDto;
import com.syrizo.scrm.sop.dto.SopWorkspaceCountResp;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceListReq;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceTaskDetailReq;
import com.syrizo.scrm.sop.dto.resp.SopWorkspaceTaskDetailResp;

import java.util.List;

/**
 * SOP 工作台
 */
public interface SopWorkspaceService {

    List<SopWorkspaceListDto> workspaceList(SopWorkspaceListReq req);

    /**
     * Returns a single response object, not a list.
     */
    SopWorkspaceTaskDetailResp workspaceTaskDetail(SopWorkspaceTaskDetailReq req);

    /**
     * Takes no arguments, so whatever scope it counts for comes from outside the call.
     */
    SopWorkspaceCountResp queryWorkspaceCount();

    /** 当前用户各类 SOP 任务数 */
    CountResult sopWorkspaceStatics();

    /** 恢复商户的客户绑定数据到客户中心 */
    void recoverCustomerBindingData(Long bizId);
}
