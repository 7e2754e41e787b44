/*
 * Contract for listing staff task records, both as a per-user summary and as detail rows.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.sop.dto.SopUserDetailReq;
import com.syrizo.scrm.sop.dto.SopUserDetailResp;
import com.syrizo.scrm.sop.dto.SopUserReq;
import com.syrizo.scrm.sop.dto.SopUserResp;

import java.util.List;

/**
 * <p>
 *  SOP 员工任务记录
 * </p>
 */
public interface SopTaskRecordService {

    List<SopUserResp> userList(SopUserReq params);

    /**
     * Request and response types differ from userList's.
     */
    List<SopUserDetailResp> userDetailList(SopUserDetailReq params);
}
