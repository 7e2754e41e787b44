/*
 * Declares the product operations offered to callers. These cover creating and updating products,
 * deleting them and taking them off sale, and looking up details either by product or by meeting.
 * The interface also provides list queries, counts per status, and linking a meeting to a product.
 * Finally, it supplies the option lists for exam types, course formats and live platforms used
 * when products are filled in.
 */
package com.syrizo.scrm.goods.service;

import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.goods.req.DetailByMeetingReq;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.goods.req.SpuDetailReq;
import com.syrizo.scrm.goods.req.SpuListQueryParam;
import com.syrizo.scrm.goods.req.SpuUpdateReq;
import com.syrizo.scrm.goods.resp.SpuDetailResp;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.goods.resp.SpuStatusStatisticResp;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;

import java.util.List;

public interface GoodsService {

    /**
     * 创建商品
     */
    void create(SpuCreateReq createReq);

    /**
     * 更新商品
     */
    void update(SpuUpdateReq updateReq);

    /**
     * 删除商品
     */
    void del(SpuProductIdReq productIdReq);

    /**
     * 下架商品
     */
    void deListing(SpuProductIdReq productIdReq);

    /**
     * 根据会议查询商品详情
     */
    SpuDetailResp detailByMeeting(DetailByMeetingReq meetingReq);

    /**
     * 查询商品详情
     */
    SpuDetailResp detail(SpuDetailReq detailReq);

    /**
     * 查询商品列表
     */
    List<SpuListItem> queryList(SpuListQueryParam queryParam);

    /**
     * 商品状态统计
     */
    SpuStatusStatisticResp statusCount();

    /**
     * 关联或解除关联会议
     */
    void updateMeetingGoods(String meetingProductId, ShopSpu relationId);

    // 查询网校考试类型
    List<ExamTypeDto> getExamTypes();

    // 根据考试类型ID查询具体的考试
    List<ExamTypeDto> getSpecificExams(IdDto req);

    /**
     * Returns the course format choices as plain strings.
     */
    List<String> getCourseFormat();

    /**
     * Returns the live platform choices as plain strings.
     */
    List<String> getLivePlatform();

}
