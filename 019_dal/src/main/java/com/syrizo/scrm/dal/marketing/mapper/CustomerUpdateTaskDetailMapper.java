/*
 * Mapper for customer update task details. selectListByParams and selectCountByParams page over
 * one shared query object. The two annotated map queries give per-task totals for a set of task
 * ids. batchUpdateStatus writes one status and one error message to many ids at once.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateTaskDetailQuery;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerUpdateTaskDetailMapper extends Mapper<CustomerUpdateTaskDetail> {

    /** 一页明细，按id */
    List<CustomerUpdateTaskDetail> selectListByParams(CustomerUpdateTaskDetailQuery query);

    /**
     * Takes the same query object as selectListByParams, so pass the identical filter or the total
     * will not match the pages. For example, 45 rows at 20 per page means 3 pages: 20, 20 and 5.
     */
    int selectCountByParams(CustomerUpdateTaskDetailQuery query);

    /** 任务id -> 明细数 */
    @MapF2F
    Map<Long, Integer> queryTaskImportCount(@Param("taskIds") Collection<Long> taskIds);

    /** 任务id -> 更新成功的明细数 */
    @MapF2F
    Map<Long, Integer> queryTaskSuccessCount(@Param("taskIds") Collection<Long> taskIds);

    /** 手工输入的明细，回填id */
    int batchInsertManualInputCustomers(@Param("list") List<CustomerUpdateTaskDetail> list);

    /** excel导入的明细，回填id */
    int batchInsert(@Param("list") List<CustomerUpdateTaskDetail> list);

    /** 置处理状态和处理失败原因 */
    int batchUpdateStatus(@Param("ids") Collection<Long> ids, @Param("status") Integer status,
                          @Param("errorMsg") String errorMsg, @Param("bizId") Long bizId, @Param("operator") Long operator);

    /** 一次导入的明细的id和校验状态 */
    List<CustomerUpdateTaskDetail> queryDetailIdAndValidateStatus(@Param("bizId") Long bizId,
                                                                  @Param("importRecordId") Long importRecordId);
}
