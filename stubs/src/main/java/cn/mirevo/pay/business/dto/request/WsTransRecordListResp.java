/* Stand-in for the pay service's dtos (outside code): one online-bank transaction; tradeInOutFlag "1" is money out. */
package cn.mirevo.pay.business.dto.request;

import java.util.Date;
import lombok.Data;

@Data
public class WsTransRecordListResp {
    private String appId;
    private String bizTransNum;
    private String transNum;
    private String acSrlNo;
    private String tradeAmt;
    private String balAmt;
    private String tradeInOutFlag;
    private String oppositeName;
    private String oppositeCardNo;
    private String oppositeOrgName;
    private Date commitTime;
    private Date tradeTime;
    private String tradeName;
    private String tradeRemark;
    private String fileUrl;
}
