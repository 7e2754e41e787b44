/*
 * Queries wework_file rows by status, type, message id or md5, and writes processed results back
 * one row at a time.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.entity.WeworkFile;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkFileMapper extends Mapper<WeworkFile> {

    /**
     * Unlike selectByStatus, this query excludes no file types.
     */
    List<WeworkFile> selectAllByStatus(@Param("status") Integer status);

    /** 该状态下除语音（voice、meeting_voice_call，要先转 mp3）外的文件 */
    List<WeworkFile> selectByStatus(@Param("status") Integer status);

    List<WeworkFile> selectByTypeAndStatus(@Param("status") Integer status, @Param("types") Collection<String> types);

    WeworkFile queryByMsgId(@Param("msgId") String msgId);

    /** 商户中已转存的同 md5 文件的地址 */
    String selectExistsFileUrlByBizIdAndMd5(@Param("bizId") Long bizId, @Param("md5") String md5);

    /** 按 id 逐条更新各文件中非空的字段（地址、状态等） */
    default int batchUpdateFile(List<WeworkFile> list) {
        // Follows the same pattern as the conversation batchUpdate: one
        // updateByPrimaryKeySelective per file, null fields left unchanged, affected rows summed,
        // and 0 for an empty list.
        int count = 0;
        for (WeworkFile file : list) {
            count += updateByPrimaryKeySelective(file);
        }
        return count;
    }
}
