/* Stand-in for the link service's common dtos (outside code): the base of every request sent to a member's phone client. */
package cn.mirevo.link.common_dto.dto;

import java.io.Serializable;

public class BaseRequest implements Serializable {
}
