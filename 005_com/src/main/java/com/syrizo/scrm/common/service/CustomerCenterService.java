package com.syrizo.scrm.common.service;

import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventSharer;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;

import java.util.List;

/**
 * description: 客户中心提供的接口
 */
public interface CustomerCenterService {
    /**
     * 初始化跟进对象
     * @param followRecord 跟进对象
     * @return 跟进信息
     */
    JsonContentDto buildJsonContentDto(FollowRecord followRecord);

    /**
     * 推送微信客户到客户中心
     * @param contact 微信客户联系人
     */
    void pushContactCustomer(WeworkContact contact);

    /**
     * 推送手机号客户到客户中心
     * @param bizId 商户id
     * @param corpId 企业id
     * @param mobile 手机号
     */
    void pushMobile2Crm(Long bizId, String corpId, String mobile);

    /**
     * 推送添加手机号到客户中心
     * @param bizId 商户id
     * @param corpId 企业id
     * @param mobile 手机号
     * @param tags 标签
     * @param groupId 分组id
     * @param stage 客户阶段
     */
    void pushMobileCustomer(Long bizId, String corpId, String mobile, List<String> tags, Long groupId, Long stage);

    /**
     * 推送系统手机号到客户中心
     * @param bizId 商户id
     * @param corpId 企业id
     * @param mobile 手机号
     */
    void pushAddMobileEvent(Long bizId, String corpId, String mobile);

    /**
     * 关注者推送到客户中心
     * @param msg 关注者对象
     */
    void pushOfficialFansCustomer(OfficialAccountFans msg);

    /**
     * 渠道报表推送到客户中心
     * @param msg 渠道报表对象
     */
    void pushChannelReportCustomer(MarketingChannelReport msg);

    /**
     * 雷达日志推送到客户中心
     * @param msg 雷达日志
     */
    void pushRadarAccessLogCustomer(MarketingRadarAccessLog msg);

    /**
     * 推送员工客户关系到客户中心
     * @param msg 员工客户关系
     */
    void pushContactRelation(WeworkContactRelation msg);

    /**
     * 推送标签关系到客户中心
     * @param bizId 商户id
     * @param corpId    企业id
     * @param externalUserId 外部userId
     * @param addTagNameIds 新增标签名称id
     * @param removeTagNameIds 删除标签名称id
     */
    void pushTagRelation(Long bizId, String corpId, String externalUserId,
                         List<String> addTagNameIds, List<String> removeTagNameIds);

    /**
     * 推送客户阶段到客户中心
     * @param stage 客户阶段
     */
    void pushCustomerStage(WeworkContactStage stage);

    /**
     * 推送客户阶段到客户中心
     * @param stage 客户阶段设置请求
     */
    void pushCustomerStage(SetStageReq stage);

    /**
     * 更新外部联系人userId和手机号关系
     * @param bizId     商户id
     * @param corpId    企业id
     * @param externalUserId 外部userId
     * @param mobile 手机号
     * @param source 来源
     */
    void bindCustomer(Long bizId, String corpId, String externalUserId, String mobile, String source);

    /**
     * 保存跟进记录
     * @param followRecord 跟进记录
     * @param source 来源
     */
    void pushFollowRecord(FollowRecord followRecord, String uniqueId, String source);

    /**
     * 推送客户关联数据
     * @param contact 微信客户联系人
     */
    void pushContactDetail(WeworkContact contact);
    
    /**
     * 客户中心 提交表单接口
     * @param formAccessLog 参数对象
     */
    void pushFormAccessLog(DynamicFormAccessLog formAccessLog);
    
    /**
     * 客户中心 移动端 上报访问页面记录 
     * 相当于 保存浏览记录
     * @param bizId 数据标识
     * @param eventPage 访问页面参数
     */
    void saveVisitPage(Long bizId, String corpId, String visitId, EventPage eventPage, EventModule module, EventSharer sharer, EventVisitor visitor);
    
    /**
     * 客户中心 移动端 报手机号
     * @param mobile 手机号
     * @param userId 外部联系人userId
     * @param source 来源
     * @param weId 当前用户
     */
    void saveAddMobile(Long bizId, String corpId, String userId, String weId,
            String source, String mobile);
}
