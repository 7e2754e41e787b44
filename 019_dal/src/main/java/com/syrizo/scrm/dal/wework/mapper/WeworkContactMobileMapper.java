package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactMobileMapper extends Mapper<WeworkContactMobile> {
    /** 有备注手机号的客户数 */
    Integer selectContactCountByCorpId(@Param("corpId") String corpId);
    List<String> selectContactsByCorpId(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    List<WeworkContactMobile> queryByCorpIdAndContactIdList(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
}
