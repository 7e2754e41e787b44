/*
 * Declares CRUD for voice materials: list with a list request, add, edit, and delete by id, each
 * with its own request DTO.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.common.service.dto.req.voicematerial.AddVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialIdReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.EditVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialListReq;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialListResp;

import java.util.List;

public interface CallVoiceMaterialService {

    List<VoiceMaterialListResp> list(VoiceMaterialListReq reqDto);

    void add(AddVoiceMaterialReq reqDto);

    void edit(EditVoiceMaterialReq reqDto);

    void del(VoiceMaterialIdReq reqDto);

}
