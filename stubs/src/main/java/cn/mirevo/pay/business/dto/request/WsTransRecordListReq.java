/* Stand-in for the pay service's dtos (outside code): the online-bank transactions of a corp; a null page returns them all. */
package cn.mirevo.pay.business.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class WsTransRecordListReq {
    private String corpId;
    private PageDto pageDto;
}
