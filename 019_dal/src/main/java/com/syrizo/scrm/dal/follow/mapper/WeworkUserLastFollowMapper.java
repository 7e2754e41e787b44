/*
 * Upserts the last follow-up row for a member and customer.
 */
package com.syrizo.scrm.dal.follow.mapper;

import com.syrizo.scrm.dal.follow.entity.WeworkUserLastFollow;

import tk.mybatis.mapper.common.Mapper;

/**
 * save takes the whole entity, so every field set on it is written.
 */
public interface WeworkUserLastFollowMapper extends Mapper<WeworkUserLastFollow> {
    /** 保存成员对客户的最后一次跟进，已有则更新 */
    int save(WeworkUserLastFollow lastFollow);
}
