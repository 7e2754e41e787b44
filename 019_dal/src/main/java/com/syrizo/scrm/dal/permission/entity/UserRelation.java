/*
 * Maps one row that ties an associated account (userId) to its primary account (primaryUserId)
 * within one bizId. This row has no corpId, audit columns or delete flag.
 */
package com.syrizo.scrm.dal.permission.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 主账号与关联账号的关系
 */
@Table(name = "user_relation")
@Getter
@Setter
public class UserRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long primaryUserId;

    private Long userId;
}
