package com.syrizo.scrm.tranfer.dto.request;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 高级筛选条件（全选时使用）
 */
@Data
public class SelectParams {

    /**
     * 离职成员唯一标识
     */
    private String weworkUserId;

    /**
     * 企微部门id
     */
    private Integer weworkDepartmentId;

    /**
     * 开始时间：成员为离职时间，客户为添加时间，群为建群时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 企微标签id集合
     */
    private Set<String> tagIds;

    /**
     * 渠道唯一标识
     */
    private String channelId;

    /**
     * 客户昵称、备注或手机号
     */
    private String query;

    /**
     * 群名
     */
    private String name;

}
