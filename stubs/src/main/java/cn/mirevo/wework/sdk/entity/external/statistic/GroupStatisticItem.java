/* Stand-in for the WeChat Work SDK (outside code): one owner's figures in groupchat/statistic. */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GroupStatisticItem {
    private String owner;
    private GroupStatisticData data;
}
