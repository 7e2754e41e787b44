/*
 * Fast-registration request with a name, a code and its type, and two legal-person fields.
 * validate() requires all five fields.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class FastRegisterReq {
    private String code;
    private Integer codeType;
    private String legalPersonaName;
    private String legalPersonaWechat;
    private String name;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(code), "code不能为空");
        // codeType is only null-checked, so any integer passes, while the string fields must be
        // non-blank. The checks stop at the first failure, in the order written.
        Preconditions.checkArgument(codeType != null, "codeType不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(legalPersonaWechat), "legalPersonaWechat不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(legalPersonaName), "legalPersonaName不能为空");
    }
}
