/*
 * Records per-user tab ordering as WeworkTabUse rows, keyed by corpId and the creating user's Long
 * id. The List<Long> from selectCreateBy has the element type queryCountByCreate accepts, and
 * inserts and updates take separate DTO types.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.dto.WeworkTabUseDto;
import com.syrizo.scrm.dal.wework.dto.WeworkTabUseModDto;
import com.syrizo.scrm.dal.wework.entity.WeworkTabUse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkTabUseMapper extends Mapper<WeworkTabUse> {
    /** 企业中排过自己tab顺序的用户 */
    List<Long> selectCreateBy(@Param("corpId") String corpId);

    /** 用户 -> 其tab排序条数 */
    @MapF2F
    Map<Long, Integer> queryCountByCreate(@Param("createBys") Collection<Long> createBys, @Param("corpId") String corpId);

    /**
     * Filters one createBy user's rows by a collection of tab nums within corpId.
     */
    List<WeworkTabUse> queryTabUseList(@Param("tabNums") Collection<String> tabNums, @Param("createBy") Long createBy,
            @Param("corpId") String corpId);

    int insertTabUseList(@Param("list") Collection<WeworkTabUseDto> list);

    int updateTabUseList(@Param("list") Collection<WeworkTabUseModDto> list);
}
