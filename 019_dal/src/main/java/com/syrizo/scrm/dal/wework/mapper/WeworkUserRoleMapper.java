package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkUserRole;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUserRoleMapper extends Mapper<WeworkUserRole> {
    /**
     * Null when the member has no role in the corp.
     */
    WeworkUserRole selectByCorpIdAndWeworkUserNum(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Only the role type; null when the member has no role row.
     */
    Integer selectRoleTypeByCorpIdAndWeworkUserNum(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    /** 成员还没有角色时插入；已有的角色不变 */
    int saveWeworkUserRole(WeworkUserRole weworkUserRole);
}
