/* Stand-in for the customer centre's request dtos (outside code): a customer's basic details. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class CustomerDetailReq {
    private Long bizId;
    private String customerNum;
    private String name;
    private String avatar;
    private String corpName;
    private String corpFullName;
    private Integer type;
    private Integer gender;
    private String source;
    private String channelId;
    private String mobile;
    private Long userId;
    private Long tradeAmount;
    private String description;
    /** 0: values the customer already has are kept, only empty ones are filled; otherwise the details are replaced. */
    private Integer coverValue;
    /** queryCustomerDetailInfo: the union ids whose customers are asked for */
    private List<String> unionIds;
}
