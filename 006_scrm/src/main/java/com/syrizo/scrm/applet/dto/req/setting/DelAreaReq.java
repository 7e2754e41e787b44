/*
 * Lists the area ids to delete. A null or empty list fails validation, but blank ids inside it are
 * not checked.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.google.common.base.Preconditions;
import org.apache.commons.collections4.CollectionUtils;

import java.util.List;

import lombok.Data;

@Data
public class DelAreaReq {
    private List<String> areaIds;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(areaIds), "areaIds不能为空");
    }
}
