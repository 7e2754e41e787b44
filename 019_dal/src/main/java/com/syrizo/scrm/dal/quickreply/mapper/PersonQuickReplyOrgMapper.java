package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PersonQuickReplyOrgMapper extends Mapper<PersonQuickReplyOrg> {
}
