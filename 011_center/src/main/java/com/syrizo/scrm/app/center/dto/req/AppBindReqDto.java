/*
 * Groups several AppBindBaseDto bind settings under one corp ID, with validate checking that both
 * are present.
 */
package com.syrizo.scrm.app.center.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class AppBindReqDto {
    private String corpId;

    private List<AppBindBaseDto> appList;

    /**
     * Throws IllegalArgumentException if corpId is blank or appList is null or empty; list entries
     * are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业ID不能为空");
        Preconditions.checkArgument(appList != null && appList.size() > 0, "更新参数不能为空");
    }

}
