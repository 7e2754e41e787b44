/*
 * Carries the context in which the applet was opened, such as business type, scan data and live
 * meeting details, along with the jsCode. validateParam requires appId and jsCode, and adds
 * further rules only when a business type is given.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.enums.AppletUseBusinessType;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OpenAppletReportReq {

    private String appId;

    private Integer appletBusinessType;

    private Integer isScan;

    private Date scanTime;

    private String materialId;

    private String spreadChannelId;

    private String spreadChannelStaffId;

    private String meetingNum;

    private String channelNum;

    private String weworkUserNum;

    private Integer isPlayback;

    private String jsCode;



    public void validateParam() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(jsCode), "jsCode不能为空");
        // A null type skips the lookup, but a value that AppletUseBusinessType.get maps to null is
        // rejected.
        if (appletBusinessType != null) {
            Preconditions.checkArgument(AppletUseBusinessType.get(appletBusinessType) != null, "appletBusinessType不存在");
        }
        // Calling equals on the constant's type means a null appletBusinessType is never unboxed
        // and just skips this branch; live delivery also requires meetingNum and isPlayback.
        if (AppletUseBusinessType.LIVE_DELIVERY.getType().equals(appletBusinessType)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(meetingNum), "meetingNum不能为空");
            Preconditions.checkArgument(isPlayback != null, "isPlayback不能为空");
        }

    }

}
