/*
 * Per-channel statistics row: the channel name plus scan, browsing, add-contact and group-join
 * counts, each labelled by a FieldDesc description.
 */
package com.syrizo.scrm.applet.dto.resp;

import com.syrizo.common.annotation.FieldDesc;

import lombok.Data;

@Data
public class AppletChannelListResp {
    @FieldDesc(desc="渠道名称")
    private String channelName;
    @FieldDesc(desc="扫码人数")
    private Integer scanCount;
    @FieldDesc(desc="浏览人数")
    private Integer browsePeopleCount;
    @FieldDesc(desc="加v人数")
    private Integer addWeworkCount;
    @FieldDesc(desc="入群人数")
    private Integer intoGroupCount;
}
