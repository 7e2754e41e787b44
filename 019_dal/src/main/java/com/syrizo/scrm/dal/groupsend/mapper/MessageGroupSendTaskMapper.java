/*
 * Declares the MyBatis data access for group-send tasks on top of the generic tk.mybatis Mapper.
 * Basic CRUD comes from Mapper, and each method here is bound to its SQL by name, with arguments
 * keyed by their @Param names. Lookups go by task number, id, linked business (fkId plus fkType),
 * type, status or time. Paged reads come in pairs: a list and a count that take the same filters.
 * Send-status writes go through refreshTaskSendStatusBySendStatus, which the updateSendStatus
 * default calls with the update time touched. The @MapF2L and @MapF2F queries return the maps
 * their signatures declare.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.groupsend.dto.FkTaskId2TaskStatusCountDto;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount2Dto;
import com.syrizo.scrm.dal.groupsend.dto.MsgGroupSendTaskQueryDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 群发任务（message_group_send_task）。除按 id 查以外，各查询只取未删除的任务。
 */
public interface MessageGroupSendTaskMapper extends Mapper<MessageGroupSendTask> {

    /**
     * Single-row lookup by task number. MyBatis returns one task or null, and it throws if the
     * select matches more than one row.
     */
    MessageGroupSendTask queryByTaskNum(@Param("taskNum") String taskNum);

    /**
     * Batch form of queryByTaskNum, bound under the name taskNums. Match the returned tasks back
     * by task number, not by list position.
     */
    List<MessageGroupSendTask> queryByTaskNums(@Param("taskNums") Collection<String> taskNums);

    /**
     * Batch lookup by primary key. As the type comment notes, by-id lookups are the exception to
     * the undeleted-only rule, so this can return deleted tasks.
     */
    List<MessageGroupSendTask> queryByIds(@Param("ids") Collection<Long> ids);

    /** 任务 id 对应的任务编号 */
    String queryTaskNum(@Param("id") Long id);

    /** 这条 SOP（编号）下最早发送的一个群发任务 */
    MessageGroupSendTask queryOneBySopNum(@Param("sopNum") String sopNum);

    /** 关联业务下的任务编号 */
    List<String> queryByFkIdAndType(@Param("fkId") Long fkId, @Param("fkType") int fkType);

    /** 关联业务下的任务，按发送时间 */
    List<MessageGroupSendTask> queryEntityByFkIdAndType(@Param("fkId") Long fkId, @Param("fkType") int fkType);

    /**
     * Plural form of queryEntityByFkIdAndType, for several linked business ids that share one
     * fkType.
     */
    List<MessageGroupSendTask> queryEntityByFkIdsAndType(@Param("fkIds") Collection<Long> fkIds, @Param("fkType") int fkType);

    /** 这些任务中关联业务类型为 fkType 的关联业务 id（去重） */
    List<Long> queryFkIdByFkType(@Param("taskIds") Collection<Long> taskIds, @Param("fkType") int fkType);

    /**
     * Tasks of one group-send type. The method takes no corp or paging argument.
     */
    List<MessageGroupSendTask> queryByTaskType(@Param("taskType") int taskType);

    /** 群发列表，按 sortBy/sortType 排序，按 pageDto 分页 */
    List<MessageGroupSendTask> queryByParam(MsgGroupSendTaskQueryDto param);

    /**
     * Total for the list that queryByParam returns. It takes the same MsgGroupSendTaskQueryDto, so
     * a page and its total stay in step.
     */
    int queryTaskListCount(MsgGroupSendTaskQueryDto param);

    /**
     * 成员的群发待办：在 sendTime 前已开始、状态在 sendStatusList 中、有该成员的手动或个人群发明细的任务 id，
     * 新的在前，按 pageDto 分页
     */
    List<Long> queryNeedSendTasks(@Param("corpId") String corpId, @Param("sendTime") Date sendTime,
                                  @Param("sendStatusList") List<Integer> sendStatusList,
                                  @Param("weworkUserNum") String weworkUserNum, @Param("pageDto") PageDto pageDto);

    /**
     * Total for queryNeedSendTasks with the same filters but no pageDto, used to size that paging.
     */
    int countNeedSendTasks(@Param("corpId") String corpId, @Param("sendTime") Date sendTime,
                           @Param("sendStatusList") List<Integer> sendStatusList,
                           @Param("weworkUserNum") String weworkUserNum);

    /** 到了发送时间（send_time 不晚于 now）、仍待查询的正常任务，按发送时间 */
    List<MessageGroupSendTask> queryStartTask(@Param("now") Date now);

    /** 已过截止时间、尚未发送完的这几种群发方式的任务 id */
    List<Long> queryExpireTask(@Param("now") Date now, @Param("taskTypes") List<Integer> taskTypes);

    /** 未发送完（待查询、待发送、发送中）的任务 */
    List<MessageGroupSendTask> queryNotFinishedTask();

    /** 未发送完（待查询、待发送、发送中）的正常任务，供组织架构变动时重算发送对象 */
    List<MessageGroupSendTask> queryNotSendOrSending();

    /** 发送成员编号 -> 有他的未发送完的正常任务 id */
    @MapF2L
    Map<String, List<Long>> queryNotSendOrSendingTaskByWeworkUserNum(@Param("weworkUserNums") Collection<String> weworkUserNums);

    /** 每个关联业务（id 为 fk_task_id）下任务按发送状态的计数 */
    List<Id2StatusCount2Dto> queryStatusByTaskIds(@Param("fkIds") Collection<Long> fkIds, @Param("fkType") int fkType);

    /** 关联业务下任务按启用状态的计数（见 FkTaskId2TaskStatusCountDto）；没有任务时为 null */
    FkTaskId2TaskStatusCountDto queryTaskStatusCountByFkIdAndFkType(@Param("fkId") Long fkId, @Param("fkType") int fkType);

    /** 关联业务 id -> 其最后发送的任务的发送对象数 */
    @MapF2F
    Map<Long, Integer> queryLastTaskSendCount(@Param("fkIds") Collection<Long> fkIds, @Param("fkType") int fkType);

    /**
     * Soft delete of one task by id, with operatorId passed to the SQL alongside it. Returns the
     * affected row count.
     */
    int logicDeleteById(@Param("id") Long id, @Param("operatorId") Long operatorId);

    /**
     * Shortcut for the usual case: it changes the send status and always stamps the update time,
     * by passing true for touchUpdateTime.
     */
    default int updateSendStatus(Collection<Long> ids, int sendStatus) {
        return refreshTaskSendStatusBySendStatus(ids, sendStatus, true);
    }

    /** 改发送状态；touchUpdateTime 为 true 时同时把更新时间记为现在 */
    int refreshTaskSendStatusBySendStatus(@Param("ids") Collection<Long> ids, @Param("sendStatus") int sendStatus,
                                          @Param("touchUpdateTime") boolean touchUpdateTime);

    /**
     * Changes the enabled status of the task found by its number (not its id), with operatorId
     * passed along. Returns the affected row count.
     */
    int updateTaskStatus(@Param("taskNum") String taskNum, @Param("taskStatus") int taskStatus, @Param("operatorId") Long operatorId);

    /** 按 id 改各任务的发送状态 */
    int batchUpdate(@Param("list") List<MessageGroupSendTask> list);

    /** 已送达数清零 */
    int reSetArriveNum(@Param("ids") Collection<Long> ids);
}
