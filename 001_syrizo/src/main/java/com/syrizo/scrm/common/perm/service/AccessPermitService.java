package com.syrizo.scrm.common.perm.service;

import com.syrizo.scrm.common.perm.dto.AccessBizInfo;
import com.syrizo.scrm.common.perm.dto.AccessUserInfo;

/**
 * 权限控制常用服务
 */
public interface AccessPermitService {
    /**
     * 获取登录用户信息
     */
    AccessUserInfo getAccessUser();

    /**
     * 获取登录业务信息
     */
    AccessBizInfo getAccessBiz();

    /**
     * 检查用户有无访问某个操作权限
     *
     * @param perm 功能模块权限id
     * @return 有权限返回true, 反之返回false
     */
    boolean checkPermission(String perm);
}
