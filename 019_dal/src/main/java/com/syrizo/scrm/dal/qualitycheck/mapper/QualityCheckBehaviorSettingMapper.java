/*
 * A MyBatis mapper for behavior settings, with queries by corpId, by bizId, by sender type or
 * across all enterprises. It also has a default method that turns the settings of one sender type
 * into a map from behavior type to description.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckBehaviorSettingMapper extends Mapper<QualityCheckBehaviorSetting> {

    List<QualityCheckBehaviorSetting> queryAll();

    /**
     * Scoped by merchant, whereas queryBehaviorlist is scoped by enterprise.
     */
    List<QualityCheckBehaviorSetting> queryBehaviorListByBizId(@Param("bizId") Long bizId);

    List<QualityCheckBehaviorSetting> queryBehaviorlist(@Param("corpId") String corpId);

    /** 商户某行为设置的编号 */
    String queryBehaviorNum(@Param("corpId") String corpId, @Param("checkValue") Integer checkValue);

    List<QualityCheckBehaviorSetting> queryBySenderType(@Param("corpId") String corpId, @Param("senderType") Integer senderType);

    /** 行为类型到其说明 */
    default Map<Integer, String> queryAllBehaviorList(String corpId, Integer senderType) {
        // The merge function keeps the first description when two rows share a checkValue. For
        // example, rows (1,"A"), (1,"B") and (2,"C") give {1="A", 2="C"}. Which row counts as
        // first follows the order of the query's results.
        return queryBySenderType(corpId, senderType).stream().collect(Collectors.toMap(
                QualityCheckBehaviorSetting::getCheckValue, QualityCheckBehaviorSetting::getCheckDesc, (a, b) -> a));
    }
}
