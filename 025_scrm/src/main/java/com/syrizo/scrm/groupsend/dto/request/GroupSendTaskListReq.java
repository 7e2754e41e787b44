/*
 * Turns a task-list query from the caller into the data-layer MsgGroupSendTaskQueryDto. Paging,
 * sorting, text, time-range and type filters are copied across unchanged. The send-target filter
 * is derived from queryType or targetType. The creator filter is taken from the ids passed to the
 * method, not from this object's createBy strings.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.dal.groupsend.dto.MsgGroupSendTaskQueryDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class GroupSendTaskListReq {
    /**
     * 任务编号
     */
    String taskNum;
    /**
     * 名称
     */
    String nameQuery;
    /**
     * 内容文本
     */
    String contentQuery;
    /**
     * 发送类型
     */
    Integer sendType;
    /**
     * 任务类型
     */
    List<Integer> taskTypes;
    /**
     * 发送对象类型 {@link QueryType}
     */
    Integer queryType;
    /**
     * 发送对象类型 {@link ReceiveType}
     */
    Integer targetType;
    /**
     * 更新人
     */
    Long updateBy;
    /**
     * 创建人
     */
    List<String> createBy;
    /**
     * 发送任务人员编号列表
     */
    List<String> sendWeworkNums;
    /**
     * 创建时间
     */
    Date createTimeStart;
    /**
     * Upper bound of the creation-time range. Both bounds go to the query as they are.
     */
    Date createTimeEnd;
    /**
     * 排序字段
     */
    Integer sortBy;
    /**
     * 排序方式
     */
    Integer sortType;
    /**
     * 翻页
     */
    PageDto pageDto;

    /**
     * 排除的fkType
     */
    List<Integer> notNeedFkTypes;

    /**
     * The createBy parameter shadows the field of the same name, so the field's String list is
     * never copied. Only the Long ids passed in reach the dto.
     */
    public MsgGroupSendTaskQueryDto to(List<Long> createBy) {
        MsgGroupSendTaskQueryDto dto = new MsgGroupSendTaskQueryDto();
        dto.setContentQuery(this.contentQuery);
        dto.setPageDto(this.pageDto);
        dto.setSortBy(sortBy);
        dto.setSortType(sortType);
        dto.setTaskName(this.nameQuery);
        dto.setUpdateBy(this.updateBy);
        dto.setTaskNum(this.taskNum);
        dto.setTaskTypes(this.taskTypes);
        dto.setNotNeedFkTypes(this.notNeedFkTypes);
        dto.setCreateTimeStart(this.createTimeStart);
        dto.setCreateTimeEnd(this.createTimeEnd);
        // queryType takes precedence over targetType. If queryType is null and targetType equals
        // ReceiveType.CHATROOM's code, the set is {CHAT_ROOM}. Any other targetType gives
        // {CONTACT, QRCODE}. If both are null, the set stays empty.
        Set<Integer> queryTypes = Sets.newHashSet();
        if (this.queryType != null) {
            queryTypes.add(this.queryType);
        } else if (this.targetType != null) {
            if (this.targetType.equals(ReceiveType.CHATROOM.getType())) {
                queryTypes.add(QueryType.CHAT_ROOM.getType());
            } else {
                queryTypes.add(QueryType.CONTACT.getType());
                queryTypes.add(QueryType.QRCODE.getType());
            }
        }
        // The set is passed even when empty, so the dto's query types are never null here.
        dto.setQueryTypes(queryTypes);
        dto.setCreateBy(createBy);
        dto.setSendWeworkNums(sendWeworkNums);
        // The size is set only for a non-empty list. A null or empty sendWeworkNums leaves
        // sendWeworkNumsSize unset in the dto.
        if (CollectionUtils.isNotEmpty(sendWeworkNums)) {
            dto.setSendWeworkNumsSize(sendWeworkNums.size());
        }
        return dto;
    }
}
