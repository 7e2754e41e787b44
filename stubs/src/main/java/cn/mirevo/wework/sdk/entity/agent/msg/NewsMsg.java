/* Stand-in for the WeChat Work SDK (outside code): an app news (articles) message. */
package cn.mirevo.wework.sdk.entity.agent.msg;

import cn.mirevo.wework.sdk.entity.msg.News;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class NewsMsg extends AgentMsg {
    private News news;
}
