/* Stand-in for the CRM's enums (outside code): how a new lead is allocated. */
package cn.mirevo.crm.common.enums;

public enum RawLeadsAllocRule {
    INNER_SYSTEM(1);

    private final int value;

    RawLeadsAllocRule(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
