/* Stand-in for the trade system's order dtos (outside code): a page of a business's orders to export; the members and departments whose orders to show when given, and 1 in isSelectAll for every matching order. */
package cn.mirevo.trade.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Set;
import lombok.Data;

@Data
public class OrderListExportReqDto {
    private Long bizId;
    private Long currentUserId;
    private Set<Long> manageUserIds;
    private Set<Long> manageNodeIds;
    private Integer isSelectAll;
    private PageDto pageDto;
}
