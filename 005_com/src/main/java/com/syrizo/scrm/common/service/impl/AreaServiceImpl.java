/*
 * Builds a region's full display name by looking up the code through AreaMapper, then following
 * parent codes upward and prepending each ancestor's name. The batch form repeats this for each
 * code and drops any code that resolves to nothing.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.service.AreaService;
import com.syrizo.scrm.dal.region.entity.Area;
import com.syrizo.scrm.dal.region.mapper.AreaMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AreaServiceImpl implements AreaService {

    @Autowired
    private AreaMapper areaMapper;

    @Override
    public String getFullName(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        Area area = areaMapper.selectByPrimaryKey(code);
        if (area == null) {
            return null;
        }
        // Each ancestor is inserted in front, so for a district under a city under a province the
        // result reads province, city, district, joined with no separator.
        StringBuilder fullName = new StringBuilder(area.getName());
        // 逐级向上拼接上级名称
        while (StringUtils.isNotBlank(area.getParentCode())) {
            area = areaMapper.selectByPrimaryKey(area.getParentCode());
            if (area == null) {
                // A parent code with no matching row ends the walk and keeps whatever has been
                // built so far.
                break;
            }
            fullName.insert(0, area.getName());
        }
        return fullName.toString();
    }

    @Override
    public Map<String, String> getFullNames(Collection<String> codes) {
        Map<String, String> result = new HashMap<>();
        for (String code : codes) {
            String fullName = getFullName(code);
            // Blank or unknown codes are left out of the map rather than mapped to null.
            if (fullName != null) {
                result.put(code, fullName);
            }
        }
        return result;
    }
}
