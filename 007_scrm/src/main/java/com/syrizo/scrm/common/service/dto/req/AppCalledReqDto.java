/*
 * Empty serializable carrier whose only member is its serialization version id.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 微信号通话记录查询（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class AppCalledReqDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
