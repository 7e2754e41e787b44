/*
 * Handles manually entered customer orders: single entry, Excel import, listing, detail, deletion,
 * performance reassignment and per-row permission flags, with storage done by remote order
 * services and local mappers. Single entry and import share one pipeline: addParamCheck,
 * setServicePeriod, paddingNetSchoolIdAndPayGroupKey, dynamicParamCheck, then submit. submit first
 * creates the order through ccCustomerOrderService and reads it back by order number. It then
 * sends a second request to orderCenterService, in which stored pay and refund records missing
 * from the new input are marked deleted. The CustomerOrderDto is mutated along the way (bizId,
 * corpId, pay group key, trade amount, SKU numbers), so later steps depend on earlier ones having
 * run. Most methods depend on LoginUtils returning a current user.
 */
package com.syrizo.scrm.wework.contact.support;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.ExtendFieldDto;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.order.AddressReq;
import cn.mirevo.customer.center.dto.req.order.LogisticsReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.dto.resp.DynamicFieldDto;
import cn.mirevo.customer.center.dto.resp.EntryOrderConfigresp;
import cn.mirevo.customer.center.dto.resp.LogisticsResp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuResp;
import cn.mirevo.customer.center.dto.resp.PageOrderListResp;
import cn.mirevo.customer.center.dto.resp.RefundOrderListResp;
import cn.mirevo.customer.center.enums.OrderEntryMethodEnum;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.customer.center.enums.RefundTypeEnum;
import cn.mirevo.customer.center.enums.electricity.OrderStatusEnum;
import cn.mirevo.customer.center.enums.electricity.PayOrderStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerOrderSettingService;
import cn.mirevo.customer.center.service.OrderCenterService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.ScrmSkuService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.req.ScrmProductQueryReq;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.ScrmSkuProductResp;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.ObjectIdUtil;
import com.syrizo.scrm.common.utils.PriceUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.payorder.entity.PayRecord;
import com.syrizo.scrm.dal.payorder.mapper.PayOrderMapper;
import com.syrizo.scrm.dal.payorder.mapper.PayRecordMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.wework.contact.dto.CustomerOrderDto;
import com.syrizo.scrm.wework.contact.dto.ExcelCustomerOrderDto;
import com.syrizo.scrm.wework.contact.dto.KeyName;
import com.syrizo.scrm.wework.contact.dto.OrderAssignUpdateReq;
import com.syrizo.scrm.wework.contact.remote.ScrmOrderQueryReq;
import com.syrizo.scrm.wework.contact.remote.ScrmOrderResp;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class CustomerOrderSupport {

    private static final Logger log = LoggerFactory.getLogger(CustomerOrderSupport.class);

    @Resource
    public CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private CcCustomerOrderSettingService ccCustomerOrderSettingService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private SettingService settingService;

    @Resource
    private OrderCenterService orderCenterService;
    @Resource
    private UserMapper userMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Lazy
    @Autowired
    private ScrmSkuService scrmSkuService;
    @Autowired
    private PayRecordMapper payRecordMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ObjectIdUtil objectIdUtil;
    @Autowired
    private PayOrderMapper payOrderMapper;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private ShopSpuMapper shopSpuMapper;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Persists one refund way as a setting named REFUND_WAY with status YES through
     * settingService.modSetting. Blank input is ignored, so submit can pass every refund row's
     * way, including empty ones, without filtering first.
     */
    public void addRefundReason(String refundWayName) {
        if (StringUtils.isBlank(refundWayName)) {
            return;
        }
        SettingReqDto settingReq = new SettingReqDto();
        settingReq.setParamName(SettingEnum.REFUND_WAY.getName());
        settingReq.setStatus(YnEnum.YES.getValue());
        settingReq.setParamValue(refundWayName);
        settingService.modSetting(settingReq);
    }

    /**
     * Returns the stored REFUND_WAY values for a business, narrowed by refundName as
     * settingService applies it. A null bizId falls back to the logged-in user's business, and a
     * null or empty result becomes an empty list.
     */
    public List<String> listRefundReason(Long bizId, String refundName) {
        if (bizId == null) {
            bizId = LoginUtils.getCurrentUserBizId();
        }
        List<SettingRespDto> settingList = settingService.getSettingList(bizId, refundName, SettingEnum.REFUND_WAY.getId());
        if (CollectionUtils.isEmpty(settingList)) {
            return Lists.newArrayList();
        }
        return settingList.stream().map(SettingRespDto::getParamValue).collect(Collectors.toList());
    }

    /**
     * 订单添加
     *
     * @param orderDto
     */
    public void customerOrderAdd(CustomerOrderDto orderDto) {
        // The creator is stamped from the current user before any check runs. After that come
        // validation, service-period dates, SPU-based business and pay group resolution,
        // dynamic-field checks, and finally submit.
        log.info("订单新增参数：:{}", JSON.toJSONString(orderDto));
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        orderDto.setCreateBy(currentUser.getId());
        // 1、入参校验
        addParamCheck(orderDto);
        // 2、服务周期计算
        setServicePeriod(orderDto);
        // The first SKU decides the business and pay group: its productId is used when set,
        // otherwise its skuNo. get(0) is reached only after addParamCheck has rejected an empty
        // SKU list.
        String skuNo = "";
        if (StringUtils.isNotBlank(orderDto.getOrderSkuListReqs().get(0).getProductId())) {
            skuNo = orderDto.getOrderSkuListReqs().get(0).getProductId();
        } else {
            skuNo = orderDto.getOrderSkuListReqs().get(0).getSkuNo();
        }
        // Overwrites bizId, corpId, netSchoolId and payGroupKey from the product's SPU, so the
        // dynamic-field configuration below is read for the product's business, not necessarily
        // the operator's. Exceptions from this call, from addParamCheck and from dynamicParamCheck
        // are raised outside the try and reach the caller unwrapped.
        paddingNetSchoolIdAndPayGroupKey(orderDto, skuNo, currentUser.getBizId());
        // 3、获取动态字段
        EntryOrderConfigresp orderConfigResp = queryAddOrderDynamicSetting(orderDto.getBizId(), orderDto.getCorpId());
        dynamicParamCheck(orderConfigResp, orderDto);
        // Only failures inside submit are converted. A BusinessException is rethrown as is, an
        // IllegalArgumentException keeps its message inside a PARAM_ERROR BusinessException, and
        // anything else becomes the generic add-failure message.
        try {
            // 4、正式提交
            submit(orderDto, orderConfigResp);
        } catch (BusinessException businessException) {
            log.error("add order Exception:", businessException);
            throw businessException;
        } catch (Exception exception) {
            log.error("add order Exception:", exception);
            String tipMsg = "订单新增异常";
            if (exception instanceof IllegalArgumentException) {
                tipMsg = exception.getMessage();
            }
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, tipMsg);
        }

    }

    /**
     * Two-phase write shared by single entry and import. The order is created first, then read
     * back by order number so its stored pay and refund records can be reconciled with those in
     * orderDto. For example, a stored pay record num absent from the new input is resent with
     * isDeleted 1. Finally, every refund way is saved as a reusable refund reason.
     */
    private void submit(CustomerOrderDto orderDto, EntryOrderConfigresp orderConfigResp) {
        OrderReq orderReq = convertOrderDtoToOrderReq(orderDto, orderConfigResp);
        // Lead status is looked up only when CRM is enabled for the business. Otherwise exists
        // stays false and orderReq gets no newLeads value, yet every pay record below still gets
        // newLeads 1.
        boolean isOpenCrm = scrmBizService.isOpenCrm(orderDto.getBizId());
        boolean exists = false;
        if (isOpenCrm) {
            // isNewLeads returns whether a CRM lead already exists for the mobile, so newLeads
            // becomes 0 for a known lead and 1 otherwise.
            exists = isNewLeads(orderDto.getCorpId(), orderDto.getCustomerMobile());
            orderReq.setNewLeads(exists ? 0 : 1);
        }
        ccCustomerOrderService.addOrderManuel(orderReq);
        QueryOrderListReq params = new QueryOrderListReq();
        params.setBizId(orderDto.getBizId());
        params.setOrderNo(orderDto.getOrderNo());
        // Read-back by bizId and order number. If no order comes back, an empty OrderListResp is
        // used, and the builders then find no stored pay or refund records, so only the submitted
        // records are sent.
        PageOrderListResp pageOrderListResp = ccCustomerOrderService.orderList(params);
        OrderListResp orderListResp = new OrderListResp();
        if (pageOrderListResp != null && CollectionUtils.isNotEmpty(pageOrderListResp.getList()))  {
            orderListResp = pageOrderListResp.getList().get(0);
        }
        // 提交订单
        OrderSubmitReq orderSubmitReq = buildOrderSubmitReq(orderDto, orderListResp);
        List<OrderRecordReq> orderRecordReqs = orderSubmitReq.getOrderRecordReqs();
        // buildOrderRecord always returns a list, possibly empty, so this loop never sees null.
        for (OrderRecordReq recordReq : orderRecordReqs) {
            recordReq.setNewLeads(exists ? 0 : 1);
        }
        orderCenterService.submit(orderSubmitReq);
        // 退款方式
        List<SetOrderRefundInfoReq> orderRefundInfoReqs = orderSubmitReq.getOrderRefundInfoReqs();
        // Refund ways are saved only after orderCenterService.submit returns. Deletion rows built
        // for old refunds get no refund way here, and addRefundReason skips any blank way.
        if (CollectionUtils.isNotEmpty(orderRefundInfoReqs)) {
            List<String> refundWays = orderRefundInfoReqs.stream().map(SetOrderRefundInfoReq::getRefundWay).collect(Collectors.toList());
            for (String refundWay : refundWays) {
                addRefundReason(refundWay);
            }
        }

    }

    /**
     * Asks CRM whether a lead with this corpId and mobile exists. A blank mobile skips the call,
     * and a failing call is logged; both give false, which submit turns into newLeads 1.
     */
    private boolean isNewLeads(String corpId, String mobile) {
        boolean exists = false;
        if (StringUtils.isBlank(mobile)) {
            return exists;
        }
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(corpId);
        req.setMobile(mobile);
        try {
            exists = crmLeadsService.exists(req);
        } catch (Exception e) {
            log.error("crm leads exists error: ", e);
        }
        return exists;
    }

    /**
     * buildOrderRecord must run before buildLeads: it adds every pay amount into
     * orderDto.tradeAmount, which buildLeads then copies into the lead request.
     */
    private OrderSubmitReq buildOrderSubmitReq(CustomerOrderDto orderDto, OrderListResp orderListResp) {
        OrderSubmitReq orderSubmitReq = new OrderSubmitReq();
        orderSubmitReq.setSource(orderDto.getSource());
        orderSubmitReq.setBizId(orderDto.getBizId());
        orderSubmitReq.setOrderRecordReqs(buildOrderRecord(orderDto, orderListResp.getPayRecordList()));
        orderSubmitReq.setLeadsReq(buildLeads(orderDto));
        orderSubmitReq.setOrderRefundInfoReqs(buildRefund(orderDto, orderListResp.getRefundOrderList()));
        orderSubmitReq.setAddressReq(buildAddress(orderDto));
        orderSubmitReq.setLogisticsReqs(buildLogistics(orderDto));
        return orderSubmitReq;
    }

    /**
     * Marks each submitted refund as REFUNDED with entry 1, tied to this order and business. It
     * then appends a deletion row (isDeleted 1) for every stored refund num not among the
     * submitted ones. Example: stored nums R1 and R2 with submitted R2 give R2 refunded plus R1
     * deleted. With nothing submitted, every stored refund becomes a deletion row; with neither,
     * the list is empty.
     */
    private List<SetOrderRefundInfoReq> buildRefund(CustomerOrderDto orderDto, List<RefundOrderListResp> refundOrderList) {
        List<SetOrderRefundInfoReq> orderRefundInfoReqs = orderDto.getOrderRefundInfoReqs();
        List<String> refundNums = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(refundOrderList)) {
            refundNums = refundOrderList.stream().map(RefundOrderListResp::getNum).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(orderRefundInfoReqs)) {
            orderRefundInfoReqs = orderRefundInfoReqs.stream().map(item -> {
                item.setOrderNo(orderDto.getOrderNo());
                item.setRefundStatus(RefundStatusEnum.REFUNDED.getValue());
                item.setEntry(1);
                item.setBizId(orderDto.getBizId());
                return item;
            }).collect(Collectors.toList());
            // Stored and submitted nums are compared with List.contains, so matching is by exact
            // string equality.
            List<String> nowRefundNums = orderRefundInfoReqs.stream().map(SetOrderRefundInfoReq::getNum).collect(Collectors.toList());
            for (String refundNum : refundNums) {
                if (nowRefundNums.contains(refundNum)) {
                    continue;
                }
                SetOrderRefundInfoReq refundInfoReq = new SetOrderRefundInfoReq();
                refundInfoReq.setOrderNo(orderDto.getOrderNo());
                refundInfoReq.setSource(orderDto.getSource());
                refundInfoReq.setBizId(orderDto.getBizId());
                refundInfoReq.setIsDeleted(1);
                refundInfoReq.setEntry(1);
                refundInfoReq.setNum(refundNum);
                orderRefundInfoReqs.add(refundInfoReq);
            }
        } else {
            // No refunds were submitted, so each stored refund is turned into a deletion row
            // carrying order number, source, business and entry 1.
            orderRefundInfoReqs = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(refundOrderList)) {
                for (RefundOrderListResp item : refundOrderList) {
                    SetOrderRefundInfoReq refundInfoReq = new SetOrderRefundInfoReq();
                    refundInfoReq.setOrderNo(orderDto.getOrderNo());
                    refundInfoReq.setSource(orderDto.getSource());
                    refundInfoReq.setBizId(orderDto.getBizId());
                    refundInfoReq.setIsDeleted(1);
                    refundInfoReq.setEntry(1);
                    refundInfoReq.setNum(item.getNum());
                    orderRefundInfoReqs.add(refundInfoReq);
                }
            }
        }
        return orderRefundInfoReqs;
    }

    /**
     * Same reconciliation as buildRefund, applied to pay records, plus a running total.
     * tradeAmount starts at its current value, or 0 when null, and each submitted record's
     * non-null payAmount is added. Example: tradeAmount null and records paying 3000, null and
     * 2000 give tradeAmount 5000. A stored record P9 not in the input is resent as a deletion row
     * with isDeleted 1.
     */
    private List<OrderRecordReq> buildOrderRecord(CustomerOrderDto orderDto, List<OrderPayRecordResp> payRecordList) {
        List<OrderRecordReq> orderRecordReqs = orderDto.getOrderRecordReqs();
        if (orderDto.getTradeAmount() == null) {
            orderDto.setTradeAmount(0L);
        }
        List<String> payNums = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(payRecordList)) {
            payNums = payRecordList.stream().map(OrderPayRecordResp::getNum).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(orderRecordReqs)) {
            // Stamps order number, source, business and entry 1 on each submitted record. The map
            // changes the caller's objects in place, so orderDto's own records carry these values
            // afterwards.
            orderRecordReqs = orderRecordReqs.stream().map(item -> {
                item.setOrderNo(orderDto.getOrderNo());
                item.setSource(orderDto.getSource());
                item.setBizId(orderDto.getBizId());
                item.setEntry(1);
                if (item.getPayAmount() != null) {
                    orderDto.setTradeAmount(item.getPayAmount() + orderDto.getTradeAmount());
                }
                return item;
            }).collect(Collectors.toList());
            List<String> nowPayNums = orderRecordReqs.stream().map(OrderRecordReq::getNum).collect(Collectors.toList());
            for (String payNum : payNums) {
                if (nowPayNums.contains(payNum)) {
                    continue;
                }
                OrderRecordReq orderRecordReq = new OrderRecordReq();
                orderRecordReq.setOrderNo(orderDto.getOrderNo());
                orderRecordReq.setSource(orderDto.getSource());
                orderRecordReq.setBizId(orderDto.getBizId());
                orderRecordReq.setEntry(1);
                orderRecordReq.setIsDeleted(1);
                orderRecordReq.setNum(payNum);
                orderRecordReqs.add(orderRecordReq);
            }
        } else {
            orderRecordReqs = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(payRecordList)) {
                for (OrderPayRecordResp item : payRecordList) {
                    OrderRecordReq orderRecordReq = new OrderRecordReq();
                    orderRecordReq.setOrderNo(orderDto.getOrderNo());
                    orderRecordReq.setSource(orderDto.getSource());
                    orderRecordReq.setBizId(orderDto.getBizId());
                    orderRecordReq.setEntry(1);
                    orderRecordReq.setIsDeleted(1);
                    orderRecordReq.setNum(item.getNum());
                    orderRecordReqs.add(orderRecordReq);
                }
            }
        }
        return orderRecordReqs;
    }

    /**
     * Wraps the single logistics entry in a list after stamping business and order number; no
     * entry gives an empty list.
     */
    private List<LogisticsReq> buildLogistics(CustomerOrderDto orderDto) {
        LogisticsReq logisticsReq = orderDto.getLogisticsReq();
        if (Objects.nonNull(logisticsReq)) {
            logisticsReq.setBizId(orderDto.getBizId());
            logisticsReq.setOrderNo(orderDto.getOrderNo());
            return Lists.newArrayList(logisticsReq);
        }
        return Lists.newArrayList();
    }

    /**
     * Builds the customer part of the submit request. A userId of -1, the value
     * convertOrderDtoToOrderReq writes for a missing owner, is sent as null here. tradeAmount is
     * whatever buildOrderRecord accumulated.
     */
    private CustomerDetailReq buildLeads(CustomerOrderDto orderDto) {
        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        customerDetailReq.setBizId(orderDto.getBizId());
        customerDetailReq.setMobile(orderDto.getCustomerMobile());
        customerDetailReq.setName(orderDto.getCustomerName());
        if (Objects.nonNull(orderDto.getUserId()) && orderDto.getUserId() == -1) {
            customerDetailReq.setUserId(null);
        } else {
            customerDetailReq.setUserId(orderDto.getUserId());
        }
        customerDetailReq.setTradeAmount(orderDto.getTradeAmount());
        log.info("buildLeads:requ:{}", JSON.toJSONString(customerDetailReq));
        return customerDetailReq;
    }

    /**
     * Only the delivery address text and business id are sent; the request object is built even
     * when receiveAddress is null.
     */
    private AddressReq buildAddress(CustomerOrderDto orderDto) {
        AddressReq addressReq = new AddressReq();
        addressReq.setDeliveryAddress(orderDto.getReceiveAddress());
        addressReq.setBizId(orderDto.getBizId());
        return addressReq;
    }

    /**
     * 读取excel 模板文件数据字节流
     *
     * @param inp
     */
    public List<CustomerOrderDto> importExcelFile(InputStream inp, String source) {
        // Parses the sheet with the import headers, then converts and validates every row, and
        // only then submits. A row that fails conversion or validation therefore stops the import
        // before any submit. BusinessExceptions pass through, IllegalArgumentException messages
        // from the checks are kept, and other failures become a generic import error.
        try {
            List<ExcelCustomerOrderDto> excelWorkbook = BackendExcelUtils.parseExcelStreamToList(inp,
                    ExcelCustomerOrderDto.class, buildImportExcelHeader());
            // 将导入的订单转为实体类
            List<CustomerOrderDto> customerOrderDtos = convertExcelOrderToCustomerOrder(excelWorkbook, source);
            log.info("导出数据为：{}", JSON.toJSONString(excelWorkbook));
            butchInsertCustomerOrderDto(customerOrderDtos);
            return customerOrderDtos;
        } catch (BusinessException businessException) {
            throw businessException;
        } catch (IllegalArgumentException e) {
            log.error("导入数据异常：", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("导入数据异常：", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入订单数据异常");
        }
    }

    /**
     * Turns parsed rows into CustomerOrderDtos ready for submit. Rows without a SKU number are
     * dropped silently. The rest are resolved against the current business's products, by
     * productId first and then by outProductId; an unknown number aborts with a PARAM_ERROR naming
     * it. Each row becomes one paid order (HAD_PAY, PAID) with one SKU, one pay record, one
     * logistics entry and at most one refund, checked as in manual entry.
     */
    public List<CustomerOrderDto> convertExcelOrderToCustomerOrder(List<ExcelCustomerOrderDto> excelOrderList, String source) {
        if (CollectionUtils.isEmpty(excelOrderList)) {
            return Lists.newArrayList();
        }
        // 校验商品编号不能为空
        List<ExcelCustomerOrderDto> filterExcelOrderList = excelOrderList.stream().filter(item -> StringUtils.isNotBlank(item.getSkuNo())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filterExcelOrderList)) {
            return Lists.newArrayList();
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 动态字段
        EntryOrderConfigresp orderConfigResp = queryAddOrderDynamicSetting(currentUser.getBizId(), currentUser.getCorpId());
        // One batch product query covers all rows; repeated SKU numbers are passed as they are.
        List<String> productIds = filterExcelOrderList.stream().map(ExcelCustomerOrderDto::getSkuNo).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        ScrmProductQueryReq productQueryReq = new ScrmProductQueryReq();
        productQueryReq.setProductIds(productIds);
        productQueryReq.setBizId(currentUser.getBizId());
        List<ScrmSkuProductResp> scrmSkuProducts = scrmSkuService.queryProductListById(productQueryReq);
        // Collectors.toMap without a merge function throws IllegalStateException if two returned
        // products share a productId, or below an outProductId. importExcelFile reports that as
        // the generic import error.
        Map<String, ScrmSkuProductResp> productRespMap = scrmSkuProducts.stream()
                .filter(item -> StringUtils.isNotBlank(item.getProductId()))
                .collect(Collectors.toMap(ScrmSkuProductResp::getProductId, Function.identity()));
        Map<String, ScrmSkuProductResp> outProductRespMap = scrmSkuProducts.stream()
                .filter(item -> StringUtils.isNotBlank(item.getOutProductId()))
                .collect(Collectors.toMap(ScrmSkuProductResp::getOutProductId, Function.identity()));
        return filterExcelOrderList.stream().map(item -> {
            CustomerOrderDto customerOrderDto = new CustomerOrderDto();
            // The row itself is stamped with the operator's business, the corp and the given
            // source. This way the bean copy below, and the pay and refund rows built from the
            // row, carry these values.
            item.setBizId(currentUser.getBizId());
            item.setCorpId(currentUser.getCorpId());
            item.setSource(source);
            customerOrderDto.setPayStatus(PayStatusEnum.PAID.getValue());
            ScrmSkuProductResp scrmSkuProductResp = productRespMap.get(item.getSkuNo());
            if (Objects.isNull(scrmSkuProductResp)) {
                scrmSkuProductResp = outProductRespMap.get(item.getSkuNo());
                if (Objects.isNull(scrmSkuProductResp)) {
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, " 商品编号为:" + item.getSkuNo() + " 未找到");
                }
            }
            List<OrderSkuListReq> orderSkuInfo = Lists.newArrayList();
            OrderSkuListReq orderSkuListReq = new OrderSkuListReq();
            orderSkuListReq.setSkuName(scrmSkuProductResp.getTitle());
            orderSkuListReq.setSkuNo(scrmSkuProductResp.getProductId());
            orderSkuListReq.setBizId(currentUser.getBizId());
            // Total price and SKU amount stay null. goodsNum defaults to 1 when the sheet leaves
            // it empty, and head images are joined with commas, e.g. a.png and b.png become
            // "a.png,b.png".
            orderSkuListReq.setTotalPrice(null);
            orderSkuListReq.setSkuAmount(null);
            String imagesUrls = Optional.ofNullable(scrmSkuProductResp.getHeadImgs()).map(images -> String.join(",", images)).orElse(null);
            orderSkuListReq.setSkuImgUrl(imagesUrls);
            orderSkuListReq.setBizId(item.getBizId());
            Long goodsNum = Optional.ofNullable(item.getGoodsNum()).orElse(1L);
            orderSkuListReq.setGoodsNum(goodsNum);
            orderSkuInfo.add(orderSkuListReq);
            customerOrderDto.setOrderSkuListReqs(orderSkuInfo);
            // 复制数据给订单
            BeanUtils.copyProperties(item, customerOrderDto);
            customerOrderDto.setCreateBy(currentUser.getId());
            // 物流信息
            LogisticsReq logisticsReq = new LogisticsReq();
            logisticsReq.setOrderNo(item.getOrderNo());
            logisticsReq.setBizId(currentUser.getBizId());
            logisticsReq.setCompanyName(item.getCompanyName());
            logisticsReq.setTrackingNo(item.getTrackingNo());
            customerOrderDto.setLogisticsReq(logisticsReq);
            // 支付记录
            OrderRecordReq orderRecordReq = new OrderRecordReq();
            orderRecordReq.setBizId(item.getBizId());
            orderRecordReq.setOrderNo(item.getOrderNo());
            orderRecordReq.setSource(item.getSource());
            orderRecordReq.setPayNo(item.getPayNo());
            // 渠道 paidChannelType --》 channelType
            orderRecordReq.setChannelType(item.getPaidChannelType());
            PayChannelType byDesc = PayChannelType.getByDesc(item.getPaidChannelTypeName());
            if (Objects.nonNull(byDesc)) {
                orderRecordReq.setChannelType(byDesc.getValue());
            }
            orderRecordReq.setPayAmount(item.getPaidAmount());
            customerOrderDto.setOrderRecordReqs(Lists.newArrayList(orderRecordReq));
            // userMobile arrives through the bean copy. When it is a valid phone and a user with
            // that mobile exists in the row's corp, that user becomes the order owner; otherwise
            // userId is left unchanged.
            String userMobile = customerOrderDto.getUserMobile();
            if (StringUtils.isNotBlank(userMobile) && MobileUtils.isPhone(userMobile)) {
                User user = userMapper.selectUserByMobileAndCorpId(userMobile, item.getCorpId());
                if (Objects.nonNull(user)) {
                    customerOrderDto.setUserId(user.getId());
                }
            }
            customerOrderDto.setQqWechat(item.getQqWechat());
            List<SetOrderRefundInfoReq> orderRefundInfoReqs = Lists.newArrayList();
            // A refund row is built only when the refund number column is filled. Its refund type
            // is set only when RefundTypeEnum.getByDesc returns a value for the type name.
            if (StringUtils.isNotBlank(item.getRefundNo())) {
                SetOrderRefundInfoReq refundInfoReq = new SetOrderRefundInfoReq();
                refundInfoReq.setBizId(item.getBizId());
                refundInfoReq.setOrderNo(item.getOrderNo());
                refundInfoReq.setSource(item.getSource());
                refundInfoReq.setRefundNo(item.getRefundNo());
                refundInfoReq.setRefundSerialNo(item.getRefundSerialNo());
                RefundTypeEnum refundTypeEnum = RefundTypeEnum.getByDesc(item.getRefundTypeName());
                if (Objects.nonNull(refundTypeEnum)) {
                    refundInfoReq.setRefundType(refundTypeEnum.getValue());
                }
                refundInfoReq.setRefundWay(item.getRefundWay());
                refundInfoReq.setReason(item.getRefundReason());
                refundInfoReq.setRefundAmount(item.getRefundAmount());
                orderRefundInfoReqs.add(refundInfoReq);
            }
            customerOrderDto.setOrderRefundInfoReqs(orderRefundInfoReqs);
            customerOrderDto.setOrderStatus(OrderStatusEnum.HAD_PAY.getValue());
            customerOrderDto.setRealServicePeriod(item.getRealServicePeriod());
            customerOrderDto.setFreeServicePeriod(item.getFreeServicePeriod());
            customerOrderDto.setValidateDateBegin(item.getValidateDateBegin());
            customerOrderDto.setValidateDateEnd(item.getValidateDateEnd());
            // Validation runs inside the mapping, so the first invalid row throws and no list is
            // returned. The dynamic-field check uses the configuration read once for the
            // operator's business.
            addParamCheck(customerOrderDto);
            // 服务周期计算
            setServicePeriod(customerOrderDto);
            // 校验动态字段
            dynamicParamCheck(orderConfigResp, customerOrderDto);
            return customerOrderDto;
        }).collect(Collectors.toList());
    }

    /**
     * 订单列表
     *
     * @param queryReq
     * @return
     */
    public List<ScrmOrderResp> queryOrderList(ScrmOrderQueryReq queryReq) {
        // Copies the query, including page settings, into the order service request and maps each
        // returned order to ScrmOrderResp with derived fields. A null or empty order list gives an
        // empty result.
        QueryOrderListReq queryOrderListReq = new QueryOrderListReq();
        BeanUtils.copyProperties(queryReq, queryOrderListReq);
        queryOrderListReq.setPageDto(queryReq.getPageDto());
        PageOrderListResp pageOrderListResp = ccCustomerOrderService.orderList(queryOrderListReq);
        List<OrderListResp> respList = pageOrderListResp.getList();
        if (CollectionUtils.isEmpty(respList)) {
            return Lists.newArrayList();
        }
        // Masking is decided once per call from the current user's business setting and applied to
        // every non-blank customer mobile.
        boolean needEncryptMobile = isNeedEncryptMobile();
        return respList.stream().map(item -> {
            ScrmOrderResp scrmOrderResp = new ScrmOrderResp();
            BeanUtils.copyProperties(item, scrmOrderResp);
            if (needEncryptMobile && StringUtils.isNotBlank(scrmOrderResp.getCustomerMobile())) {
                scrmOrderResp.setCustomerMobile(MobileUtils.encryptMobile(scrmOrderResp.getCustomerMobile()));
            }
            // 计算退款金额
            List<RefundOrderListResp> refundOrderList = item.getRefundOrderList();
            if (CollectionUtils.isNotEmpty(refundOrderList)) {
                // The total refund sums all refund rows regardless of status and is formatted by
                // PriceUtils.priceToStr with argument 4. For example, refunds of 1500 and 500 are
                // formatted from 2000.
                long totalRefundAmount = refundOrderList.stream().mapToLong(RefundOrderListResp::getRefundAmount).sum();
                String totalRefundStr = PriceUtils.priceToStr(totalRefundAmount, 4);
                scrmOrderResp.setTotalRefundPriceStr(totalRefundStr);
            }
            // 物流信息
            List<LogisticsResp> logisticsList = item.getLogisticsList();
            if (CollectionUtils.isNotEmpty(logisticsList)) {
                // Tracking numbers and company names are joined separately with commas after
                // dropping blanks. When some entries lack one of the two, the strings do not line
                // up position by position.
                String trackIngNo = logisticsList.stream().map(LogisticsResp::getTrackingNo).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
                String companyName = logisticsList.stream().map(LogisticsResp::getCompanyName).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
                scrmOrderResp.setCompanyName(companyName);
                scrmOrderResp.setTrackingNo(trackIngNo);
            }
            // 处理支付信息
            List<OrderPayRecordResp> payRecordList = item.getPayRecordList();
            if (CollectionUtils.isNotEmpty(payRecordList)) {
                // Paid amount counts only records whose payStatus equals PAID; e.g. 5000 PAID and
                // 2000 unpaid give 5000. Without pay records, paidAmount and paidTypeDesc keep
                // whatever the bean copy set.
                long totalPay = payRecordList.stream().filter(pr -> Objects.equals(PayStatusEnum.PAID.getValue(), pr.getPayStatus())).mapToLong(OrderPayRecordResp::getPayAmount).sum();
                scrmOrderResp.setPaidAmount(totalPay);
                scrmOrderResp.setPaidTypeDesc(item.getPaidTypeDesc());
            }
            return scrmOrderResp;
        }).collect(Collectors.toList());
    }

    /**
     * Deletion needs an order number and is refused once any pay record exists for it in the local
     * pay record table. The request is converted with no configuration, so it carries no dynamic
     * column values.
     */
    public void orderDel(CustomerOrderDto orderDto) {
        log.info("删除订单信息，orderNo:{},operatorId:{}", orderDto.getOrderNo(), LoginUtils.getCurrentUser().getId());
        Preconditions.checkArgument(StringUtils.isNotBlank(orderDto.getOrderNo()), "订单编号不能为空");
        OrderReq orderReq = convertOrderDtoToOrderReq(orderDto, null);
        int payRecordCount = payRecordMapper.queryPayRecordCountByOrderNo(orderDto.getOrderNo());
        if (payRecordCount > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单存在支付信息不能删除");
        }
        ccCustomerOrderService.delOrder(orderReq);
    }

    /**
     * Fetches the order-entry configuration for a business and corp, holding the required-field
     * flags and extend fields read by the checks. Callers treat a null result as no configuration.
     */
    public EntryOrderConfigresp queryAddOrderDynamicSetting(Long bizId, String corpId) {
        return ccCustomerOrderSettingService.getOrderSetting(bizId, corpId);
    }

    /**
     * Resolves business and pay group for every order before submitting any, so a product without
     * a pay group key aborts the batch before the first write. The first SKU's skuNo is used,
     * which convertExcelOrderToCustomerOrder set to the product's productId. All orders share one
     * configuration read for the operator's business.
     */
    public void butchInsertCustomerOrderDto(List<CustomerOrderDto> dtoList) {
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        EntryOrderConfigresp configResp = queryAddOrderDynamicSetting(currentUser.getBizId(), currentUser.getCorpId());
        for (CustomerOrderDto customerOrderDto : dtoList) {
            paddingNetSchoolIdAndPayGroupKey(customerOrderDto, customerOrderDto.getOrderSkuListReqs().get(0).getSkuNo(), currentUser.getBizId());
        }
        for (CustomerOrderDto customerOrderDto : dtoList) {
            submit(customerOrderDto, configResp);
        }
    }

    /**
     * Enforces the configurable required fields when the matching flag equals YES: mobile must be
     * non-blank, order creation time non-null, and customer name non-null. A failure throws
     * IllegalArgumentException with the field's message; a null configuration enforces nothing.
     */
    public void dynamicParamCheck(EntryOrderConfigresp orderConfigResp, CustomerOrderDto orderDto) {
        if (Objects.isNull(orderConfigResp)) {
            return;
        }

        if (YnEnum.YES.getValue().equals(orderConfigResp.getMobileRequire())) {
            Preconditions.checkArgument(StringUtils.isNotBlank(orderDto.getCustomerMobile()), "手机号不能为空");
        }
        if (YnEnum.YES.getValue().equals(orderConfigResp.getOrderTimeRequire())) {
            Preconditions.checkArgument(Objects.nonNull(orderDto.getOrderCreateTime()), "订单创建时间不能为空");
        }
        if (YnEnum.YES.getValue().equals(orderConfigResp.getNameRequire())) {
            Preconditions.checkArgument(Objects.nonNull(orderDto.getCustomerName()), "客户名称不能为空");
        }
    }


    /**
     * Each header pairs a field name with its sheet column title, sometimes with a third value
     * such as a date pattern. convertExcelOrderToCustomerOrder reads these fields from the parsed
     * rows, e.g. skuNo, paidChannelTypeName and refundNo.
     */
    public List<ExcelHeader> buildImportExcelHeader() {
        List<ExcelHeader> excelHeaders = Lists.newArrayList();
        excelHeaders.add(new ExcelHeader("customerName", "客户名称"));
        excelHeaders.add(new ExcelHeader("customerMobile", "*客户手机号", "###0"));
        excelHeaders.add(new ExcelHeader("qqWechat", "客户qq或微信"));
        excelHeaders.add(new ExcelHeader("orderNo", "*订单编号"));
        excelHeaders.add(new ExcelHeader("orderCreateTime", "下单时间", "yyyy-MM-dd HH:mm:ss"));
        excelHeaders.add(new ExcelHeader("realServicePeriod", "*服务周期（实际）"));
        excelHeaders.add(new ExcelHeader("freeServicePeriod", "*服务周期（赠送）"));
        excelHeaders.add(new ExcelHeader("validateDateBegin", "*课程有效起始时间", "yyyy-MM-dd"));
        excelHeaders.add(new ExcelHeader("validateDateEnd", "*课程有效结束时间", "yyyy-MM-dd"));
        excelHeaders.add(new ExcelHeader("skuNo", "*商品编号"));
        excelHeaders.add(new ExcelHeader("goodsNum", "商品数量", "###0"));
        excelHeaders.add(new ExcelHeader("orderAmount", "*订单金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("discountAmount", "优惠金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("shouldPayAmount", "应付金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("paidAmount", "*实付金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("paidChannelTypeName", "支付方式"));
        excelHeaders.add(new ExcelHeader("payNo", "支付流水号", "###0"));
        excelHeaders.add(new ExcelHeader("refundAmount", "退款金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("refundNo", "退款单", "###0"));
        excelHeaders.add(new ExcelHeader("refundWay", "退款方式", "###0"));
        excelHeaders.add(new ExcelHeader("refundReason", "退款原因", "###0"));
        excelHeaders.add(new ExcelHeader("refundSerialNo", "退款流水号", "###0"));
        excelHeaders.add(new ExcelHeader("userMobile", "成单人手机号", "###0"));
        excelHeaders.add(new ExcelHeader("remark", "备注"));
        return excelHeaders;
    }

    /**
     * Export columns keyed by field names, including values queryOrderList derives such as
     * totalRefundPriceStr and paidAmount.
     */
    public List<ExcelHeader> buildExportExcelHeader() {
        List<ExcelHeader> excelHeaders = Lists.newArrayList();
        excelHeaders.add(new ExcelHeader("orderNo", "*订单编号"));
        excelHeaders.add(new ExcelHeader("orderTime", "下单时间"));
        excelHeaders.add(new ExcelHeader("sourceDesc", "订单来源"));
        excelHeaders.add(new ExcelHeader("skuNames", "*商品名"));
        excelHeaders.add(new ExcelHeader("orderAmount", "订单金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("discountAmount", "优惠金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("paidAmount", "实付金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("shouldPayAmount", "应付金额", Boolean.TRUE));
        excelHeaders.add(new ExcelHeader("paidTypeDesc", "支付方式"));
        excelHeaders.add(new ExcelHeader("customerName", "客户名称"));
        excelHeaders.add(new ExcelHeader("customerMobile", "客户手机号"));
        excelHeaders.add(new ExcelHeader("userName", "成单人"));
        excelHeaders.add(new ExcelHeader("achieveDepartDesc", "业绩归属部门"));
        excelHeaders.add(new ExcelHeader("entryUser", "录入人"));
        excelHeaders.add(new ExcelHeader("entryTime", "录入时间"));
        excelHeaders.add(new ExcelHeader("remark", "备注"));
        excelHeaders.add(new ExcelHeader("totalRefundPriceStr", "退款金额"));
        excelHeaders.add(new ExcelHeader("studentTypeName", "客户来源"));
        excelHeaders.add(new ExcelHeader("channelName", "客户渠道"));
        return excelHeaders;
    }

    /**
     * Lists every PayChannelType as a value and description pair; the import passes its channel
     * name column to PayChannelType.getByDesc.
     */
    public List<KeyName<Integer>> getPaidChannelType() {
        return Arrays.stream(PayChannelType.values()).map(item -> {
            KeyName<Integer> keyName = new KeyName<>();
            keyName.setKey(item.getValue());
            keyName.setName(item.getDesc());
            return keyName;
        }).collect(Collectors.toList());
    }


    /**
     * 订单填入参数校验
     *
     * @param orderDto
     */
    private void addParamCheck(CustomerOrderDto orderDto) {
        // Every check uses Preconditions.checkArgument, so the first failure throws
        // IllegalArgumentException with its message, which customerOrderAdd and importExcelFile
        // keep. Both validity dates are null-checked before after() is called on them.
        Preconditions.checkArgument(StringUtils.isNotBlank(orderDto.getOrderNo()), "订单编号不能为空");
        // The duplicate order-number check applies only to new orders, those with a blank id. A
        // failing lookup in checkOrderExist counts as not existing, so the check passes.
        if (StringUtils.isBlank(orderDto.getId())) {
            Preconditions.checkArgument(!checkOrderExist(orderDto.getOrderNo()), "当前订单号： " + orderDto.getOrderNo() + "已存在");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(orderDto.getSource()), "订单来源不能为空");
        // Both service periods must be present and not negative; 0 is accepted.
        Preconditions.checkArgument(orderDto.getRealServicePeriod() != null && orderDto.getRealServicePeriod() >= 0, "实际服务周期不能为空");
        Preconditions.checkArgument(orderDto.getFreeServicePeriod() != null && orderDto.getFreeServicePeriod() >= 0, "赠送服务周期不能为空");
        Preconditions.checkArgument(orderDto.getValidateDateBegin() != null, "课程有效起始时间不能为空");
        Preconditions.checkArgument(orderDto.getValidateDateEnd() != null, "课程有效结束时间不能为空");
        // The end must be strictly after the begin, so equal dates are rejected.
        Preconditions.checkArgument(orderDto.getValidateDateEnd().after(orderDto.getValidateDateBegin()), "课程有效结束时间不能早于起始时间");
        // Any one of skuName, the SKU list or skuNames satisfies this line. The SKU-list check
        // below still requires a non-empty list with name, number and quantity on every entry.
        Preconditions.checkArgument(StringUtils.isNotBlank(orderDto.getSkuName()) || CollectionUtils.isNotEmpty(orderDto.getOrderSkuListReqs()) || CollectionUtils.isNotEmpty(orderDto.getSkuNames()), "购买商品不能为空");
        Preconditions.checkArgument(Objects.nonNull(orderDto.getOrderAmount()), "订单金额不能为空");
        if (StringUtils.isNotBlank(orderDto.getCustomerMobile())) {
            Preconditions.checkArgument(MobileUtils.isPhone(orderDto.getCustomerMobile()), "用户手机号：" + orderDto.getCustomerMobile() + "格式不正确");
        }
        // Pay records, each with a pay amount, are required only when an order status is given and
        // differs from WAIT_PAY.
        if (orderDto.getOrderStatus() != null && orderDto.getOrderStatus() != PayOrderStatusEnum.WAIT_PAY.getValue()) {
            List<OrderRecordReq> orderRecordReqs = orderDto.getOrderRecordReqs();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(orderRecordReqs), "订单支付信息不能为空");
            for (OrderRecordReq orderRecordReq : orderRecordReqs) {
                Preconditions.checkArgument(Objects.nonNull(orderRecordReq.getPayAmount()), "支付金额不能为空");
            }
        }
        List<OrderSkuListReq> orderSkuListReqs = orderDto.getOrderSkuListReqs();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(orderSkuListReqs), "商品信息不能为空");
        for (OrderSkuListReq ork : orderSkuListReqs) {
            Preconditions.checkArgument(StringUtils.isNotBlank(ork.getSkuName()), "商品名不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(ork.getSkuNo()), "商品编号不能为空");
            Preconditions.checkArgument(Objects.nonNull(ork.getGoodsNum()), "商品数量不能为空");
        }

        if (StringUtils.isNotBlank(orderDto.getUserMobile())) {
            Preconditions.checkArgument(MobileUtils.isPhone(orderDto.getUserMobile()), "成单人手机号：" + orderDto.getUserMobile() + "格式不正确");
        }

        // At most 5 payment voucher URLs are allowed; convertOrderDtoToOrderReq joins them into
        // one comma-separated string.
        if (CollectionUtils.isNotEmpty(orderDto.getPaymentVoucherUrlList())) {
            Preconditions.checkArgument(orderDto.getPaymentVoucherUrlList().size() <= 5, "支付凭证最多只能上5条");
        }

        // 订单金额校验，有支付记录 并且 待支付，不能修改订单金额
        PayOrder payOrder = payOrderMapper.queryByOrderNo(orderDto.getOrderNo());
        PayRecord latestPayRecord = payRecordMapper.queryLatestPayRecordByOrderNo(orderDto.getOrderNo());
        if (Objects.nonNull(latestPayRecord) && Objects.nonNull(payOrder) && Objects.equals(PayStatusEnum.UNPAID.getValue(), latestPayRecord.getStatus())) {
            Preconditions.checkArgument(Objects.equals(payOrder.getTotalAmount(), orderDto.getOrderAmount()), "待支付订单暂不支持金额修改，您可以重新下单");
        }
    }

    /**
     * 服务周期计算
     *
     * @param orderDto
     */
    private void setServicePeriod(CustomerOrderDto orderDto) {
        // The real period end is the order creation time, or now when absent, passed with
        // realServicePeriod to DateUtil.addMonthsToDate. The free period end always starts from
        // now. Example: an older order with real 12 and free 3 gets its real end from its creation
        // time plus 12, but its free end from the current time plus 3.
        Date now = new Date();
        Date realStartTime = orderDto.getOrderCreateTime() != null ? orderDto.getOrderCreateTime() : now;
        orderDto.setRealServicePeriodTime(DateUtil.addMonthsToDate(realStartTime, orderDto.getRealServicePeriod()));
        orderDto.setFreeServicePeriodTime(DateUtil.addMonthsToDate(now, orderDto.getFreeServicePeriod()));
    }

    /**
     * Wraps the remote existence check; any exception is logged and read as not existing.
     */
    private Boolean checkOrderExist(String orderNo) {
        Boolean exist = false;
        try {
            exist = ccCustomerOrderService.checkOrderExist(orderNo);
        } catch (Exception e) {
            log.error("调用校验订单号是否存在接口失败：:", e);
            exist = false;
        }
        return exist;
    }


    /**
     * Maps the DTO to the create or delete request via a bean copy. It defaults isContainPhysical
     * to false, sets the MANUAL entry method and takes createTime from orderCreateTime. It adds
     * the filtered dynamic columns, joins voucher URLs with commas (a and b give "a,b"), sets the
     * delivery address, and writes a missing userId as -1.
     */
    private OrderReq convertOrderDtoToOrderReq(CustomerOrderDto orderDto, EntryOrderConfigresp orderConfigResp) {
        OrderReq orderReq = new OrderReq();
        BeanUtils.copyProperties(orderDto, orderReq);
        if (orderReq.getIsContainPhysical() == null) {
            orderReq.setIsContainPhysical(false);
        }
        orderReq.setEntryMethod(OrderEntryMethodEnum.MANUAL.getValue());
        orderReq.setCreateTime(orderDto.getOrderCreateTime());
        orderReq.setDynamicColValue(buildDynamicColValue(orderDto, orderConfigResp));
        String comineUrl = CollectionUtils.isNotEmpty(orderDto.getPaymentVoucherUrlList()) ? String.join(",", orderDto.getPaymentVoucherUrlList()) : null;
        orderReq.setPaymentVoucherUrl(comineUrl);
        orderReq.setDeliveryAddress(orderDto.getReceiveAddress());
        orderReq.setUserId(Objects.isNull(orderDto.getUserId()) ? -1L : orderDto.getUserId());
        if (CollectionUtils.isNotEmpty(orderDto.getOrderSkuListReqs())) {
            // For SKUs not from a connected system, a non-blank outProductId replaces skuNo. This
            // edits the SKU objects in orderDto itself, and the same list is handed to orderReq.
            for (OrderSkuListReq req : orderDto.getOrderSkuListReqs()) {
                // 只处理非系统对接的商品
                if (GoodsOrderSource.isFromSystem(req.getSource())) {
                    continue;
                }
                if (StringUtils.isNotBlank(req.getOutProductId())) {
                    req.setSkuNo(req.getOutProductId());
                }
            }
        }
        orderReq.setOrderSkuListReqs(orderDto.getOrderSkuListReqs());
        orderReq.setStatus(orderDto.getOrderStatus());
        orderReq.setSchoolId(orderDto.getNetSchoolId());
        orderReq.setPayGroupKey(orderDto.getPayGroupKey());
        log.info("build add order param:{}", JSON.toJSONString(orderReq));
        return orderReq;
    }

    /**
     * Keeps only submitted dynamic values whose key is configured and whose value is non-blank. No
     * configuration, no configured fields or no submitted values give an empty list. Example:
     * configured keys k1 and k2 with submitted k1=x, k2 blank and k3=y leave only k1=x.
     */
    private List<ExtendFieldDto> buildDynamicColValue(CustomerOrderDto orderDto, EntryOrderConfigresp orderConfigResp) {
        if (Objects.isNull(orderConfigResp)) {
            log.warn("后端没有订单配置项");
            return Lists.newArrayList();
        }
        log.info("前端传入的动态字段：:{}; 数据库解析的动态字段：{}", orderDto.getDynamicFieldValue(), orderConfigResp.getExtendField());
        if (CollectionUtils.isEmpty(orderConfigResp.getExtendField())) {
            log.warn("后端没有配置动态字段属性：{}", JSON.toJSONString(orderConfigResp));
            return Lists.newArrayList();
        }
        List<String> dynamicKeys = orderConfigResp.getExtendField().stream().map(DynamicFieldDto::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orderDto.getDynamicFieldValue()) || CollectionUtils.isEmpty(dynamicKeys)) {
            return Lists.newArrayList();
        }
        List<ExtendFieldDto> dynamicColValue = orderDto.getDynamicFieldValue().stream().map(item -> {
            if (dynamicKeys.contains(item.getKey()) && StringUtils.isNotBlank(item.getValue())) {
                return item;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        log.info("add order orderNo:{},dynamicFiledValue:{}", orderDto.getOrderNo(), JSON.toJSONString(dynamicColValue));
        return dynamicColValue;
    }

    /**
     * 获取是否需要对当前手机号加密操作
     *
     * @return
     */
    private boolean isNeedEncryptMobile() {
        // Reads the mobile-encryption setting for the logged-in user's business.
        return settingService.getMobileEncrypt(LoginUtils.getCurrentUserBizId());
    }

    /**
     * Loads one order by its id, then fills the achievement department name, the consultant's user
     * name and SPU data for each SKU. A missing order raises BUSINESS_ERROR.
     */
    public OrderListResp orderDetail(CustomerOrderDto param) {
        Preconditions.checkArgument(StringUtils.isNotBlank(param.getId()), "订单num 不能为空");
        OrderListResp orderListResp = ccCustomerOrderService.customerOrdDetail(param.getId());
        if (Objects.isNull(orderListResp)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前订单信息未找到");
        }
        // 处理部门
        if (Objects.nonNull(orderListResp.getAchieveDepartId())) {
            // The department name is looked up in the order's own business; an empty result leaves
            // achieveDepartDesc as returned.
            Map<Long, String> nameByIds = nodeService.getNameByIds(orderListResp.getBizId(), Sets.newHashSet(orderListResp.getAchieveDepartId()));
            if (MapUtils.isNotEmpty(nameByIds)) {
                orderListResp.setAchieveDepartDesc(nameByIds.get(orderListResp.getAchieveDepartId()));
            }
        }
        // 业绩归属人
        orderListResp.setConsultantName(userMapper.getUserNameByUserId(orderListResp.getConsultantId()));
        // 补充商品信息
        Set<String> skuNos = orderListResp.getSkuList().stream().map(OrderSkuResp::getSkuNo).collect(Collectors.toSet());
        List<ShopSpu> shopSpus = shopSpuMapper.selectByProductIds(skuNos);
        if (CollectionUtils.isNotEmpty(shopSpus)) {
            Map<String, ShopSpu> productId2ShopSpuMap = shopSpus.stream().collect(Collectors.toMap(ShopSpu::getProductId, Functions.identity(), (u, v) -> v));
            for (OrderSkuResp resp : orderListResp.getSkuList()) {
                ShopSpu shopSpu = productId2ShopSpuMap.get(resp.getSkuNo());
                if (shopSpu != null) {
                    resp.setSource(shopSpu.getSource());
                    resp.setNeedAddress(JSONObject.parseObject(shopSpu.getSpuBody()).getInteger("needAddress"));
                    if (StringUtils.isNotBlank(shopSpu.getCourseFormat())) {
                        resp.setCourseFormats(Arrays.asList(shopSpu.getCourseFormat().split(",")));
                    }
                    if (StringUtils.isNotBlank(shopSpu.getLivePlatform())) {
                        resp.setLivePlatforms(Arrays.asList(shopSpu.getLivePlatform().split(",")));
                    }
                }
            }
        }

        return orderListResp;
    }

    /**
     * Reassigns the listed orders to a user, a department or both, each resolved by its num; an
     * unknown num fails the precondition. bizId comes from whichever was resolved last, so when
     * both are given the department's business is used. An id not given is passed to batchUpdate
     * as null.
     */
    public void orderAssignUpdate(OrderAssignUpdateReq req) {
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getAssignUserId()) || StringUtils.isNotBlank(req.getAssignDeptId()), "业绩归属不能为空");

        Long assignUserId = null;
        Long bizId = null;
        if (StringUtils.isNotBlank(req.getAssignUserId())) {
            User user = userMapper.getUserByNum(req.getAssignUserId());
            Preconditions.checkArgument(user != null, "业绩归属人不存在");
            bizId = user.getBizId();
            assignUserId = user.getId();
        }
        Long assignDeptId = null;
        if (StringUtils.isNotBlank(req.getAssignDeptId())) {
            Organization organization = organizationMapper.getByNum(req.getAssignDeptId());
            Preconditions.checkArgument(organization != null, "业绩归属部门不存在");
            bizId = organization.getBizId();
            assignDeptId = organization.getId();
        }
        ccCustomerOrderService.batchUpdate(bizId, req.getOrderNos(), assignUserId, assignDeptId);
    }

    /**
     * Order numbers are the prefix "dd" followed by an id from ObjectIdUtil.generateId.
     */
    public String getOrderNo() {
        return "dd" + objectIdUtil.generateId();
    }

    /**
     * Sets permission flags for a list of orders using one batched pay-record count query. Every
     * order starts with edit, delete and inner-pay false. An order with at least one pay record is
     * marked useInnerPay and can then be neither edited nor deleted.
     */
    public void setOrderOpParams(List<OrderListResp> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        List<String> orderNos = list.stream().map(OrderListResp::getOrderNo).collect(Collectors.toList());
        Map<String, Integer> recordCountMap = payRecordMapper.queryPayRecordCountMap(orderNos);
        for (OrderListResp order : list) {
            order.setEnableEdit(false);
            order.setEnableDel(false);
            order.setUseInnerPay(false);
            // Orders absent from the count map count as 0 pay records.
            if (recordCountMap.getOrDefault(order.getOrderNo(), 0) > 0) {
                order.setUseInnerPay(true);
            }
            // Only orders with isEntry 1 can get the flags. Delete needs the creator to be among
            // the current user's managed users; edit needs the creator to be the current user.
            // Example: an entry order without pay records, created by the current user who is also
            // in the managed set, gets both.
            if (order.getIsEntry() != null && order.getIsEntry() == 1) {
                // 删除
                if (manageUserIds.contains(order.getCreateBy()) && !order.isUseInnerPay()) {
                    order.setEnableDel(true);
                }
                // 编辑
                if (userInfo.getId().equals(order.getCreateBy()) && !order.isUseInnerPay()) {
                    order.setEnableEdit(true);
                }
            }
        }

    }

    /**
     * Derives business, corp, net school and pay group key from the SPU of the given product,
     * overriding whatever the order carried. The key is first looked up for the SPU's business and
     * school. If blank and that business is not the main one, the main business is tried with the
     * same school. Still blank raises BUSINESS_ERROR, with business and school appended when the
     * school is known.
     */
    private void paddingNetSchoolIdAndPayGroupKey(CustomerOrderDto orderDto, String skuNo, Long operatorBizId) {
        // 设置正确的校区和企业
        ShopSpu shopSpu = shopSpuMapper.queryByProductId(skuNo);
        String corpId = businessCustomerMapper.getCorpIdById(shopSpu.getBizId());
        orderDto.setNetSchoolId(shopSpu.getNetSchoolId());
        orderDto.setBizId(shopSpu.getBizId());
        orderDto.setCorpId(corpId);
        boolean isMainBiz = scrmBizService.isMainBiz(shopSpu.getBizId());
        String payGroupKey = organizationMapper.selectPayGroupKeyByBizIdAndSchoolId(shopSpu.getBizId(), shopSpu.getNetSchoolId());
        if (StringUtils.isBlank(payGroupKey)) {
            log.info("paddingNetSchoolIdAndPayGroupKey,payGroupKey is null,bizId:{},productId:{},netSchoolId:{}",
                    shopSpu.getBizId(), skuNo, shopSpu.getNetSchoolId());
            if (!isMainBiz) {
                payGroupKey = organizationMapper.selectPayGroupKeyByBizIdAndSchoolId(scrmBizService.getMainBizId(), shopSpu.getNetSchoolId());
            }
            if (StringUtils.isBlank(payGroupKey)) {
                // operatorBizId only appears in this log line; it plays no part in the lookup.
                log.info("paddingNetSchoolIdAndPayGroupKey,payGroupKey is null,bizId:{},productId:{},netSchoolId:{}",
                        operatorBizId, skuNo, shopSpu.getNetSchoolId());
                String errorMsg = "校区未配置支付商户，请先配置后，再录入订单";
                if (shopSpu.getNetSchoolId() != null) {
                    errorMsg = errorMsg + ":" + shopSpu.getBizId() + ":" + shopSpu.getNetSchoolId();
                }
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorMsg);
            }
        }
        orderDto.setPayGroupKey(payGroupKey);
    }

    /**
     * 设置商品信息：商品类型、课程形式、直播平台
     * @param list
     */
    public void setSpuInfo(List<OrderListResp> list) {
        // Batch version of the detail enrichment. It collects the non-blank SKU numbers of all
        // orders, queries SPUs once, and sets goods type, course formats and live platforms on
        // matching SKUs. Orders without SKUs, blank numbers and unmatched SKUs are left untouched.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Set<String> skuNos = Sets.newHashSet();
        for (OrderListResp orderListResp : list) {
            if (CollectionUtils.isEmpty(orderListResp.getSkuList())) {
                continue;
            }
            Set<String> skuNosList = orderListResp.getSkuList().stream()
                    .map(OrderSkuResp::getSkuNo)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(skuNosList)) {
                skuNos.addAll(skuNosList);
            }
        }
        if (CollectionUtils.isEmpty(skuNos)) {
            return;
        }
        log.info("setSpuInfo: skuNos:{}", skuNos);
        List<ShopSpu> shopSpus = shopSpuMapper.selectByProductIds(skuNos);
        if (CollectionUtils.isEmpty(shopSpus)) {
            log.info("setSpuInfo: no spu found:{}", skuNos);
            return;
        }
        // As in orderDetail, duplicate productIds keep the later SPU.
        Map<String, ShopSpu> productId2ShopSpuMap = shopSpus.stream().collect(Collectors.toMap(ShopSpu::getProductId, shopSpu -> shopSpu, (u, v) -> v));
        for (OrderListResp orderListResp : list) {
            if (CollectionUtils.isEmpty(orderListResp.getSkuList())) {
                continue;
            }
            for (OrderSkuResp orderSkuResp : orderListResp.getSkuList()) {
                if (StringUtils.isBlank(orderSkuResp.getSkuNo())) {
                    continue;
                }
                ShopSpu shopSpu = productId2ShopSpuMap.get(orderSkuResp.getSkuNo());
                if (shopSpu != null) {
                    orderSkuResp.setGoodsType(shopSpu.getNetSchoolGoodsType());
                    if (StringUtils.isNotBlank(shopSpu.getCourseFormat())) {
                        orderSkuResp.setCourseFormats(Arrays.asList(shopSpu.getCourseFormat().split(",")));
                    }
                    if (StringUtils.isNotBlank(shopSpu.getLivePlatform())) {
                        orderSkuResp.setLivePlatforms(Arrays.asList(shopSpu.getLivePlatform().split(",")));
                    }
                }
            }
        }
    }
}
