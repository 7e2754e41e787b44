package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

//收入文件合同基础数据模板
@Data
public class RclContractBaseInfo {

    // 行号
    private BigDecimal rowNo;

    /**
     * 物料分类id
     */
    private String materialTypeId;

    /**
     * 物料分类编码
     */
    private String materialTypeCode;

    /**
     * 物料id
     */
    private String materialId;

    /**
     * 物料编码
     */
    private String materialCode;

    /**
     * 成本中心id
     */
    private String costCenterId;

    /**
     * 成本中心编码
     */
    private String costCenterCode;

    /**
     * 利润中心id
     */
    private String procenterId;

    /**
     * 利润中心编码
     */
    private String procenterCode;

    /**
     * 对方利润中心id
     */
    private String oppProcenterId;

    /**
     * 对方利润中心编码
     */
    private String oppProcenterCode;

    /**
     * 应收协议id
     */
    private String receiveAgreementId;

    /**
     * 应收协议编码
     */
    private String receiveAgreementCode;

    /**
     * 费用项目id
     */
    private String expenseItemId;

    /**
     * 费用项目编码
     */
    private String expenseItemCode;

    /**
     * 项目id
     */
    private String projectId;

    /**
     * 项目编码
     */
    private String projectCode;

    /**
     * WBS
     */
    private String wbs;

    /**
     * WBS编码
     */
    private String wbsCode;

    /**
     * 是否金融合规：是-有(true)真，否-无(false)假
     */
    private boolean financeCompFlag = false;

    /**
     * 陆上服务类收入确认规则id
     */
    private String incomeConfirmRule1;

    /**
     * 陆上服务类收入确认规则编码
     */
    private String incomeConfirmRule1Code;

    /**
     * 陆上产品类确认收入规则id
     */
    private String incomeConfirmRule2;

    /**
     * 陆上产品类确认收入规则编码
     */
    private String incomeConfirmRule2Code;

    /**
     * 海事产品类收入确认规则id
     */
    private String incomeConfirmRule3;

    /**
     * 海事产品类收入确认规则编码
     */
    private String incomeConfirmRule3Code;

    /**
     * 售后服务收入确认规则id	incomeConfirmRule4
     */
    private String incomeConfirmRule4;

    /**
     * 售后服务收入确认规则编码	incomeConfirmRule4Code
     */
    private String incomeConfirmRule4Code;

    /**
     * 陆上建安类确认收入规则id	incomeConfirmRule5
     */
    private String incomeConfirmRule5;
    /**
     * 陆上建安类确认收入规则编码	incomeConfirmRule5Code
     */
    private String incomeConfirmRule5Code;

    /**
     * 贸易业务类确认收入规则id	tradeConfirmRule1
     */
    private String tradeConfirmRule1;

    /**
     * 贸易业务类确认收入规则编码	tradeConfirmRule1Code
     */
    private String tradeConfirmRule1Code;

    /**
     * 履约期间开始	beginDate
     */
    private String beginDate;

    /**
     * 履约期间结束	endDate
     */
    private String endDate;

    /**
     * 数量	quantity
     */
    private BigDecimal quantity;

    /**
     * 计量单位id	unitId
     */
    private String unitId;

    /**
     * 计量单位编码	unitCode
     */
    private String unitCode;

    /**
     * 合同币种	currency
     */
    private String currency;

    /**
     * 合同币种code	currency_code
     */
    @JsonProperty("currency_code")
    private String currencyCode  = "CNY";

    /**
     * 无税单价	oriUnitpriceNotax
     */
    private BigDecimal oriUnitpriceNotax;

    /**
     * 含税单价	oriUnitprice
     */
    private BigDecimal oriUnitprice;

    /**
     * 无税金额	orimnyNotax
     */
    private BigDecimal orimnyNotax;

    /**
     * 含税金额	orimny
     */
    private BigDecimal orimny;

    /**
     * 税率	taxRateEntity
     */
    private String taxRateEntity;

    /**
     * 税率编码	taxRateEntityCode
     */
    private String taxRateEntityCode;

    /**
     * 税额	orimnyTax
     */
    private BigDecimal orimnyTax;

    /**
     * 汇率类型	exchangeRatetype
     */
    private String exchangeRatetype;

    /**
     * 汇兑类型编码	exchangeRatetypeCode
     */
    private String exchangeRatetypeCode;

    /**
     * 汇率日期：当前执行的系统日期，带时分秒	exchangeRateDate
     */
    private String exchangeRateDate;

    /**
     * 乘除方式	exchRateOps
     */
    private Integer exchRateOps = NumberUtils.INTEGER_ONE;

    /**
     * 汇率	exchangeRate
     */
    private BigDecimal exchangeRate = BigDecimal.ONE;


    /**
     * 本位币含税单价	localUnitprice
     */
    private BigDecimal localUnitprice;

    /**
     * 本位币无税单价	localUnitpriceNotax
     */
    private BigDecimal localUnitpriceNotax;

    /**
     * 本位币无税金额	localmnyNotax
     */
    private BigDecimal localmnyNotax;

    /**
     * 本位币税额	localmnyTax
     */
    private BigDecimal localmnyTax;

    /**
     * 本位币含税金额	localmny
     */
    private BigDecimal localmny;

    /**
     * 金融收入-本币含税金额	financeIncome
     */
    private BigDecimal financeIncome;

    /**
     * 来源单据id	extBeginBillId
     */
    private String extBeginBillId;

    /**
     * 源单据上的系统编码	extSrcBillCode
     */
    private String extSrcBillCode;

    /**
     * 源单据上的表体主键	extSrcBodyId
     */
    private String extSrcBodyId;

    /**
     * 来源单据编号	extBeginBillNo
     */
    private String extBeginBillNo;

    /**
     * 源单据id	extSrcBillId
     */
    private String extSrcBillId;

    /**
     * 来源单据明细id	extBeginBodyId
     */
    private String extBeginBodyId;

    /**
     * 源单据上的交易类型编码	extSrcTranstypeCode
     */
    private String extSrcTranstypeCode;

    /**
     * 上游单据类型	extBeginBilltypeCode
     */
    private String extBeginBilltypeCode;

    /**
     * 源交易类型	extBeginTranstypeCode
     */
    private String extBeginTranstypeCode;

    /**
     * 来源系统	extSrcSystems
     */
    private String extSrcSystems;

    /**
     * 源单据上的单据类型编码	extSrcBilltypeCode
     */
    private String extSrcBilltypeCode;

    /**
     * 备注	memo
     */
    private String memo;

    /**
     * 对应订货订单编号	relMatchCode
     */
    private String relMatchCode;

    /**
     * 对应订货订单id	relRevenuecontractId
     */
    private String relRevenuecontractId;

    /**
     * 对应合同所线编号	matchCode
     */
    private String matchCode;

    /**
     * 对应合同所线id	relRevenuecontractBodyId
     */
    private String relRevenuecontractBodyId;

    /**
     * 状态	_status:
     * 增加对应字段“_status”，传值插入：Insert
     */
    @JsonProperty("_status")
    private String status = "Insert";

    /**
     * 预期毛利金额	expectedGrossProfit
     */
    private Double expectedGrossProfit;

    /**
     * 预期毛利润（率）	expProfitMargin
     */
    private Double expProfitMargin;

    /**
     * 核销方式	chargeOffMethod
     */
    private Double chargeOffMethod;

    /**
     * 提交前收入规则编码	preSubmissionIncomeRuleCode
     */
    private String preSubmissionIncomeRuleCode;

    /**
     * 提交前收入规则	preSubmissionIncomeRule
     */
    private String preSubmissionIncomeRule;

    /**
     * 本币融资收益	localFinanceIncome
     */
    private Double	localFinanceIncome;
    /**
     * 租赁激励金额	leaseIncentiveAmount
     */
    private Double	leaseIncentiveAmount;

    /**
     * 计息算法	interestAccrualAlgorithm
     */
    private String	interestAccrualAlgorithm;

    /**
     * 开租日	rentStartDate
     */
    private String	rentStartDate;

    /**
     * 折现期间是否从0开始	discountPeriodsStartFromZero
     */
    private Boolean	discountPeriodsStartFromZero;
    /**
     * 周期折现率计算方法	periodDiscountRateMethod
     */
    private String periodDiscountRateMethod;
    /**
     * 年折现率	annualDiscountRate
     */
    private Double	annualDiscountRate;
}
