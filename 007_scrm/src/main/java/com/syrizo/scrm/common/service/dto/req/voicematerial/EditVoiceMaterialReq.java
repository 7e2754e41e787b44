package com.syrizo.scrm.common.service.dto.req.voicematerial;

import lombok.Data;

import java.io.Serializable;

@Data
public class EditVoiceMaterialReq implements Serializable {
}
