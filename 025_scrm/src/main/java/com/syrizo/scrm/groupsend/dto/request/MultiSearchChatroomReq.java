/*
 * Holds the filters for a chatroom search: owner numbers, name fragments, a creation-time range,
 * VIP and admin-group flags, excluded room ids and paging. Call validate() before reading the
 * fields, since it rejects bad values and fills defaults. Because chatroomResultQuery is
 * transient, Java serialization leaves it out.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MultiSearchChatroomReq implements Serializable {

    /**
     * 群主的微信号
     */
    private List<String> weworkUserNumList;

    /**
     * 是否选中的标志位 0:选择 1:不选
     */
    private int selectType;

    /**
     * 群聊名称
     */
    private List<String> roomNameContains;

    /**
     * 建群时间的开始
     */
    private Date createChatroomBegin;

    /**
     * 建群时间的截至
     */
    private Date createChatroomEnd;

    /**
     * 前端给定的boolean表达式，用于组合
     */
    private transient String chatroomResultQuery;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 不选中的roomId
     */
    private Set<String> notSelect;

    /**
     * 分页参数
     */
    private PageDto pageDto;
    /**
     * 操作人Id
     */
    private Long operatorId;
    /**
     * 默认查询所有，1查询vip，2查询非vip
     */
    private Integer onlyVip;

    /**
     * 是否排除管理员群
     */
    private Integer notAdmin = 0;

    /**
     * Preconditions throws IllegalArgumentException on a failed check; for example, selectType 2
     * fails, while equal begin and end times pass because the compare uses <=.
     */
    public void validate() {
        Preconditions.checkArgument(selectType == 0 || selectType == 1, "selectType should be 0 or 1");
        // The range is checked only when both ends are set, so an open-ended range passes.
        if (createChatroomBegin != null && createChatroomEnd != null) {
            Preconditions.checkArgument(createChatroomBegin.getTime() <= createChatroomEnd.getTime(), "createChatroomBegin should before createChatroomEnd");
        }
        // A null onlyVip becomes 0, the query-all default, which changes this request in place so
        // later readers need no null check.
        if (Objects.isNull(onlyVip)) {
            onlyVip = 0;
        }
    }

}
