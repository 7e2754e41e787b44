/*
 * Carries the material id for a count request; validate rejects only null, so an empty or blank id
 * passes.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AppletCountReq {
    private String materialId;

    public void validate() {
        Preconditions.checkArgument(materialId != null,"资料Id不能为空");
    }
}
