/*
 * Table row in call_member for a merchant member's outbound-call account. It holds the member's
 * phone, seat extension and two-way call extension, plus enable, validation and soft-delete flags.
 * Lombok generates only getters, setters, a builder and constructors here, not @Data, so there is
 * no generated equals, hashCode or toString.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 外呼坐席：商户成员的外呼账号
 */
@Table(name = "call_member")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallMember {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long userId;

    private String phone;

    /** 坐席分机号 */
    private String exten;

    /** 双呼分机号 */
    private String doubleCallExten;

    /** 是否启用 */
    private Integer enable;

    /** 手机号是否已验证 */
    private Integer validate;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
