/*
 * Extends tk.mybatis's generic Mapper for DynamicFormAccessLog with named queries that count opens
 * and submits per form or share, page through customers, and load logs for one customer or a batch
 * of customers. Batch inputs are Collections bound under @Param names, so the SQL refers to them
 * by those names. The counting methods that return a Map are marked with the project's @MapF2F,
 * and the one that returns a Map of lists is marked @MapF2L.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryCustomerParams;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLogCriteria;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormAccessLogMapper extends Mapper<DynamicFormAccessLog> {
    int deleteByFilter(DynamicFormAccessLogCriteria criteria);

    /**
     * Loads the logs for one share number within a business.
     */
    List<DynamicFormAccessLog> querySubmitList(@Param("bizId") Long bizId, @Param("shareNum") String shareNum);

    /**
     * Counts opens of one form in a time window. querySubmitCount takes the same four arguments.
     */
    int queryOpenCount(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
            @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    int querySubmitCount(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
            @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * Batch form of the per-form count: it returns one Integer per String key for the given form
     * numbers in one call.
     */
    @MapF2F
    Map<String, Integer> queryOpenCountByFormNums(@Param("bizId") Long bizId,
            @Param("dynamicFormNums") Collection<String> dynamicFormNums);

    @MapF2F
    Map<String, Integer> querySubmitCountByFormNums(@Param("bizId") Long bizId,
            @Param("dynamicFormNums") Collection<String> dynamicFormNums);

    /**
     * The submit argument shares its type and name with the entity's submit field. The share
     * numbers are bound as dynamicFormShareNums.
     */
    @MapF2F
    Map<String, Integer> batchQueryCount(@Param("bizId") Long bizId, @Param("submit") Integer submit,
            @Param("dynamicFormShareNums") Collection<String> dynamicFormShareNums);

    @MapF2F
    Map<String, Integer> batchQueryPersonCount(@Param("bizId") Long bizId, @Param("submit") Integer submit,
            @Param("dynamicFormShareNums") Collection<String> dynamicFormShareNums);

    /**
     * With a single unannotated parameter, MyBatis lets the SQL read QueryCustomerParams
     * properties such as bizId, city and pageDto directly. Pass the same params object to this
     * count and to queryCustomerList so that totals agree with the page.
     */
    int queryCustomerCount(QueryCustomerParams params);
    
    List<String> queryCustomerList(QueryCustomerParams params);
    
    

    /**
     * Batch lookup for one form across many uniqIds. The next two methods take the same three
     * arguments and return maps keyed by String.
     */
    List<DynamicFormAccessLog> queryCustomerLastLog(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
    		@Param("uniqIds")Collection<String> uniqIds);
    
    @MapF2F
    Map<String, Integer> queryCustomerSubmitCount(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
    		@Param("uniqIds")Collection<String> uniqIds);
    
    @MapF2L
    Map<String, List<String>> queryCustomerOfShareNums(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
    		@Param("uniqIds")Collection<String> uniqIds);
    
    /**
     * This list and queryCustomerOfSubmitLogCount take identical arguments, so use them together
     * as the page and its total for one uniqId.
     */
    List<DynamicFormAccessLog> queryCustomerOfSubmitLog(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
    		@Param("uniqId")String uniqId);
    
    int queryCustomerOfSubmitLogCount(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
    		@Param("uniqId")String uniqId);

    List<String> queryCustomerCityList(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum);

    /**
     * Returns a single Date for one uniqId on one form.
     */
    Date queryCustomerLastSubmitTime(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
                                     @Param("uniqId") String uniqId);

    List<DynamicFormAccessLog> queryLogListByDynamicFormNum(
            @Param("bizId") Long bizId,
            @Param("dynamicFormNum") String dynamicFormNum);
    
    /**
     * Unlike the other queries here, this one is scoped by corpId rather than bizId, and it pages
     * through PageDto.
     */
    List<DynamicFormAccessLog> formAccessLogPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);

    /**
     * This count and formAccessLogCrmAllocPage take the same QueryCustomerParams. Its boxed
     * Integer return differs from the int counts above.
     */
    Integer formAccessLogCrmAllocCount(QueryCustomerParams params);

    List<DynamicFormAccessLog> formAccessLogCrmAllocPage(QueryCustomerParams params);

}
