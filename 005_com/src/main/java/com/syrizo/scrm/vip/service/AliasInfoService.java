/*
 * Contract for syncing a set of group member records into stored alias info.
 */
package com.syrizo.scrm.vip.service;

import com.syrizo.scrm.vip.dto.GroupMemberInfo;

import java.util.Set;

public interface AliasInfoService {

    /**
     * 同步成员信息
     */
    void memberSyncInternal(Set<GroupMemberInfo> memberInfoSet);
}
