/*
 * Data access for material_manage rows keyed by their owning business (fkId, fkType). It checks
 * for existing URLs, batch-inserts, retimes, soft-deletes, and lists the rows of many owners in
 * one call.
 */
package com.syrizo.scrm.dal.material.mapper;

import com.syrizo.scrm.dal.material.dto.QueryMaterialParam;
import com.syrizo.scrm.dal.material.entity.MaterialManage;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MaterialManageMapper extends Mapper<MaterialManage> {
    /** 各素材所属业务下已有(未删除)的同一链接 */
    Set<String> queryExistsUrls(@Param("list") List<MaterialManage> list);

    int batchInsert(@Param("list") List<MaterialManage> list);

    /**
     * Binds one owner, identified by bizId, corpId, fkId and fkType, together with updateBy,
     * startTime and endTime. It has no material id parameter, so it addresses the owner's rows as
     * a group.
     */
    int updateByFk(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("updateBy") Long updateBy,
                   @Param("fkId") Long fkId, @Param("fkType") Integer fkType,
                   @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 软删除业务下的素材; fileUrls 为空时删除该业务的全部素材 */
    int batchDelete(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("updateBy") Long updateBy,
                    @Param("fkId") Long fkId, @Param("fkType") Integer fkType, @Param("fileUrls") Collection<String> fileUrls);

    /**
     * Takes one QueryMaterialParam per owner, so rows of several owners under one bizId and corpId
     * come back in a single list. Each row carries fkId and fkType to tell the owners apart.
     */
    List<MaterialManage> queryListByFks(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                        @Param("params") List<QueryMaterialParam> params);
}
