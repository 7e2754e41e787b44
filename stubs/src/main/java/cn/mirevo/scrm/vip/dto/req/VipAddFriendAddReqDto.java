/* Stand-in for the VIP (营销宝) service's request dtos (outside code): a batch add-friend task run by the VIP client. */
package cn.mirevo.scrm.vip.dto.req;

import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import java.util.List;
import java.util.Set;
import lombok.Data;

@Data
public class VipAddFriendAddReqDto {
    private Long bizId;
    private String corpId;
    private String taskName;
    /** The members who add: wework user numbers. */
    private List<String> weworkUserNums;
    private Integer addType;
    private Set<TelAndRemarkDto> telAndRemarkDtos;
    private Boolean isMarketingSop;
    private Integer isDistinct;
    /** The creator. */
    private Long userId;
    private Integer taskType;
    private Integer allocType;
    private String friendRemark;
    private TelAddFriendWelcomeDto friendWelcome;
    private Set<String> tagIds;
}
