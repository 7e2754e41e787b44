/*
 * Data access for the employees assigned to an SOP: batch insert, soft removal of given users,
 * listing by SOP, and two checks for whether users also sit in other enabled SOPs.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopUser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopUserMapper extends Mapper<SopUser> {
    /**
     * Binds the list under the name list and returns the affected row count.
     */
    int batchInsert(@Param("list") List<SopUser> list);

    /** 软删除 SOP 的这些员工 */
    int delUserByIds(@Param("bizId") Long bizId, @Param("sopId") Long sopId, @Param("userIds") Collection<Long> userIds, @Param("updateBy") Long updateBy);

    /** SOP 未删除的员工 */
    List<SopUser> queryListBySopId(@Param("bizId") Long bizId, @Param("sopId") Long sopId);

    /** 这些员工中也在 id 比 sopId 大的启用 SOP 里的 */
    Set<Long> selectByUserIdsAndGreaterThanSopId(@Param("sopId") Long sopId, @Param("userIds") Collection<Long> userIds);

    /** 这些员工在其他启用 SOP 中的(未删除的)记录 */
    List<SopUser> selectUsersIsExistOtherSop(@Param("sopId") Long sopId, @Param("userIds") Collection<Long> userIds);
}
