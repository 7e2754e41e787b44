/*
 * Carries the filters and paging for listing the customers of one update task. validateParams
 * should run before convert2TaskDetailQuery, because the conversion reads pageDto with no null
 * check of its own. The conversion copies the filters into a DAL query, together with the biz and
 * task ids that the caller passes in.
 */
package com.syrizo.scrm.customerupdate.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateTaskDetailQuery;

import java.util.Objects;

import lombok.Data;

/**
 * @desc: 任务客户列表请求对象
 */
@Data
public class CustomerListReq {
    /**
     * 任务id
     */
    private String id;
    /**
     * unionid
     */
    private String unionid;
    /**
     * 手机号码
     */
    private String mobile;
    /**
     * 校验状态
     */
    private Integer validateStatus;
    /**
     * 处理状态
     */
    private Integer handleStatus;

    /**
     * 分页请求对象
     */
    private PageDto pageDto;

    /**
     * Each failed check throws IllegalArgumentException with the given message. pageDto is checked
     * before its fields, so a missing pageDto never reaches the getter calls. The format of id is
     * not checked here.
     */
    public void validateParams(){
        Preconditions.checkArgument(Objects.nonNull(id), "任务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
    }

    /**
     * id is not copied here: the task id comes from the taskId argument. Null filters are copied
     * as null.
     */
    public CustomerUpdateTaskDetailQuery convert2TaskDetailQuery(Long bizId, Long taskId) {
        CustomerUpdateTaskDetailQuery query = new CustomerUpdateTaskDetailQuery();
        query.setBizId(bizId);
        query.setTaskId(taskId);
        query.setUnionid(unionid);
        query.setMobile(mobile);
        query.setValidateStatus(validateStatus);
        query.setHandleStatus(handleStatus);
        // The offset comes from PageDto rather than being computed from pageNum here. A null
        // pageDto would throw NullPointerException at this line.
        query.setOffset(pageDto.getOffset());
        query.setPageSize(pageDto.getPageSize());
        return query;
    }
}
