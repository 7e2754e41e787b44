/*
 * Reads applet code-version rows, chiefly the latest upload for each appId in a list, on top of
 * tk.mybatis generic CRUD.
 */
package com.syrizo.scrm.dal.applet.mapper;

import java.util.List;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.applet.entity.AppletVersion;
import tk.mybatis.mapper.common.Mapper;

public interface AppletVersionMapper extends Mapper<AppletVersion> {

    /** 每个小程序最近一次上传的代码版本 */
    List<AppletVersion> selectRecentRecordByAppIds(@Param("appIds") List<String> appIds);
}
