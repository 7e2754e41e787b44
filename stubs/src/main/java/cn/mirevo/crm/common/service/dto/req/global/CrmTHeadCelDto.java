/* Stand-in for the CRM's customer-list dtos (outside code): one column of a customer list: its title and the result field it shows. */
package cn.mirevo.crm.common.service.dto.req.global;

import lombok.Data;

@Data
public class CrmTHeadCelDto {
    private String name;
    private String fieldName;
}
