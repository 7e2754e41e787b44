package com.syrizo.scrm.common.service.dto.resp.voicematerial;

import lombok.Data;

import java.io.Serializable;

@Data
public class VoiceMaterialListResp implements Serializable {
}
