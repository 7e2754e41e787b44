package com.syrizo.scrm.groupinvite.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 邀请进群任务列表的查询条件
 */
@Data
public class GroupInviteListReq {

    /**
     * 任务名称
     */
    private String query;

    /**
     * 创建时间 开始
     */
    private Date startTime;

    /**
     * 创建时间 结束
     */
    private Date endTime;

    /**
     * 创建人id
     */
    private List<Long> createBy;

    /**
     * 分页相关参数
     */
    private PageDto pageDto;
}
