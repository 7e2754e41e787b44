package com.syrizo.scrm.call.factory;

import com.syrizo.scrm.call.dto.CallExtenCountRespDto;
import com.syrizo.scrm.call.dto.CallMemberDto;

/**
 * 外呼坐席接口
 */
public interface CallMemberService {

    /**
     * 添加成员
     * @param reqDto
     */
    void add(CallMemberDto reqDto);


    /**
     * 修改成员
     * @param reqDto
     */
    void mod(CallMemberDto reqDto);

    /**
     * 成员授权
     * @param reqDto
     */
    void code(CallMemberDto reqDto);


    /**
     * 验证成员
     * @param reqDto
     */
    void validate(CallMemberDto reqDto);


    /**
     * 坐席数量查询
     * @param reqDto
     * @return
     */
    CallExtenCountRespDto extenCount(CallMemberDto reqDto);

}
