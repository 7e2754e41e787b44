/*
 * Reports the result of an import of phone numbers: the numbers kept as valid, how many entries
 * were read, and how many of those were valid.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

@Data
public class MeetingImportFileResp {

    /**
     * 有效的手机号
     */
    private List<String> mobileList;

    /**
     * 总个数
     */
    private Integer totalCount;

    /**
     * 有效总个数
     */
    private Integer efficientCount;
}
