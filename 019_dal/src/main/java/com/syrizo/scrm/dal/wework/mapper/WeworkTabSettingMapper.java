/*
 * Keeps a company's tab settings as WeworkTabSetting rows. It reads the whole list or one tab by
 * name, inserts and updates from WeworkTabSettingDto collections, and removes tabs by their nums.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.dto.WeworkTabSettingDto;
import com.syrizo.scrm.dal.wework.entity.WeworkTabSetting;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkTabSettingMapper extends Mapper<WeworkTabSetting> {
    /** 企业未删除的tab，按 tabSeq 排序 */
    List<WeworkTabSetting> querySettingList(@Param("corpId") String corpId);

    WeworkTabSetting querySetting(@Param("corpId") String corpId, @Param("tabName") String tabName);

    int insertTabSettings(@Param("list") Collection<WeworkTabSettingDto> list);

    /** 按 num 修改名称、顺序、状态、链接 */
    int updateTabSetting(@Param("list") Collection<WeworkTabSettingDto> list);

    /**
     * Takes nums before corpId, the reverse of the other methods here.
     */
    int delTabSetting(@Param("nums") Collection<String> nums, @Param("corpId") String corpId);
}
