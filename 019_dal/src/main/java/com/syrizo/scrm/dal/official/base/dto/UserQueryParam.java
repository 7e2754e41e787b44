/*
 * Carries a single collection of user ids for a batch lookup.
 */
package com.syrizo.scrm.dal.official.base.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 按用户 id 批量查询用户的条件
 */
@Data
public class UserQueryParam {
    private Collection<Long> ids;
}
