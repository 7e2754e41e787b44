/*
 * Reports the outcome of a phone import as counts, the phone-and-remark entries, and the URL of a
 * file listing the failed phones.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;

import java.util.List;

import lombok.Data;

@Data
public class ImportResultDto {

    //总条数
    private Integer totalCount;
    //失败条数
    private Integer invalidCount;
    //去重条数
    private Integer duplicateCount;
    //电话和备注对象集合
    private List<TelAndRemarkDto> telAndRemarkDtos;
    //错误电话文件地址
    private String fileUrl;
}
