package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactMapper extends Mapper<WeworkContact> {
    WeworkContact queryContactByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
    List<WeworkContact> queryWeworkContactList(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    List<WeworkContact> contactPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /** contactId -> name */
    @MapF2F
    Map<String, String> queryContactNameMap(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    int batchUpdateCustomer(@Param("list") List<WeworkContact> list);
    int setCustomerNum(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("customerNum") String customerNum);
}
