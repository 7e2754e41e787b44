/*
 * Declares the client-facing calls of a friend fission plan. All but getStageReward take a
 * ClientParamsDto, and together they cover plan info, the billboard, invite info, contact and
 * boost lists, stage rewards, QR info and a success call.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.friendfission.dto.FissionStageReqDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionBoostRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionContactRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionInviteInfoRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionStageRewardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.InfoRespDto;
import com.syrizo.scrm.friendfission.dto.resp.QrcodeUrlResp;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;

import java.util.List;

public interface FriendFissionClientService {

    InfoRespDto info(ClientParamsDto dto);

    /**
     * Returns the billboard as a plain String rather than a response DTO.
     */
    String getBillBoard(ClientParamsDto tokenDto);

    FissionInviteInfoRespDto getInviteInfo(ClientParamsDto clientParamsDto);

    List<FissionContactRespDto> getFissionContactList(ClientParamsDto clientParamsDto);

    List<FissionBoostRespDto> getFissionBoostList(ClientParamsDto clientParamsDto);

    /**
     * The only method here taking a FissionStageReqDto instead of a ClientParamsDto.
     */
    FissionStageRewardRespDto getStageReward(FissionStageReqDto clientParamsDto);

    /**
     * The join's QR code and bizId, or null for an unknown join number.
     */
    QrcodeUrlResp qrInfo(ClientParamsDto token);

    /**
     * Returns nothing, so a caller sees only success or an exception.
     */
    void success(ClientParamsDto clientParamsDto);
}
