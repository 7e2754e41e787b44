/* Stand-in for the pay service's dtos (outside code): the pay groups found. */
package cn.mirevo.pay.business.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class PayConfigGroupDtoResp {
    private List<PayConfigGroupDto> list;
}
