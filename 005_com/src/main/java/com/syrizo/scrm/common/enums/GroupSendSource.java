/*
 * Who started a group send task: 0 is the admin web, 1 the meeting service, 2 the SOP service.
 */
package com.syrizo.scrm.common.enums;

/**
 * 群发任务的发起来源：管理后台，或由会议、SOP 的服务代为发起
 */
public enum GroupSendSource {
    WEB(0, "管理后台"),
    MEETING_SERVICE(1, "会议服务"),
    SOP_SERVICE(2, "SOP服务"),
    ;

    private final int type;
    private final String desc;

    GroupSendSource(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
