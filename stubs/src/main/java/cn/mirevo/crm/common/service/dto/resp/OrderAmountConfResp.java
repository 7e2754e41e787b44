/* Stand-in for the CRM's configuration dtos (outside code): a business's deal-announcement amount setting (on/off and the lowest amount, in yuan). */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class OrderAmountConfResp {
    /** 1 on, 0 off. */
    private Integer isOpen;
    private Long orderFlushAmount;
}
