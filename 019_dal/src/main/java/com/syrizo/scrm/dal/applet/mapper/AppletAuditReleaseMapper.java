/*
 * Queries applet_audit_release by applet id, adding latest-record lookups to the tk.mybatis
 * generic CRUD.
 */
package com.syrizo.scrm.dal.applet.mapper;

import java.util.List;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.applet.entity.AppletAuditRelease;
import tk.mybatis.mapper.common.Mapper;

public interface AppletAuditReleaseMapper extends Mapper<AppletAuditRelease> {

    /**
     * Returns a single row for one applet.
     */
    AppletAuditRelease selectLastByAppId(@Param("appId") String appId);

    /** 每个小程序最近一次提审记录 */
    List<AppletAuditRelease> selectRecentRecordByAppIds(@Param("appIds") List<String> appIds);
}
