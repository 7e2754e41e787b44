package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 返回合同信息
 */
@Data
public class ContractRespDto implements Serializable {
    private String transactionNo;
    /**
     * 模板id
     */
    private String templateId;
    /**
     * 合同id
     */
    private String contractId;
    /**
     * 初始合同id
     */
    private String originContractId;
    /**
     * 参考枚举ContractStatus。状态，0:待企业填写；
     1:待获取企业签章；
     2:待个人填写；
     3:已完成；
     4:已拒签；
     5:签署中；
     6:已过期；
     7:已撤销；
     */
    private Integer status;
    /**
     * 合同状态描述
     */
    private String statusDesc;
    /**
     * 合同标题
     */
    private String docTitle;
    /**
     * 下载地址
     */
    private String downloadUrl;
    /**
     * 预览地址
     */
    private String viewUrl;
    /**
     * 企业客户编号
     */
    private String corpCustomerId;
    /**
     * 个人编号
     */
    private String personalCustomerId;
    /**
     * SDK 调用获取个人签署地址
     */
    private String fddSignUrl;
    /**
     * SDK 调用获取个人签署地址的创建时间
     */
    private Date signUrlCreateTime;
    /**
     * 参考枚举ContractSignStatus。企业签章状态，1:已签署4:企业员工已拒绝7:已撤销;
     */
    private Integer corpSignStatus;
    /**
     * 参考枚举ContractSignStatus。个人签章状态，1:客户已签署; 4:客户已拒绝;7:已撤销
     */
    private Integer personalSignStatus;
    /**
     * 签署时间
     */
    private String signTime;
    /**
     * 参考枚举ContractType。类型，1:普通合同; 2:电子投保单
     */
    private Integer contractType;
    /**
     * 是否已归档
     */
    private Integer isArchived;
    /**
     * 备注
     */
    private String remark;
    /**
     * 业务唯一标识类型
     */
    private Integer businessDataType;
    /**
     * 业务数据唯一标识
     */
    private Long businessDataId;
    /**
     * 业务数据唯一编号
     */
    private String businessDataNo;

}
