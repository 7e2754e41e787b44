/*
 * Declares the operations for building group-invite tasks: checking a request before creation,
 * adding a task from a request, filtering candidate contacts and clearing that cached filter
 * result, and persisting a task from its parts. The interface sets no order of calls.
 */
package com.syrizo.scrm.groupinvite.service;

import com.syrizo.scrm.dal.groupsend.entity.GroupInviteContactDetail;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteRoom;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteUserDetail;
import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteAddReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteFilterListReq;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteCheckResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteContactDto;

import java.util.List;

/**
 * @Description    邀群任务创建
 */
public interface GroupInviteCreateService {

    /**
     * 创建群邀请任务
     * @param req
     * @return
     */
    String add(GroupInviteAddReq req);

    /**
     * 创建群邀请任务前校验
     * @param req
     * @return
     */
    GroupInviteCheckResp check(GroupInviteAddReq req);

    /**
     * 筛选联系人
     * @param req
     * @return
     */
    List<GroupInviteContactDto> filterList(GroupInviteFilterListReq req);

    /**
     * 清除筛选结果缓存
     * @param req
     */
    void clearFilterCache(GroupInviteFilterListReq req);

    /**
     * Persists a task whose entities are already built: the task, its content, the chosen rooms,
     * the member detail rows and the contact detail rows. Unlike add, it takes no request and
     * returns nothing.
     */
    void create(GroupInviteTask task, GroupInviteContentDto contentDetail, List<GroupInviteRoom> rooms,
                List<GroupInviteUserDetail> wkUsers, List<GroupInviteContactDetail> users);
}
