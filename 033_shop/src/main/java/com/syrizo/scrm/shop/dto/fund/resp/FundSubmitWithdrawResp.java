/*
 * Lombok data response carrying only a qrCodeBuf string.
 */
package com.syrizo.scrm.shop.dto.fund.resp;

import lombok.Data;

@Data
public class FundSubmitWithdrawResp {

    private String qrCodeBuf;
}
