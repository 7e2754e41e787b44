/*
 * Holds one goods entry of a list response as a plain data object with no logic of its own,
 * grouping identifiers, display text and images, price and stock, counters, audit and edit states,
 * school and sign-up links, dispatch and validity dates, class-pack children and course
 * attributes.
 */
package com.syrizo.scrm.goods.resp;

import com.syrizo.scrm.common.service.dto.ClassPackItemDto;
import com.syrizo.scrm.shop.dto.spu.dto.DescInfoDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so callers
 * fill and read entries only through those accessors.
 */
@Data
public class SpuListItem {
    // 业务ID
    private Long bizId;
    /**
     * Both product identifiers are plain strings, unlike the numeric bizId, so nothing here checks
     * their format.
     */
    private String productId;
    private String outProductId;
    // 标题
    private String title;
    // 副标题
    private String subTitle;
    // 图像
    private List<String> headImg;
    // 商品描述
    private DescInfoDto descInfo;
    // 售价
    private Long price;
    // 库存
    private Integer stockNum;
    // 销量
    private Long saleCount;
    /**
     * Like saleCount, these counters are boxed Long, so a count never set stays null rather than
     * zero and readers must handle null.
     */
    private Long orderCount;
    private Long openIdCount;

    // 更新时间
    private Date updateTime;
    //审核状态
    private Integer auditStatus;
    // 编辑状态
    private Integer editStatus;
    // 商品来源
    private Integer source;
    // 是否需要地址
    private Integer needAddress;
    // 网校id
    private Long netSchoolId;
    // 网校名称
    private String netSchoolName;

    // 小节数
    private Integer sectionNum;
    //报名资料id
    private Long signTypeId;
    //报名资料名称
    private String signTypeName;
    //发货方式
    private Integer dispatchType;
    //兑换开始时间
    private Date dispatchStartTime;
    //兑换结束时间
    private Date dispatchEndTime;
    //自定义商品链接的HTML代码
    private String htmlDetails;
    //商品类型
    private Integer goodsType;
    //商品类型描述
    private String goodsTypeDesc;
    //班课子商品信息
    private List<ClassPackItemDto> classPackItem;

    //有效类型
    private Integer validType;
    //有效截止时间
    private Date validTime;
    //真实服务期
    private Integer realServicePeriod;
    //免费服务期
    private Integer freeServicePeriod;
    //考试类型
    private String examType;
    //特定考试
    private String specificExam;
    //课程形式
    private List<String> courseFormat;
    //直播平台
    private List<String> livePlatform;
}
