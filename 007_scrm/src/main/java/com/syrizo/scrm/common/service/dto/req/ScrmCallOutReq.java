/*
 * Empty serializable outbound-call request whose only member is its serialization version id.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 外呼请求（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class ScrmCallOutReq implements Serializable {

    private static final long serialVersionUID = 1L;
}
