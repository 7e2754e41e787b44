package com.syrizo.scrm.dal.wework.dto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 群发选客户群的条件：这些成员做群主（或管理员）的未解散的群；为空的条件不参与查询
 */
@Data
public class SearchChatRoomParam {
    /**
     * Rooms come from this corp only. selectType below is a primitive int, so it is 0, selection
     * by name, unless set.
     */
    private String corpId;

    /** 成员编号 */
    private List<String> weworkUserNumList;

    /** 0：选中下列群名的群；1：全选，再去掉 notSelect 中的群 */
    private int selectType;

    /** 群名包含其中任一 */
    private List<String> roomNameContains;

    /**
     * A null bound leaves that side of the creation time open.
     */
    private Date createChatroomBegin;

    private Date createChatroomEnd;

    /** 群名模糊 */
    private String chatroomResultQuery;

    /** 不选的群 id */
    private Set<String> notSelect;

    /** 1 只要 vip 成员（开通了 vip 托管）的群，2 只要非 vip 成员的群；其他不限 */
    private Integer onlyVip;

    /** 1 时只取成员做群主的群，否则也取成员做管理员的群 */
    private Integer notAdmin;
}
