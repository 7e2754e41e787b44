/* Stand-in for the customer centre's order dtos (outside code): one order as the order list and detail show it; amounts in ten-thousandths of a yuan. The caller fills the names and the edit flags. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class OrderListResp {
    /** The order's number in the customer centre. */
    private String id;
    private Long bizId;
    private String orderNo;
    private Date orderTime;
    private String source;
    private String sourceDesc;
    private Integer status;
    private List<String> skuNames;
    private List<OrderSkuResp> skuList;
    private Long orderAmount;
    private Long discountAmount;
    private Long shouldPayAmount;
    private Integer paidChannelType;
    private String paidTypeDesc;
    private String payNo;
    private String paymentVoucherUrl;
    private String customerNum;
    private String customerName;
    private String customerMobile;
    private Long userId;
    private Long consultantId;
    private Long promoterId;
    private String consultantName;
    private Long achieveDepartId;
    private String achieveDepartDesc;
    private List<ExtendFieldResp> extendFiled;
    private Date entryTime;
    private String remark;
    /** 1 when entered by hand. */
    private Integer isEntry;
    private Long createBy;
    private Long refundAmount;
    private String deliveryAddress;
    private List<OrderPayRecordResp> payRecordList;
    private List<RefundOrderListResp> refundOrderList;
    private List<LogisticsResp> logisticsList;
    private boolean enableEdit;
    private boolean enableDel;
    private boolean useInnerPay;
}
