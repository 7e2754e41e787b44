/*
 * Generic tk.mybatis single-table operations on call_member, nothing more.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.entity.CallMember;

import tk.mybatis.mapper.common.Mapper;

public interface CallMemberMapper extends Mapper<CallMember> {
}
