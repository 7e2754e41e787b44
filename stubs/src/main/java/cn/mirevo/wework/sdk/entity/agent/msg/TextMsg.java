/* Stand-in for the WeChat Work SDK (outside code): an app text message. */
package cn.mirevo.wework.sdk.entity.agent.msg;

import cn.mirevo.wework.sdk.entity.msg.Text;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TextMsg extends AgentMsg {
    private Text text;
}
