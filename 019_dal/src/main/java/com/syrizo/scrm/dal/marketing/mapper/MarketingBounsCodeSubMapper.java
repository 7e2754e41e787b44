/*
 * Mapper for the individual codes inside a code set. Codes are inserted in bulk and listed or
 * counted per set. Unissued codes are read in import order and can then be assigned one at a time
 * to a customer with updateBounsSub.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 码集里的码；contactName 为客户昵称模糊匹配（空不限）
 */
public interface MarketingBounsCodeSubMapper extends Mapper<MarketingBounsCodeSub> {

    /** offset、limit 为 null 时不分页 */
    List<MarketingBounsCodeSub> getBounsSubById(@Param("codeId") Long codeId, @Param("corpId") String corpId,
                                                @Param("contactName") String contactName,
                                                @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Uses the same codeId, corpId and contactName filter as getBounsSubById, giving the total
     * behind its pages.
     */
    int getCountBounsSubById(@Param("codeId") Long codeId, @Param("corpId") String corpId, @Param("contactName") String contactName);

    /** 新码：未发放 */
    int insertBounsSubList(@Param("list") List<MarketingBounsCodeSub> list);

    /** 码集里未发放的码，先导入的在前 */
    List<MarketingBounsCodeSub> getBounsSubAwardList(@Param("codeId") Long codeId, @Param("corpId") String corpId);

    /** 把码发给客户 */
    int updateBounsSub(@Param("id") Long id, @Param("marketingId") Long marketingId, @Param("marketingType") Integer marketingType,
                       @Param("contactId") String contactId, @Param("contactName") String contactName);
}
