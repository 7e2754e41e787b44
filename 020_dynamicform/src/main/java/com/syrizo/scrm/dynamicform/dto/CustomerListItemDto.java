package com.syrizo.scrm.dynamicform.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 表单访问客户列表的一行
 */
@Data
public class CustomerListItemDto {
    /**
     * 客户标识id
     */
    private String uniqId;
    private String nickname;
    private String avatar;
    private String contactId;
    private String city;
    private String ip;
    private String corpName;
    private String customerNum;
    /**
     * 转发人名字
     */
    private List<String> shareNames;
    /**
     * 标签名
     */
    private List<String> tags;
    /**
     * Number of submissions by this customer; submitTime is the latest of them.
     */
    private Integer submitCount;
    /**
     * 最后一次提交时间
     */
    private Date submitTime;
}
