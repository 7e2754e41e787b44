package com.syrizo.scrm.common.service.dto.req.voicematerial;

import lombok.Data;

import java.io.Serializable;

/**
 * 新增语音外呼素材（ScrmCallService 远程接口的参数, 本工程不读写其字段）
 */
@Data
public class AddVoiceMaterialReq implements Serializable {

    private static final long serialVersionUID = 1L;
}
