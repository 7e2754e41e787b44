/*
 * Lists, adds, edits and soft-deletes voice materials for the logged-in user's business. Each
 * operation first requires a logged-in user from LoginUtils, then runs the request's own
 * validate(), and scopes its query by that user's bizId. Materials are addressed from outside by
 * their generated num, not their database id. Listing marks a row as the viewer's when the viewer
 * created it or, through isLeader, manages the creator's organization node.
 */
package com.syrizo.scrm.call.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.service.dto.req.voicematerial.AddVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialIdReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.EditVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialListReq;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialListResp;
import com.syrizo.scrm.call.service.CallVoiceMaterialService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.call.dto.VoiceMaterialQueryParams;
import com.syrizo.scrm.dal.call.entity.CallVoiceMaterial;
import com.syrizo.scrm.dal.call.mapper.CallVoiceMaterialMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CallVoiceMaterialServiceImpl implements CallVoiceMaterialService {

    private static final Logger log = LoggerFactory.getLogger(CallVoiceMaterialServiceImpl.class);

    @Resource
    private CallVoiceMaterialMapper callVoiceMaterialMapper;

    @Resource
    private UserRoleMapper userRoleMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private IdGen idGen;

    @Resource
    private UserRoleCommonService userRoleCommonService;

    /**
     * Counts the matches first and loads rows only when the count is non-zero. The response id
     * carries the material's num, which is also what edit and del look up by.
     */
    @Override
    public List<VoiceMaterialListResp> list(VoiceMaterialListReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        log.info("list req:{}", req);
        req.validate();
        VoiceMaterialQueryParams params = new VoiceMaterialQueryParams();
        params.setPageDto(req.getPageDto());
        params.setType(req.getType());
        params.setQuery(req.getQuery());
        params.setBizId(currentUser.getBizId());
        Long total = callVoiceMaterialMapper.queryListCount(params);
        // With no matches the method returns before the page count is written, so the caller's
        // pageDto keeps whatever count it already had.
        if (total == 0) {
            return Collections.emptyList();
        }
        if (req.getPageDto() != null) {
            // Writes the total back into the request's page object so the caller can report it;
            // params holds this same object.
            req.getPageDto().setCount(total.intValue());
        }
        List<CallVoiceMaterial> list = callVoiceMaterialMapper.queryList(params);
        List<VoiceMaterialListResp> respList = new ArrayList<>(list.size());
        for (CallVoiceMaterial material : list) {
            VoiceMaterialListResp resp = new VoiceMaterialListResp();
            resp.setId(material.getNum());
            resp.setName(material.getName());
            resp.setType(material.getType());
            resp.setFileName(material.getVoiceFileName());
            resp.setContent(material.getContent());
            resp.setCreateTime(material.getCreateTime());
            resp.setCreator(material.getCreateName());
            // Permission 0 is the default and 1 marks a row the viewer created, or one whose
            // creator sits in a node the viewer manages. For example, a material created by
            // another user in an unmanaged node stays at 0.
            resp.setPermission(0);
            if (material.getCreateBy().equals(currentUser.getId()) || isLeader(currentUser, material.getCreateBy())) {
                resp.setPermission(1);
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 判断当前登录用户是否是创建者的组长
     */
    private boolean isLeader(CurrentUserInfo currentUserInfo, Long createBy) {
        // A viewer with no current role, or a role without an id, is never a leader. Otherwise the
        // managed node ids come from UserRoleCommonService, and the creator's user record is
        // loaded so its node id can be checked against that set. An empty set answers false
        // without loading the creator.
        UserRoleRespDto curRole = currentUserInfo.getCurRole();
        if (curRole == null || curRole.getRoleId() == null) {
            return false;
        }
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        log.info("isLeader current user:{} , manager node ids.size :{}", currentUserInfo.getId(), manageNodeIds.size());
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            return false;
        }
        User createUser = userMapper.getUserInfoById(createBy);
        log.info("isLeader create user:{} , node id :{}", createBy, createUser == null ? -1 : createUser.getNodeId());
        return createUser == null || manageNodeIds.contains(createUser.getNodeId());
    }

    /**
     * Rejects a name already used by a non-deleted material of the same business. It then inserts
     * a new row with a fresh num from IdGen, creator fields from the current user and equal create
     * and update times.
     */
    @Override
    public void add(AddVoiceMaterialReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        log.info("add req:{}", req);
        req.validate();
        // The probe matches on name, bizId and isDeleted 0, so a deleted material does not block
        // reuse of its name.
        CallVoiceMaterial nameExist = new CallVoiceMaterial();
        nameExist.setName(req.getName());
        nameExist.setBizId(currentUser.getBizId());
        nameExist.setIsDeleted(0);
        int count = callVoiceMaterialMapper.selectCount(nameExist);
        Preconditions.checkArgument(count == 0, "素材名称不能重复");
        Date now = new Date();
        CallVoiceMaterial callVoiceMaterial = new CallVoiceMaterial();
        callVoiceMaterial.setNum(idGen.getNum());
        callVoiceMaterial.setBizId(currentUser.getBizId());
        callVoiceMaterial.setCorpId(currentUser.getCorpId());
        callVoiceMaterial.setName(req.getName());
        callVoiceMaterial.setType(req.getType());
        callVoiceMaterial.setContent(req.getContent());
        callVoiceMaterial.setVoiceFileName(req.getFileName());
        callVoiceMaterial.setCreateBy(currentUser.getId());
        callVoiceMaterial.setCreateName(currentUser.getName());
        callVoiceMaterial.setCreateTime(now);
        callVoiceMaterial.setUpdateTime(now);
        // updateBy starts at -1. isDeleted 0 marks the row active, which the lookups in edit and
        // del require.
        callVoiceMaterial.setUpdateBy(-1L);
        callVoiceMaterial.setIsDeleted(0);
        callVoiceMaterialMapper.insert(callVoiceMaterial);
    }

    /**
     * Loads the material by num within the user's business, excluding deleted rows, so an unknown,
     * foreign or deleted id fails with "素材不存在". The duplicate-name check runs only when the name
     * changes, and nameCountByEdit gets the row's own id so the material is not counted against
     * itself. The loaded entity is then changed in place and written back by primary key.
     */
    @Override
    public void edit(EditVoiceMaterialReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        log.info("edit req:{}", req);
        req.validate();
        CallVoiceMaterial exist = new CallVoiceMaterial();
        exist.setNum(req.getId());
        exist.setBizId(currentUser.getBizId());
        exist.setIsDeleted(0);
        CallVoiceMaterial callVoiceMaterial = callVoiceMaterialMapper.selectOne(exist);
        Preconditions.checkArgument(callVoiceMaterial != null, "素材不存在");
        //需要检测名称是否重复
        if (!callVoiceMaterial.getName().equals(req.getName())) {
            Long count = callVoiceMaterialMapper.nameCountByEdit(callVoiceMaterial.getId(), req.getName(), currentUser.getBizId());
            Preconditions.checkArgument(count == 0, "素材名称不能重复");
        }
        Date now = new Date();
        callVoiceMaterial.setName(req.getName());
        callVoiceMaterial.setType(req.getType());
        callVoiceMaterial.setContent(req.getContent());
        callVoiceMaterial.setVoiceFileName(req.getFileName());
        callVoiceMaterial.setUpdateTime(now);
        callVoiceMaterial.setUpdateBy(currentUser.getId());
        callVoiceMaterial.setUpdateName(currentUser.getName());
        callVoiceMaterialMapper.updateByPrimaryKeySelective(callVoiceMaterial);
    }

    /**
     * Soft delete: the row is kept and flagged isDeleted 1, so edit, del and add's name check no
     * longer match it. Deleting the same material twice therefore fails the second time with
     * "素材不存在".
     */
    @Override
    public void del(VoiceMaterialIdReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        log.info("del req:{}", req);
        req.validate();
        CallVoiceMaterial exist = new CallVoiceMaterial();
        exist.setNum(req.getId());
        exist.setBizId(currentUser.getBizId());
        exist.setIsDeleted(0);
        CallVoiceMaterial callVoiceMaterial = callVoiceMaterialMapper.selectOne(exist);
        Preconditions.checkArgument(callVoiceMaterial != null, "素材不存在");
        Date now = new Date();
        callVoiceMaterial.setIsDeleted(1);
        callVoiceMaterial.setUpdateTime(now);
        callVoiceMaterial.setUpdateName(currentUser.getName());
        callVoiceMaterialMapper.updateByPrimaryKeySelective(callVoiceMaterial);
    }
}
