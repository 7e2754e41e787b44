/*
 * Data access for the times rows under an SOP template: listing by template or by ids,
 * soft-deleting by number, and bulk-updating by id.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTemplateTimesMapper extends Mapper<SopTemplateTimes> {
    /** 模板未删除的次数, 按顺序值 */
    List<SopTemplateTimes> selectByTemplateId(@Param("bizId") Long bizId, @Param("templateId") Long templateId);

    /**
     * Takes bizId alongside the ids, so callers must supply the merchant as well as the ids.
     */
    List<SopTemplateTimes> queryByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /** 按编号软删除 */
    int logicDelByNums(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("nums") Collection<String> nums);

    /** 按id更新名称、顺序值、更新人、更新时间 */
    int batchUpdate(@Param("list") List<SopTemplateTimes> list);
}
