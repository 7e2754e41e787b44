/*
 * Data access for tasks under an SOP template's times. It reads by template, or by template plus
 * times ids. It also batch-inserts, soft-deletes by number, batch-updates by id, and returns a
 * task-to-times id map.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTemplateTimesTaskMapper extends Mapper<SopTemplateTimesTask> {
    /** 模板未删除的任务 */
    List<SopTemplateTimesTask> selectByTemplateId(@Param("bizId") Long bizId, @Param("templateId") Long templateId);

    /** 模板这些次数下未删除的任务 */
    List<SopTemplateTimesTask> selectByTmpIdAndTmpTimesIds(@Param("templateId") Long templateId, @Param("timesIds") Collection<Long> timesIds);

    /**
     * Binds the whole list under the name list for one mapped statement; the returned int is the
     * affected row count MyBatis reports.
     */
    int batchInsert(@Param("list") List<SopTemplateTimesTask> list);

    /** 按编号软删除 */
    int logicDelByNums(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("nums") Collection<String> nums);

    /** 按id更新类型、内容、各时刻、更新人、更新时间 */
    int batchUpdate(@Param("list") List<SopTemplateTimesTask> list);

    /** 任务id -> 次数id */
    @MapF2F
    Map<Long, Long> queryIds(@Param("ids") Collection<Long> ids);
}
