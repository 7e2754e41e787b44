package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.dal.groupsend.dto.SopListReq;
import com.syrizo.scrm.groupsend.dto.request.sop.EditSopReqDto;
import com.syrizo.scrm.groupsend.dto.request.sop.SopAddOrModReq;
import com.syrizo.scrm.groupsend.dto.response.sop.SopListRespDto;

import java.util.List;

/**
 * Create, edit, enable and list operations for SOP definitions built on group sends.
 */
public interface GroupSendSopService {
    /**
     * 创建或者修改sop
     * @param sopAddOrModReq 接口参数
     */
    void addOrMod(SopAddOrModReq sopAddOrModReq);

    /**
     * 删除sop
     * @param editSopReqDto 编辑id， 获取当前id
     */
    void delete(EditSopReqDto editSopReqDto);

    /**
     * 编辑isdisable
     * @param editSopReqDto 编辑id， 获取当前id
     */
    void editIsDisable(EditSopReqDto editSopReqDto);

    /**
     * sop详情
     * @param sopId sopId
     * @return 详情响应
     */
    SopAddOrModReq sopDetail(String sopId);

    /**
     * 获取sop列表
     * @param sopListReq 接口请求参数
     * @return 响应参数
     */
    List<SopListRespDto> sopList(SopListReq sopListReq);
}
