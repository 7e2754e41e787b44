/* Stand-in for the customer centre's follow-record dtos (outside code): tags before and after a change. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.List;
import lombok.Data;

@Data
public class TagInfoDto {
    private List<CsTag> oldTag;
    private List<CsTag> newTag;
}
