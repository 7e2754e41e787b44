package com.syrizo.scrm.common.service.dto.resp.voicematerial;

import lombok.Data;

import java.io.Serializable;

/**
 * 语音外呼素材列表（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class VoiceMaterialListResp implements Serializable {

    private static final long serialVersionUID = 1L;
}
