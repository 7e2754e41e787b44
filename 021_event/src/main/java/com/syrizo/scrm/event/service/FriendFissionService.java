/*
 * Declares a check on a MarketingPlan, no-argument getters for a Welcome, a remark format and
 * tags, an invite counter and a tag log writer.
 */
package com.syrizo.scrm.event.service;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.event.service.dto.Welcome;

import java.util.List;

public interface FriendFissionService {


    boolean isMarketingEndTime(MarketingPlan marketingPlan);

    boolean isMarketingNoReward();


    Welcome getWelcome();

    String getRemarkFormat();

    List<String> getTags();

    boolean onDelFollowUser();

    void incrInviteCount();

    void addTagLog(List<String> tagIds, String tagRemark);
}
