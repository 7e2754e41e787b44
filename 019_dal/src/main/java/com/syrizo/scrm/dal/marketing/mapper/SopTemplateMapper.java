/*
 * Data access for SOP templates. It lists and counts them with one shared query type, looks them
 * up by number or id, and checks for a duplicate name within a merchant.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.SopTemplateQuery;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTemplateMapper extends Mapper<SopTemplate> {
    /** 未删除的模板, 新改的在前 */
    List<SopTemplate> selectListByQuery(SopTemplateQuery query);

    int selectCountByQuery(SopTemplateQuery query);

    /** 未删除的 */
    SopTemplate selectByNum(@Param("num") String num);

    /**
     * The return type is a boxed Long, so a number with no matching row comes back as null rather
     * than zero.
     */
    Long queryIdByNum(@Param("num") String num);

    /**
     * Delegates to the inherited selectByPrimaryKey, so only the id is passed; unlike queryByIds,
     * it takes no bizId.
     */
    default SopTemplate queryById(Long id) {
        return selectByPrimaryKey(id);
    }

    List<SopTemplate> queryByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /** 商户下除编号为 num 的模板(为空时不排除)外是否已有未删除的同名模板 */
    boolean checkTemplateNameIsExist(@Param("bizId") Long bizId, @Param("num") String num, @Param("name") String name);
}
