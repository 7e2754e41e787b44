/*
 * Produces 64-bit ids that grow with time. Each id packs the milliseconds since EPOCH, the service
 * id, the machine id and a per-millisecond sequence into fixed bit fields. nextId is synchronized,
 * so one instance hands out distinct ids to all threads. Separate instances stay distinct only
 * when their service and machine id pairs differ.
 */
package com.syrizo.scrm.common.utils;

/**
 * 雪花算法id生成器：41位毫秒时间戳 + 5位服务id + 5位机器id + 12位序列号
 */
public class IdGen {
    private static final long EPOCH = 1577836800000L; // 2020-01-01
    private static final long SERVICE_BITS = 5L;
    private static final long MACHINE_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Evaluates to 31, the largest value five bits hold; the constructor checks both ids against
     * it.
     */
    private static final long MAX_ID = ~(-1L << SERVICE_BITS);
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long serviceId;
    private final long machineId;
    private long sequence;
    private long lastTimestamp = -1L;

    public IdGen(long serviceId, long machineId) {
        if (serviceId < 0 || serviceId > MAX_ID || machineId < 0 || machineId > MAX_ID) {
            throw new IllegalArgumentException("serviceId and machineId must be between 0 and " + MAX_ID);
        }
        this.serviceId = serviceId;
        this.machineId = machineId;
    }

    /** 下一个id */
    public synchronized long nextId() {
        long now = System.currentTimeMillis();
        if (now < lastTimestamp) {
            // 时钟回拨时沿用上次的时间戳
            now = lastTimestamp;
        }
        if (now == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // The sequence has wrapped to 0 after 4096 ids in the same millisecond. The loop spins
            // until the clock passes lastTimestamp, so no id repeats.
            if (sequence == 0) {
                while (now <= lastTimestamp) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = now;
        // The timestamp moves up 22 bits, the service id 17 and the machine id 12, leaving the low
        // 12 bits for the sequence.
        return ((now - EPOCH) << (SERVICE_BITS + MACHINE_BITS + SEQUENCE_BITS))
                | (serviceId << (MACHINE_BITS + SEQUENCE_BITS))
                | (machineId << SEQUENCE_BITS)
                | sequence;
    }

    /** 下一个编号（id的字符串形式） */
    public String getNum() {
        return String.valueOf(nextId());
    }
}
