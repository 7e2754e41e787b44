/* Stand-in for the pay service's dtos (outside code): one certificate file of a pay configuration, base64. */
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class PayCertReq {
    private String certName;
    private String certBase64;
}
