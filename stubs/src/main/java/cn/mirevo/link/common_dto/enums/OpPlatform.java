/* Stand-in for the link service's common enums (outside code): where an operation was started. */
package cn.mirevo.link.common_dto.enums;

public enum OpPlatform {
    /** The management back end (this program). */
    MANAGER(1),
    /** The member's own phone. */
    PHONE(2);

    private final int type;

    OpPlatform(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
