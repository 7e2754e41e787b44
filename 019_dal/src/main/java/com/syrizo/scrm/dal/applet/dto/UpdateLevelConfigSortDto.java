/*
 * Holds one num-to-sort pair in the list given to AppletLevelConfigMapper.batchUpdateCategorySort.
 */
package com.syrizo.scrm.dal.applet.dto;

import lombok.Data;

@Data
public class UpdateLevelConfigSortDto {
    private String num;
    private Integer sort;
}
