/*
 * Declares the add-friend configuration contract: batch modifying and listing configs, an
 * add-friend list and an origin list that take the same AddFriendListReq, four enable switches
 * (remark, skip-verify, welcome, tag attaching) that each take an EnableReq, and an info lookup by
 * BaseDto.
 */
package com.syrizo.scrm.addfriend.service;

import com.syrizo.scrm.addfriend.dto.OriginItemDto;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgListReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgModifyReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendListReq;
import com.syrizo.scrm.addfriend.dto.req.EnableReq;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendBaseResp;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendCfgListResp;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendListResp;
import com.syrizo.scrm.common.dto.BaseDto;

import java.util.List;

public interface AddFriendCfgService {

    void batchModify(AddFriendCfgModifyReq req);

    List<AddFriendCfgListResp> list(AddFriendCfgListReq req);

    List<AddFriendListResp> addFriendList(AddFriendListReq req);

    void enableRemark(EnableReq req);

    void enableSkipVerify(EnableReq req);

    void enableWelcome(EnableReq req);

    void enableAttachTag(EnableReq req);

    List<OriginItemDto> getOriginList(AddFriendListReq req);

    AddFriendBaseResp info(BaseDto req);
}
