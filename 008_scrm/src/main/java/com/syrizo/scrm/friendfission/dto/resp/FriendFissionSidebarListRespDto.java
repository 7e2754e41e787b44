/*
 * Sidebar list entry for a fission activity with the selected poster and its background.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

/**
 * 侧边栏裂变活动列表项
 */
@Data
public class FriendFissionSidebarListRespDto {
    /** 活动唯一编码 */
    private String id;
    private String name;
    /** 选中的海报配置id */
    private Long bgPicId;
    /** 海报背景图 */
    private String bgUrl;
}
