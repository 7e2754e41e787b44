/* Stand-in for the customer centre's follow-record dtos (outside code): an attachment of a follow-up note. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class CsAttachInfoDto {
    private String name;
    private String url;
}
