/*
 * One merchant row for the list view. The static factory copies the stored BusinessCustomer
 * columns. The other fields, such as avatar, account count, money, counters, SMS settings, app
 * names and customized config, stay null until the caller fills them.
 */
package com.syrizo.scrm.biz.dto.response;

import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.token.dto.resp.CustomizedConfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 商户列表的一行
 */
@Data
public class BizCustomerRespDto {

    private Long id;

    private String num;

    private String corpId;

    private String name;

    private String avatar;

    private Integer type;

    private Integer status;

    private Integer applyChannel;

    /** 账号数 */
    private Integer numCount;

    /** 逗号分隔的套餐 id */
    private String pkgIds;

    private Date expireDate;

    private Integer openNetSchool;

    private Date createTime;

    private BigDecimal money;

    private Integer convCount;

    private Integer follower;

    /** 短信单价 */
    private Integer smsPrice;

    /** 短信签名 */
    private List<String> signature;

    /** 已开通的应用 */
    private List<String> appNames;

    /** 代开发应用配置 */
    private CustomizedConfig customizedConfig;

    /**
     * Copies eleven fields straight from the entity: id, num, corpId, name, type, status,
     * applyChannel, expireDate, openNetSchool, createTime and pkgIds. A null customer throws
     * NullPointerException at the first getter.
     */
    public static BizCustomerRespDto getRespDto(BusinessCustomer customer) {
        BizCustomerRespDto dto = new BizCustomerRespDto();
        dto.setId(customer.getId());
        dto.setNum(customer.getNum());
        dto.setCorpId(customer.getCorpId());
        dto.setName(customer.getName());
        dto.setType(customer.getType());
        dto.setStatus(customer.getStatus());
        dto.setApplyChannel(customer.getApplyChannel());
        dto.setExpireDate(customer.getExpireDate());
        dto.setOpenNetSchool(customer.getOpenNetSchool());
        dto.setCreateTime(customer.getCreateTime());
        dto.setPkgIds(customer.getPkgIds());
        return dto;
    }
}
