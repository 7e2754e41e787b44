/* Stand-in for the customer centre's order dtos (outside code): an order entered by hand; id is the number of the order it replaces. */
package cn.mirevo.customer.center.dto.req.order;

import cn.mirevo.customer.center.dto.req.ExtendFieldDto;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class OrderReq {
    private String id;
    private Long bizId;
    private String corpId;
    private String orderNo;
    private String source;
    private Integer status;
    private Integer entryMethod;
    private Date createTime;
    private Long createBy;
    private Long userId;
    private Long consultantId;
    private Long achieveDepartId;
    private String customerName;
    private String customerMobile;
    private Long orderAmount;
    private Long discountAmount;
    private Long shouldPayAmount;
    private String remark;
    private String paymentVoucherUrl;
    private String deliveryAddress;
    private Boolean isContainPhysical;
    private Long schoolId;
    private String payGroupKey;
    private Integer newLeads;
    private List<ExtendFieldDto> dynamicColValue;
    private List<OrderSkuListReq> orderSkuListReqs;
    private String productLineId;
    private String customerNum;
    private String skuNo;
    private String skuName;
    private Integer skuCount;
    private String skuImgUrl;
    private Integer payStatus;
    private Long paidAmount;
    private String refundNo;
    private Integer refundStatus;
    private Long refundAmount;
    private Integer isDeleted;
    /** the member who brought the customer in */
    private Long promoterId;
}
