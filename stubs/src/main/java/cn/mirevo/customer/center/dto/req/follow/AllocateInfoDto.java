/* Stand-in for the customer centre's follow-record dtos (outside code): a customer handed from one member to another. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class AllocateInfoDto {
    private Integer allocateType;
    private String contactId;
    private String handoverUserId;
    private String takeoverUserId;
}
