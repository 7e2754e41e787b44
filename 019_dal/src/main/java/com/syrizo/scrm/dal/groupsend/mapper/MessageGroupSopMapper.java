/*
 * Declares MyBatis access for SOP group sends: lookup by number, a paged list with its count, and
 * single-purpose updates of task status, send status and send count. Basic CRUD comes from the
 * generic Mapper.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.groupsend.dto.SopListReq;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSop;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * SOP 群发（message_group_sop）
 */
public interface MessageGroupSopMapper extends Mapper<MessageGroupSop> {

    /** 按编号查（含已删除的） */
    MessageGroupSop queryByNum(@Param("num") String num);

    /** 未删除的 SOP 群发，新的在前，按 pageDto 分页 */
    List<MessageGroupSop> queryByParam(SopListReq req);

    /**
     * Total for queryByParam with the same request, so the page and its count match.
     */
    int queryCountByParam(SopListReq req);

    /**
     * Sets the task status of one SOP by id, with operatorId passed along.
     */
    int updateTaskStatus(@Param("id") Long id, @Param("taskStatus") int taskStatus, @Param("operatorId") Long operatorId);

    /**
     * Sets one send status on several SOPs at once.
     */
    int updateSendStatus(@Param("ids") Collection<Long> ids, @Param("sendStatus") int sendStatus);

    /**
     * Writes the send count of one SOP.
     */
    int updateSendCount(@Param("id") Long id, @Param("sendCount") Long sendCount);
}
