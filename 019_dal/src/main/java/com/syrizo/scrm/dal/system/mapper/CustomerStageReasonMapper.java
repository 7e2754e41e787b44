/*
 * Reads and edits stage reasons. It lists a company's reasons, fetches one reason's text or
 * several rows by id, batch inserts and updates, soft-deletes, and inserts reasons given as a
 * string array for one stage.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.CustomerStageReason;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerStageReasonMapper extends Mapper<CustomerStageReason> {
    List<CustomerStageReason> queryReasonList(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    /**
     * Returns only the reason text, which is null when no row matches, as with any single-value
     * MyBatis result.
     */
    String selectStageReasonById(@Param("id") Long id);
    List<CustomerStageReason> selectByIds(@Param("ids") Collection<Long> ids);
    int batchInsert(@Param("list") List<CustomerStageReason> list);
    int batchUpdate(@Param("list") List<CustomerStageReason> list);
    /** 软删除 */
    int batchDelete(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    int insertByParams(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("reasons") String[] reasons, @Param("stageId") Long stageId);
}
