package com.syrizo.scrm.common.perm.service;

import java.util.List;
import java.util.Set;

/**
 * 用户角色常用服务接口
 */
public interface UserRoleCommonService {
    /**
     * 获取绑定分配结点权限
     * 1、账号负责的结点及子结点
     * 2、若有被授权的结点，结点权限=其本次+授权的子结点权限
     * 3、排除被授权的结点
     *
     * @return
     */
    Set<Long> getManageNodeIds();

    /**
     * 查询账号自身及其下属账号
     *
     * @return
     */
    Set<Long> getManageUserIds();

    /**
     * 查询账号自身及其下属账号
     *
     * @param userId 基准用户id
     * @return 用户Id列表
     */
    Set<Long> getManageUserIdsByUserId(Long userId);

    /**
     * 查询用户的子级账号：（排除被授权的）
     *
     * @param userId 用户id
     * @param menuCode 菜单编码
     * @param roleCode 角色编码
     * @param accountType 组织账号角色的activity值
     * @return 用户id列表
     */
    List<Long> getMenuRoleUserIds(Long userId, String menuCode, String roleCode, String accountType);

    /**
     * 查询账号自身及跨组织下属userIds
     *
     * @return
     */
    Set<Long> queryManagerUserIds(Long userId);

    /**
     * 获取僵尸账号ID
     * @return
     */
    Set<Long> getZombieIds();
}
