/*
 * Edit request adding the material id to the add-request fields; its equals and hashCode include
 * the parent's fields.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.dto.req.setting.ViewSettingReq;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class AppletMaterialModReq extends AppletMaterialAddReq {
    /**
     * 资料num
     */
    private String id;

    @Override
    public void validateParams(final ViewSettingReq viewSettingReq) {
        // The id check runs before the inherited checks, so a missing id is reported first, and
        // the view settings go to the parent unchanged.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "资料id不能为空");
        super.validateParams(viewSettingReq);
    }
}
