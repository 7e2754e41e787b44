/*
 * Holds one incoming order record for deserialization by Jackson. Fields marked with @JsonProperty
 * bind to snake_case JSON keys, so an input key such as "paid_price" fills paidPrice. Unannotated
 * fields such as userId, nickname, payGroupKey and the service-cycle values bind under their own
 * camelCase names. Lombok @Data supplies the getters and setters Jackson uses. Every field is a
 * wrapper type, so a key absent from the JSON is left null rather than zero or false.
 */
package com.syrizo.scrm.system.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 订单推送内部webhook
 *
 */
@Data
public class AddNetSchoolOrderReq implements Serializable {
    /**
     * The fixed value keeps Java serialization treating this class as compatible across field
     * changes; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID  = 1L;
    /**
     * 手机号码
     */
    private String mobile;

    /**
     * 订单号
     */
    @JsonProperty(value = "scrm_order_number")
    private String orderNo;

    /**
     * 支付状态
     */
    @JsonProperty(value = "pay_status")
    private Integer payStatus;

    /**
     * 商品id
     */
    @JsonProperty(value = "shop_id")
    private Long shopId;

    /**
     * 商品类型
     */
    @JsonProperty(value = "shop_type")
    private Integer shopType;

    /**
     * 支付方式
     */
    @JsonProperty(value = "pay_type")
    private Integer payType;

    /**
     * 已付金额，单位分
     */
    @JsonProperty(value = "paid_price")
    private Long paidPrice;

    /**
     * 下单时间
     */
    @JsonProperty(value = "created_at")
    private Long createdAt;

    /**
     * 支付时间
     */
    @JsonProperty(value = "paid_at")
    private Long paidAt;

    /**
     * openid
     */
    @JsonProperty(value = "open_id")
    private String openId;

    /**
     * unionid
     */
    @JsonProperty(value = "union_id")
    private String unionId;

    /**
     * 省
     */
    @JsonProperty(value = "province_code")
    private Integer provinceCode;

    /**
     * 市
     */
    @JsonProperty(value = "city_code")
    private Integer cityCode;

    /**
     * 区
     */
    @JsonProperty(value = "district_code")
    private Integer districtCode;

    /**
     * 省市区合并
     */
    @JsonProperty(value="address")
    private String address;

    /**
     * 物流手机号
     */
    @JsonProperty(value = "logistic_mobile")
    private String logisticMobile;

    /**
     * 物流收件人
     */
    @JsonProperty(value = "logistic_consignee")
    private String logisticConsignee;

    /**
     * 学员中心的 user_id参数
     */
    private String userId;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 机构id
     */
    @JsonProperty(value = "school_id")
    private String schoolId;

    /**
     * SCRM网课中台id
     */
    @JsonProperty(value = "scrm_id")
    private String scrmId;

    /**
     * 业务员id
     */
    @JsonProperty(value = "scrm_admin_id")
    private Integer scrmAdminId;

    /**
     * 班级
     */
    private String payGroupKey;

    /**
     * 学习时长
     */
    private Integer serviceCycle;

    /**
     * 赠送学习时长
     */
    private Integer serviceCycleFree;

    /**
     * 到期日
     */
    private Long serviceCycleTime;

    /**
     * 赠送到期日
     */
    private Long serviceCycleFreeTime;

    /**
     * 分配报考地区id [type=2] 不填未分配
     */
    private Long examType;

    /**
     * 分配应试班id （type=2）不填未分配 (注意:考试类型 与 分配应试班 二选一)
     */
    private Long specificExam;

    /**
     * Lombok names the getter getIsScrmGoods because the type is the Boolean wrapper, so Jackson
     * reads this from the key "isScrmGoods"; a null value means the key was not sent.
     */
    private Boolean isScrmGoods;

    private String goodsName;
}
