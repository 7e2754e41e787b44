/* Stand-in for the customer centre's follow-record dtos (outside code): a tag. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class CsTag {
    private String tagId;
    private String tagName;
}
