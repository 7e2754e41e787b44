/* Stand-in for the customer centre's dtos (outside code): one line of the tuition report, a payment or a refund of an order. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class TuitionReportDto {
    private Long bizId;
    private String orderNo;
    /** see TuitionReportTypeEnum's desc */
    private String businessDataType;
    /** paid (or refunded) amount, in ten-thousandths of a yuan */
    private Long amount;
    private Date businessTime;
    private String payNo;
    private Integer channelType;
    private String refundSerialNo;
    private String payGroupKey;
    private String merchantCode;
    private String merchantName;
    private Long schoolId;
    private String schoolName;
    private Long achieveDepartId;
    private String achieveDepartDesc;
    private String skuNo;
    private String skuName;
    private String dataSource;
    private String examTypeName;
    private String specificExamName;
    private String courseFormat;
    private String livePlatform;
}
