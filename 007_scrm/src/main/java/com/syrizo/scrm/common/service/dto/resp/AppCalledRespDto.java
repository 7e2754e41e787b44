/*
 * Empty serializable call-record result whose only member is its serialization version id.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 微信号通话记录（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class AppCalledRespDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
