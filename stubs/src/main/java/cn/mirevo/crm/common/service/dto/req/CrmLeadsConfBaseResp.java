/* Stand-in for the CRM's lead-field dtos (outside code): one column of a product line's lead fields, as its export header lists it. */
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmLeadsConfBaseResp {
    /** The column title. */
    private String name;
    /** The lead field it fills: a fixed one (name, mobile, market_user_id ...) or a business field p1 ... p20. */
    private String fieldName;
    /** 0 a fixed field, 1 a business field. */
    private Integer configType;
}
