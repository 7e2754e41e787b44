/*
 * Data access for call_voice_material. It provides the paged material list with a Long total from
 * queryListCount, and nameCountByEdit for name checks on edit: a result above zero means another
 * undeleted material of the merchant already uses the name.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.dto.VoiceMaterialQueryParams;
import com.syrizo.scrm.dal.call.entity.CallVoiceMaterial;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallVoiceMaterialMapper extends Mapper<CallVoiceMaterial> {

    /** 商户下未删除的素材，新的在前，按 pageDto 分页 */
    List<CallVoiceMaterial> queryList(VoiceMaterialQueryParams params);

    Long queryListCount(VoiceMaterialQueryParams params);

    /** 商户下除 id 外同名的未删除素材数 */
    Long nameCountByEdit(@Param("id") Long id, @Param("name") String name, @Param("bizId") Long bizId);
}
