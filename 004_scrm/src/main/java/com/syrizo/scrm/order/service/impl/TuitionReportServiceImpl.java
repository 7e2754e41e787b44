/*
 * Builds the rows of a tuition report and fills in their descriptive fields. The business scope
 * comes from the logged-in user, or from the request itself on export. An optional product-name
 * filter is first resolved to product ids through an Elasticsearch product index. tuitionReport
 * then takes a page of rows from the customer order service and makes one pass over them to
 * collect distinct ids. It runs one batched lookup per source (departments, products, schools,
 * regions, exams, pay groups, refunds) and makes a second pass to write the names and codes onto
 * each row. The page info is written back into the request, so callers read paging from req after
 * the call returns.
 */
package com.syrizo.scrm.order.service.impl;

import cn.mirevo.customer.center.dto.req.TuitionReportReq;
import cn.mirevo.customer.center.dto.resp.TuitionReportDto;
import cn.mirevo.customer.center.dto.resp.TuitionReportRespDto;
import cn.mirevo.customer.center.enums.TuitionReportTypeEnum;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.dto.response.PayConfigChannelItem;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.RefundMchInfo;
import cn.mirevo.pay.business.service.ScrmPayConfigService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.order.service.TuitionReportService;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;
import com.syrizo.scrm.system.dto.response.SchoolInfo;
import com.syrizo.scrm.system.dto.response.SchoolListRespDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TuitionReportServiceImpl implements TuitionReportService {
    private static final Logger log = LoggerFactory.getLogger(TuitionReportServiceImpl.class);

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    @Autowired
    private ScrmPayConfigService scrmPayConfigService;

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private ShopSpuMapper shopSpuMapper;

    /**
     * Name of the Elasticsearch index that holds the shop products searched by queryProductIds.
     */
    @Value("${scrm.elasticsearch.shopProductIndex}")
    private String shopProductIndex;

    /**
     * Mapping type set on every product search request.
     */
    private static final String TYPE = "doc";

    /**
     * Data-source label for net-school products, and also for rows whose product cannot be found.
     */
    public static final String DATA_SOURCE_NET_SCHOOL = "网校";
    /**
     * Data-source label for products whose source is anything other than net school.
     */
    private static final String DATA_SOURCE_SCRM = "SCRM";

    /**
     * Mutates req as a side channel: it sets bizId and the main-business flags on interactive
     * calls, sets skuNos when filtering by name, and always sets pageDto before returning.
     */
    @Override
    public List<TuitionReportDto> tuitionReport(TuitionReportReq req) {
        log.info("tuitionReport,req:{}", req);
        Long bizId;
        // Export requests keep the bizId and exclusion settings they carry. Otherwise any
        // caller-supplied bizId is overwritten with the logged-in user's business.
        if (!Objects.equals(Boolean.TRUE, req.getIsExport())) {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            req.setBizId(userInfo.getBizId());
            bizId = userInfo.getBizId();
            // 主体管理
            boolean isMainBiz = scrmBizService.isMainBiz(userInfo.getBizId());
            req.setIsMainBizId(isMainBiz);
            // For a main business the product search excludes the listed businesses instead of
            // restricting to one bizId.
            if (isMainBiz) {
                req.setExcludeBizIds(scrmBizService.excludeBizIds());
            }
        } else {
            bizId = req.getBizId();
        }
        if (StringUtils.isNotBlank(req.getProductNameQuery())) {
            // Strips only one bracketed prefix at the very start, e.g. "【Promo】Math A" becomes
            // "Math A", while "Math 【A】" is left unchanged.
            String productName = req.getProductNameQuery().replaceFirst("^【[^】]*】", "");
            List<String> productIds = queryProductIds(req.getBizId(), req.getExcludeBizIds(), productName);
            // No matching product, or a failed search, returns an empty result without calling the
            // order service.
            if (CollectionUtils.isEmpty(productIds)) {
                log.info("根据请求参数未查询到满足条件的商品");
                return Collections.emptyList();
            }
            // The product ids become the sku filter, because a row's skuNo is the product id, as
            // the later productId2Spu lookup by skuNo shows.
            req.setSkuNos(productIds);
        }
        TuitionReportRespDto tuitionReportRespDto = ccCustomerOrderService.tuitionReportList(req);
        if(tuitionReportRespDto == null || CollectionUtils.isEmpty(tuitionReportRespDto.getTuitionReportDtos())) {
            log.info("根据查询条件req:{}未查询到记录", req);
            // An empty page object is set so that callers reading paging from req see no results.
            req.setPageDto(new PageDto());
            return Collections.emptyList();
        }
        req.setPageDto(tuitionReportRespDto.getPageDto());
        // Sets deduplicate the ids so that each batched lookup receives every distinct value once.
        // Only department ids and refund serial numbers are filtered for null or blank.
        Set<Long> deptIds = Sets.newHashSet();
        Set<String> productIds = Sets.newHashSet();
        Set<Long> schoolIds = Sets.newHashSet();
        Set<String> payGroupKeys = Sets.newHashSet();
        Set<String> refundSerialNos = Sets.newHashSet();
        for (TuitionReportDto tuitionReportDto : tuitionReportRespDto.getTuitionReportDtos()) {
            if (Objects.nonNull(tuitionReportDto.getAchieveDepartId())) {
                deptIds.add(tuitionReportDto.getAchieveDepartId());
            }
            productIds.add(tuitionReportDto.getSkuNo());
            schoolIds.add(tuitionReportDto.getSchoolId());
            payGroupKeys.add(tuitionReportDto.getPayGroupKey());
            if (StringUtils.isNotBlank(tuitionReportDto.getRefundSerialNo())) {
                refundSerialNos.add(tuitionReportDto.getRefundSerialNo());
            }
        }

        // Stays null when no row has a department id; the fill loop checks it with
        // MapUtils.isNotEmpty before use.
        Map<Long, String> deptId2NameMap = null;
        if (CollectionUtils.isNotEmpty(deptIds)) {
            deptId2NameMap = organizationMapper.queryIdNameMapByIds(deptIds);
        }

        // productIds is non-empty here, because the page holds at least one row.
        List<ShopSpu> shopSpus = shopSpuMapper.selectByProductIds(productIds);
        Map<String, ShopSpu> productId2Spu = Maps.newHashMap();
        Set<Long> examIds = Sets.newHashSet();
        for (ShopSpu shopSpu : shopSpus) {
            productId2Spu.put(shopSpu.getProductId(), shopSpu);
            // Exam type ids and specific exam ids share one set, so a single call resolves both
            // kinds of name.
            if(Objects.nonNull(shopSpu.getExamType())) {
                examIds.add(shopSpu.getExamType());
            }
            if(Objects.nonNull(shopSpu.getSpecificExam())) {
                examIds.add(shopSpu.getSpecificExam());
            }
        }
        Map<Long, String> netSchoolId2Name = Maps.newHashMap();
        Map<Long, String> schoolId2RegionNameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(schoolIds)) {
            // 调网校获取校区信息
            SchoolListRespDto schoolListRespDto = scrmNetSchoolService.schoolSimpleInfo(bizId, schoolIds);
            if (schoolListRespDto != null && CollectionUtils.isNotEmpty(schoolListRespDto.getData())) {
                for (SchoolInfo schoolInfo : schoolListRespDto.getData()) {
                    // The school id is narrowed to int and widened back to long, so that keys
                    // match the Long school ids on the rows.
                    netSchoolId2Name.put((long) schoolInfo.getId().intValue(), schoolInfo.getOrgName());
                }
            }
            List<SchoolRegionDto> schoolRegionDtos = scrmNetSchoolService.getSchoolRegionBySchoolIds(Lists.newArrayList(schoolIds), bizId);
            if (CollectionUtils.isNotEmpty(schoolRegionDtos)) {
                // Collectors.toMap throws IllegalStateException if two region entries share a
                // school id.
                schoolId2RegionNameMap = schoolRegionDtos.stream()
                        .collect(Collectors.toMap(SchoolRegionDto::getSchoolId, SchoolRegionDto::getOrgName));
            }
        }
        Map<Long, String> examId2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(examIds)) {
            List<ExamTypeDto> examInfos = scrmNetSchoolService.getExamTypeByIds(bizId, Lists.newArrayList(examIds));
            if (CollectionUtils.isNotEmpty(examInfos)) {
                // Also built with toMap, so a repeated exam id in the response throws rather than
                // picking one.
                examId2NameMap = examInfos.stream().collect(Collectors.toMap(ExamTypeDto::getId, ExamTypeDto::getExamTypeName));
            }
        }
        List<PayConfigGroupDto> payConfigGroupDtos = scrmPayConfigService.queryConfigGroupByGroupKeys(payGroupKeys);
        // One entry per pay group key; a repeated group key in the response throws
        // IllegalStateException.
        Map<String, List<PayConfigGroupItem>> payGroupKey2PayConfigGroupItems = payConfigGroupDtos.stream()
                .collect(Collectors.toMap(PayConfigGroupDto::getGroupKey, PayConfigGroupDto::getDetail));

        // Skips the remote call when no row carries a refund serial number.
        List<RefundMchInfo> refundMchInfos = refundSerialNos.isEmpty() ? Collections.emptyList() : scrmPayConfigService.getRefundMchInfo(refundSerialNos);
        Map<String, RefundMchInfo> refundSerialNo2RefundMchInfo = refundMchInfos.stream()
                .collect(Collectors.toMap(RefundMchInfo::getRefundSerialNo, refundMchInfo -> refundMchInfo));
        // 数据赋值
        for (TuitionReportDto tuitionReportDto : tuitionReportRespDto.getTuitionReportDtos()) {
            tuitionReportDto.setMerchantName(schoolId2RegionNameMap.get(tuitionReportDto.getSchoolId()));
            if (Objects.nonNull(tuitionReportDto.getAchieveDepartId()) && MapUtils.isNotEmpty(deptId2NameMap)) {
                tuitionReportDto.setAchieveDepartDesc(deptId2NameMap.get(tuitionReportDto.getAchieveDepartId()));
            }
            // Payment rows take their merchant code from the pay-group configuration. Every other
            // row type takes it from the merchant info of its refund serial number.
            if(TuitionReportTypeEnum.PAYMENT.getDesc().equals(tuitionReportDto.getBusinessDataType())) {
                List<PayConfigGroupItem> payConfigGroupItems = payGroupKey2PayConfigGroupItems.get(tuitionReportDto.getPayGroupKey());
                if(CollectionUtils.isNotEmpty(payConfigGroupItems)) {
                    // Indexes the group's items by pay channel type; with two items of the same
                    // channel type, the first one's mchId wins.
                    Map<Integer, PayConfigGroupItem> payGroupKey2PayConfigGroupItem = payConfigGroupItems.stream()
                        .collect(Collectors.toMap(PayConfigChannelItem::getPayChannelType, Function.identity(), (k, v) -> k));
                    if (payGroupKey2PayConfigGroupItem.containsKey(tuitionReportDto.getChannelType())) {
                        tuitionReportDto.setMerchantCode(payGroupKey2PayConfigGroupItem.get(tuitionReportDto.getChannelType()).getMchId());
                    }
                }
            } else {
                if(StringUtils.isNotBlank(tuitionReportDto.getRefundSerialNo())) {
                    RefundMchInfo refundMchInfo = refundSerialNo2RefundMchInfo.get(tuitionReportDto.getRefundSerialNo());
                    if(refundMchInfo != null) {
                        tuitionReportDto.setMerchantCode(refundMchInfo.getMchId());
                    }
                }
            }
            tuitionReportDto.setSchoolName(netSchoolId2Name.get(tuitionReportDto.getSchoolId()));
            ShopSpu shopSpu = productId2Spu.get(tuitionReportDto.getSkuNo());
            // With no product, the row is labelled net school and keeps no sku, exam, course or
            // platform details, because continue skips the rest of the loop.
            if(shopSpu == null) {
                log.error("根据商品id:{}未查询到商品信息", tuitionReportDto.getSkuNo());
                tuitionReportDto.setDataSource(DATA_SOURCE_NET_SCHOOL);
                continue;
            }
            if (GoodsOrderSource.NET_SCHOOL.getSource() == shopSpu.getSource()) {
                tuitionReportDto.setDataSource(DATA_SOURCE_NET_SCHOOL);
            } else {
                tuitionReportDto.setDataSource(DATA_SOURCE_SCRM);
            }
            // The sku name is the "title" property of the JSON held in spuBody.
            String skuName = ((String) JSON.parseObject(shopSpu.getSpuBody()).get("title"));
            tuitionReportDto.setSkuName(skuName);
            if(Objects.nonNull(shopSpu.getExamType())) {
                tuitionReportDto.setExamTypeName(examId2NameMap.get(shopSpu.getExamType()));
            }
            if(Objects.nonNull(shopSpu.getSpecificExam())) {
                tuitionReportDto.setSpecificExamName(examId2NameMap.get(shopSpu.getSpecificExam()));
            }
            // Course format and live platform are overwritten only by non-blank product values, so
            // existing row values otherwise remain.
            if(StringUtils.isNotBlank(shopSpu.getCourseFormat())) {
                tuitionReportDto.setCourseFormat(shopSpu.getCourseFormat());
            }
            if(StringUtils.isNotBlank(shopSpu.getLivePlatform())) {
                tuitionReportDto.setLivePlatform(shopSpu.getLivePlatform());
            }
        }
        // Returns the same row objects received from the order service, now mutated in place.
        return tuitionReportRespDto.getTuitionReportDtos();
    }

    /**
     * With a non-empty exclusion list it searches every business except those and ignores bizId.
     * Otherwise it searches only bizId. The title query matches the phrase, with its last word
     * treated as a prefix.
     */
    public List<String> queryProductIds(Long bizId, List<Long> excludeBizIds, String productNameQuery) {
        log.info("queryProductIds bizId: {},excludeBizIds:{}, productNameQuery:{}", bizId, excludeBizIds, productNameQuery);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (CollectionUtils.isNotEmpty(excludeBizIds)) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("bizId", excludeBizIds));
        } else {
            queryBuilder.must(QueryBuilders.termQuery("bizId", bizId));
        }
        if (StringUtils.isNotBlank(productNameQuery)) {
            queryBuilder.must(QueryBuilders.matchPhrasePrefixQuery("title", productNameQuery));
        }

        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("productId.keyword");

        SearchRequest searchRequest = new SearchRequest(shopProductIndex);
        // The mapping type is required on the request alongside the index name.
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);

        searchSourceBuilder.aggregation(aggregationBuilder);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder);
    }

    /**
     * Returns an empty list when the search throws IOException, so a failed search is
     * indistinguishable from no match.
     */
    private List<String> executeQueryAndDealResult(SearchRequest searchRequest, SearchSourceBuilder searchSourceBuilder) {
        // Every matching product is read, up to Elasticsearch's default max_result_window of 10000 hits.
        searchSourceBuilder.size(10000);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
        }

        List<String> productIds = Lists.newArrayList();
        if (Objects.isNull(searchResponse)) {
            return productIds;
        }

        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();

        // Each hit's source is parsed as a ProductEsModel and its productId is appended; repeated
        // ids are not removed.
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            ProductEsModel productEsModel = JSON.parseObject(sourceAsString, ProductEsModel.class);
            productIds.add(productEsModel.getProductId());
        });
        return productIds;
    }
}
