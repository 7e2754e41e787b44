/* Stand-in for the customer centre's event dtos (outside code): what an event carries. */
package cn.mirevo.customer.center.dto.req.event;

import java.util.Date;
import java.util.List;
import cn.mirevo.customer.center.dto.req.follow.FormSubmitDto;
import lombok.Data;

@Data
public class EventData {
    private String accessNum;
    private String mobile;
    private Boolean newMobile;
    private EventModule module;
    private EventPage page;
    private EventSharer sharer;
    private EventVisitor visitor;
    private AccessInfo accessInfo;
    private List<FormSubmitDto> submitList;
    private String orderNo;
    private String orderType;
    private Long orderAmount;
    private Date createTime;
    /** Friend events: the contact and the member. */
    private String contactId;
    private String name;
    private String avatar;
    private String corpName;
    private String corpFullName;
    private Integer type;
    private Integer gender;
    private String remark;
    private List<String> weworkTagIds;
    private String weworkUserNum;
    private String weworkUserName;
    private String opUserId;
    private Integer addType;
    private Date addTime;
    private String state;
    private Date deletedTime;
    /** Room events: the room, the member and when and how they joined or quit. */
    private String weworkRoomId;
    private String memberId;
    private Date joinTime;
    private Integer joinScene;
    private Date quitTime;
    private Integer quitScene;
    private String ownerId;
}
