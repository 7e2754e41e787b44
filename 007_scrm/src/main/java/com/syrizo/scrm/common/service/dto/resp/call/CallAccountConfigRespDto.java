/*
 * Empty serializable outbound-call account settings type; its only member is the serialization
 * version id.
 */
package com.syrizo.scrm.common.service.dto.resp.call;

import lombok.Data;

import java.io.Serializable;

/**
 * 外呼账号配置（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class CallAccountConfigRespDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
