/* Stand-in for the CRM's product-line dtos (outside code): a business's product line (sales line). */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class CrmProductLineResp {
    private Long id;
    private String num;
    private String name;
    private Long bizId;
}
