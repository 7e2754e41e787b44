/* Stand-in for the link service's common enums (outside code): the kind of operation a request asks a member's phone client to run. */
package cn.mirevo.link.common_dto.enums;

public enum LinkOpType {
    /** Several messages (and a chat room notice) pushed to one target in one go. */
    BATCHPUSH
}
