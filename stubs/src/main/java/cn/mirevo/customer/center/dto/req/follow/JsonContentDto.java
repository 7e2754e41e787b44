/* Stand-in for the customer centre's follow-record dtos (outside code): the structured part of a follow record. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class JsonContentDto {
    private BaseInfoDto baseInfo;
    private StageInfoDto stageInfo;
    private TagInfoDto tagInfo;
    private FollowInfoDto followInfo;
    private AllocateInfoDto allocateInfo;
    private RadarInfoDto radarInfo;
    private FormInfoDto formInfoDto;
}
