package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PersonQuickReplyOrgMapper extends Mapper<PersonQuickReplyOrg> {
    PersonQuickReplyOrg queryByGroupName(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("groupName") String groupName);
    int batchInsert(@Param("list") List<PersonQuickReplyOrg> list);
}
