/*
 * Data access for materials uploaded to WeCom. It resolves non-expired file URLs to ids,
 * batch-inserts, looks up by id, finds expiring rows, and writes back a new mediaId and expireTime
 * by id.
 */
package com.syrizo.scrm.dal.material.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUploadMaterialMapper extends Mapper<WeworkUploadMaterial> {
    /** 未过期的素材: fileUrl -> id */
    @MapF2F
    Map<String, Long> queryUnExpireUrlAndIds(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                             @Param("fileUrls") Collection<String> fileUrls);

    /**
     * Binds the list under the name list and returns the affected row count reported by MyBatis.
     */
    int batchInsert(@Param("list") List<WeworkUploadMaterial> list);

    /**
     * Takes ids such as MaterialManage.materialId values, together with the bizId and corpId they
     * belong to.
     */
    List<WeworkUploadMaterial> queryListById(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                             @Param("ids") Collection<Long> ids);

    /** expireTime 不晚于 time 的素材 */
    List<WeworkUploadMaterial> queryExpireUrls(@Param("time") Date time);

    /** 按 id 更新 mediaId、expireTime */
    int batchUpdate(@Param("list") List<WeworkUploadMaterial> list);

    /** 该链接最近上传的素材 */
    WeworkUploadMaterial queryUploadMaterial(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                             @Param("fileUrl") String fileUrl);
}
