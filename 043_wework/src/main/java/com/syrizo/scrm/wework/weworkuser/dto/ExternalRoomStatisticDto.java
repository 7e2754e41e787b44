/*
 * Carries three per-day StatisticResult series for external group chats (total, joined and quit),
 * each starting as an empty list that buildEmpty can pad with zero-count days.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.collect.Lists;
import lombok.Data;

import java.util.List;

@Data
public class ExternalRoomStatisticDto {

    private List<StatisticResult> totalWeworkRoomCountList;
    private List<StatisticResult> joinWeworkRoomCountList;
    private List<StatisticResult> quitWeworkRoomCountList;

    public ExternalRoomStatisticDto() {
        this.totalWeworkRoomCountList = Lists.newArrayList();
        this.joinWeworkRoomCountList = Lists.newArrayList();
        this.quitWeworkRoomCountList = Lists.newArrayList();
    }

    /**
     * Appends one zero-count entry per day to each list, in dayList order, and returns this;
     * entries already present stay, and an empty dayList changes nothing.
     */
    public ExternalRoomStatisticDto buildEmpty(List<String> dayList) {
        for (String dayStr : dayList) {
            StatisticResult statisticResult = new StatisticResult();
            statisticResult.setDay(dayStr);
            statisticResult.setCount(0);

            totalWeworkRoomCountList.add(statisticResult);
            joinWeworkRoomCountList.add(statisticResult);
            quitWeworkRoomCountList.add(statisticResult);
        }
        return this;
    }

}
