package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;

import java.util.List;

/**
 * Share scope is stored two ways per target and share: department ids and member user ids, each
 * with its own save and update path.
 */
public interface MeetingShareMemberService {
    /**
     * 获取分享使用成员
     *
     * @param corpId
     * @param bizId
     * @param targetId
     * @return
     */
    List<String> getShareMembers(Long bizId, String corpId, Long targetId);

    /**
     * 获取分享使用成员
     *
     * @param corpId
     * @param bizId
     * @param departmentId
     * @param userIdList
     * @return
     */
    List<ShareMemberDto> getShareMembers(Long bizId, String corpId, List<String> userIdList, List<Long> departmentId);

    /**
     * 批量保存部分字段（部门id）
     *
     * @param bizId
     * @param targetId
     * @param shareId
     * @param rangeIdList
     */
    void batchSaveOrganizations(Long bizId, Long targetId, Long shareId, List<Long> rangeIdList);

    /**
     * 批量保存部分字段（userId）
     *
     * @param bizId
     * @param corpId
     * @param targetId
     * @param shareId
     * @param shareMembers
     */
    void batchSaveMembers(Long bizId, String corpId, Long targetId, Long shareId, List<ShareMemberDto> shareMembers);

    /**
     * 批量更新部分字段（部门id）
     *
     * @param bizId
     * @param targetId
     * @param shareId
     * @param rangeIdList
     */
    void batchUpdateOrganizations(Long bizId, Long targetId, Long shareId, List<Long> rangeIdList);

    /**
     * 批量更新部分字段（userId）
     *
     * @param bizId
     * @param corpId
     * @param targetId
     * @param shareId
     * @param shareMembers
     */
    void batchUpdateMembers(Long bizId, String corpId, Long targetId, Long shareId, List<ShareMemberDto> shareMembers);

    /**
     * 部门变更 删除会议成员和部门
     * @param msg
     */
    void onDepartmentMod(DepartmentModMsg msg);
}
