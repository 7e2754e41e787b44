/*
 * Maintains the applet_level_config trees: batch insert, lookups by num, name or type, a
 * duplicate-name check, deletes of a node or its subtree, and batch sort updates. Generic CRUD
 * comes from tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.dto.UpdateLevelConfigSortDto;
import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletLevelConfigMapper extends Mapper<AppletLevelConfig> {
    /**
     * Inserts the whole list in one call and returns the affected row count.
     */
    int batchInsert(@Param("list") List<AppletLevelConfig> list);

    List<AppletLevelConfig> selectByNums(@Param("nums") Collection<String> nums);

    List<AppletLevelConfig> queryLevelConfigBy(@Param("bizId") Long bizId, @Param("type") Integer type);

    /** 商户地区配置的地区编码 */
    List<String> queryAreaValueBy(@Param("bizId") Long bizId);

    /**
     * Looks nodes up by several names at once, within one merchant and type.
     */
    List<AppletLevelConfig> selectByNames(@Param("bizId") Long bizId, @Param("names") Collection<String> names, @Param("type") Integer type);

    /** 同级（同上级）下其他同名节点的个数 */
    Long checkNameIsExist(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("name") String name, @Param("num") String num,
                          @Param("level") int level);

    /** 删除节点及其下级 */
    int delAllLevelByNum(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("num") String num, @Param("updateBy") Long updateBy);

    int delAllLevelByNums(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("nums") List<String> nums, @Param("updateBy") Long updateBy);

    int delByNums(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("nums") List<String> nums, @Param("updateBy") Long updateBy);

    /**
     * Applies each num-to-sort pair in the list within one merchant and type, and returns the
     * affected row count.
     */
    int batchUpdateCategorySort(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("list") List<UpdateLevelConfigSortDto> list);
}
