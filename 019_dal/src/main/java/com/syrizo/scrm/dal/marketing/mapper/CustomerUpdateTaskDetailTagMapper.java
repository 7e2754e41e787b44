/*
 * Mapper for tags attached to task details: batchInsert writes many tag rows in one call, and
 * selectByBizIdAndTaskDetailIds reads them back for a set of detail ids.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerUpdateTaskDetailTagMapper extends Mapper<CustomerUpdateTaskDetailTag> {

    /**
     * Returns the affected row count.
     */
    int batchInsert(@Param("list") List<CustomerUpdateTaskDetailTag> list);

    /** 这些明细的标签（未删除），按id */
    List<CustomerUpdateTaskDetailTag> selectByBizIdAndTaskDetailIds(@Param("bizId") Long bizId,
                                                                    @Param("taskDetailIds") Collection<Long> taskDetailIds);
}
