/*
 * Data access for the files attached to a marketing material. Single-row CRUD comes from the
 * tk.mybatis Mapper base, and the declared statements add a batch insert, a listing per material,
 * removal per material, and lookups by group ids or by num.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialFile;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialFileMapper extends Mapper<AppletMarketingMaterialFile> {
    int batchInsert(@Param("list") List<AppletMarketingMaterialFile> list);

    /** 资料未删除的文件，按 sort */
    List<AppletMarketingMaterialFile> selectByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /**
     * The caller supplies updateBy and updateTime rather than having them stamped here; the int is
     * the affected row count MyBatis reports.
     */
    int logicDelFilesByMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId, @Param("updateBy") Long updateBy,
                                  @Param("updateTime") Date updateTime);

    List<AppletMarketingMaterialFile> selectByBizIdAndGroupIds(@Param("bizId") Long bizId, @Param("groupIds") List<Long> groupIds);

    AppletMarketingMaterialFile selectByNum(@Param("num") String num);
}
