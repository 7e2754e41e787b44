/* Stand-in for the WeChat Work SDK (outside code): a member of a corp as user/get and user/list answer it. */
package cn.mirevo.wework.sdk.entity.contact.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class UserInfo {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("open_userid")
    private String openUserId;
    private String name;
    private List<Integer> department;
    private List<Integer> order;
    @JsonProperty("is_leader_in_dept")
    private List<Integer> isLeaderInDept;
    @JsonProperty("main_department")
    private Integer mainDepartment;
    private String position;
    private String mobile;
    private Integer gender;
    private String email;
    private String avatar;
    @JsonProperty("thumb_avatar")
    private String thumbAvatar;
    private String telephone;
    private String alias;
    private Integer status;
    private String address;
    @JsonProperty("external_position")
    private String externalPosition;
    private ExtAttr extattr;
    @JsonProperty("external_profile")
    private Map<String, Object> externalProfile;
    @JsonProperty("qr_code")
    private String qrCode;
}
