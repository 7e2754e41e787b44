/* Stand-in for the pay service's dtos (outside code): the channel entries of a pay group. */
package cn.mirevo.pay.business.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class PayConfigGroupItemResp {
    private List<PayConfigGroupItem> list;
}
