/* Stand-in for the pay service's dtos (outside code): a new pay configuration (channel, merchant, keys and certificates). */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.enums.PayChannelType;
import com.google.common.base.Preconditions;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class PayConfigAddReq extends PayConfigBaseReq {
    private String businessName;
    private Long operatorId;
    /** PayChannelType value */
    private Integer payChannelType;
    private String mchId;
    private String appId;
    /** WeChat Pay key */
    private String secret;
    private String alipayAppPrivateKey;
    private List<PayCertReq> payCerts;

    /** A known channel, a merchant id and the certificates are required. */
    public void validate() {
        Preconditions.checkArgument(PayChannelType.get(payChannelType) != null, "支付渠道不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(mchId), "商户号不能为空");
        Preconditions.checkArgument(payCerts != null && !payCerts.isEmpty(), "证书不能为空");
    }
}
