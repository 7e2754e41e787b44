/* Stand-in for the pay service's dtos (outside code): a pay app and the business (company) it pays for. */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class PayAppResp {
    private String appId;
    private String businessName;
}
