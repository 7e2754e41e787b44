/*
 * Data access for marketing materials, serving the admin list, the sidebar lists and the
 * mini-program list. Each list query is paired with a count query that takes the same query
 * object, so a page and its total are read with one set of filters; the caller issues both calls.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.dto.AppletMaterialListQuery;
import com.syrizo.scrm.dal.applet.dto.AppletMaterialQuery;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialMapper extends Mapper<AppletMarketingMaterial> {
    AppletMarketingMaterial selectByNum(@Param("num") String num);

    /** 管理端资料列表（按id倒序分页） */
    List<AppletMarketingMaterial> selectListByQuery(AppletMaterialQuery query);

    /**
     * Counterpart of selectListByQuery; pass the same AppletMaterialQuery to get the total for
     * paging.
     */
    Integer selectCountByQuery(AppletMaterialQuery query);

    /** 上下架 */
    int updateStatus(@Param("status") Integer status, @Param("updateBy") Long updateBy, @Param("num") String num);

    /** 侧边栏：query.ids 中的资料 */
    List<AppletMarketingMaterial> selectSidebarListByQuery(AppletMaterialListQuery query);

    int selectSidebarListCountByQuery(AppletMaterialListQuery query);

    /** 侧边栏统计：员工 query.userId 推广的资料 */
    List<AppletMarketingMaterial> sidebarList(AppletMaterialListQuery query);

    int sidebarListCount(AppletMaterialListQuery query);

    /** 资料（num）配置的标签id */
    List<String> selectTagByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /** 小程序端资料列表（上架的） */
    List<AppletMarketingMaterial> queryMaterialListBy(AppletMaterialListQuery query);

    Integer queryMaterialListCountBy(AppletMaterialListQuery query);

    /**
     * Unlike the list queries, this takes a raw search string bound as query rather than a query
     * object, and it has no count partner.
     */
    List<AppletMarketingMaterial> searchMaterialListBy(@Param("bizId") Long bizId, @Param("query") String query);
}
