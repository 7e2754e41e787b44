/*
 * Response data for a call account, with its supplier and way enums, business names and raw
 * configuration JSON.
 */
package com.syrizo.scrm.call.dto.resp;

import com.syrizo.scrm.common.enums.EnumDto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-args constructor is package-private, so code elsewhere builds instances through the
 * builder or the no-arg constructor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CallAccountRespDto {

    private String num;

    private EnumDto supplierType;  // 呼叫服务商

    private EnumDto wayType;

    private String account;

    private List<String> bizNameList;

    private String configJson;

}
