package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.entity.WeworkUserRoleManageUser;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUserRoleManageUserMapper extends Mapper<WeworkUserRoleManageUser> {
    /**
     * Deletes the rows for this corp and member number and returns how many went; 0 when none
     * match.
     */
    int deleteByCorpIdAndWeworkUserNum(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Inserts the whole list in one call and returns the affected row count.
     */
    int batchInsert(@Param("list") List<WeworkUserRoleManageUser> list);

    /** 负责人所管理的成员编号 */
    List<String> queryManagedWeworkUserNums(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    /** 负责人所管理的成员：编号 -> 名称 */
    @MapF2F
    Map<String, String> selectByCorpIdAndWeworkUserNum(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);
}
