package com.syrizo.scrm.dal.wework.dto;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 按条件查成员与客户的好友关系（未删除的）；为空的条件不参与查询
 */
@Data
public class RelationQueryParams {
    /**
     * Every other condition applies within this corp. For weworkUserIds, null means any member,
     * while an empty collection matches nothing.
     */
    private String corpId;

    /** 成员 userid；null 不限，空集合查不到 */
    private Collection<String> weworkUserIds;

    /** 只要这些客户；null 或空集合不限（调用方在某个条件查不到客户时已先返回） */
    private Set<String> contactIds;

    /** 排除这些客户 */
    private Set<String> excludeContactIds;

    /** 性别 0未知 1男 2女；null 不限 */
    private Integer sex;

    /** 添加好友时间下限（含） */
    private Date addStartTime;

    /** 添加好友时间上限（含） */
    private Date addEndTime;

    /** 客户名称或备注模糊 */
    private String query;

    /** 1 只要与 vip 成员（开通了 vip 托管）的好友关系，2 只要与非 vip 成员的；其他不限 */
    private Integer onlyVip;
}
