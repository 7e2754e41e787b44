/*
 * Declares the contact-tag service contract and inherits BDataOptionService. It covers listing,
 * adding, editing and deleting tag groups through TagGroupParams and id lists. It attaches tags
 * either in bulk through AttachTagParams, which returns a String, or singly, and reads a bulk
 * attach result by a BaseDto. It also maps members to their tags for an encrypted corp id, and
 * lists tags filtered by prefix, member and type.
 */
package com.syrizo.scrm.wework.contacttag.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.service.BDataOptionService;
import com.syrizo.scrm.dal.weworkTag.TagGroupDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagParams;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagResultDto;
import com.syrizo.scrm.wework.contacttag.dto.SingleAttachTagParams;

import java.util.List;
import java.util.Map;

public interface ContactTagService extends BDataOptionService {
    List<TagGroupDto> list();

    void add(TagGroupParams params);

    void edit(TagGroupParams params);

    void del(List<String> ids);

    String attachTag(AttachTagParams attachTagParams);

    void singleAttachTag(SingleAttachTagParams singleAttachTagParams);

    AttachTagResultDto queryAttachTagResult(BaseDto baseDto);

    /**
     * 根据参数查询需要给指定的员工打标签
     * @param corpIdEncrypt 加密的企业号
     * @param weworkUserNums 员工编号列表，为空不过滤员工编号
     * @param tagNames 标签名称列表，为空不过滤标签名
     * @return K: 员工私有化ID  V: 员工所拥有的标签
     */
    Map<String,List<WeworkTagDto>> getWeworkTagMap(String corpIdEncrypt, List<String> weworkUserNums, List<String> tagNames);

    /**
     * 获取员工对应的标签组以及标签组下标签，根据tagPrefix过滤代表当前用户拥有的标签
     * @param type 0: 所有类型 1: 客服标签
     */
    List<WeworkTagDto> getWeworkTags(String corpId, String tagPrefix, String userId,Integer type);
}
