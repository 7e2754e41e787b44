/*
 * Wraps Spring's StopWatch for optional timing in segments. start and stop act only when timing is
 * enabled, and print logs the pretty-printed segments at info level.
 */
package com.syrizo.scrm.common.dto;

import org.slf4j.Logger;
import org.springframework.util.StopWatch;

/**
 * 分段计时：start/stop 记录每段耗时，print 在开启时把各段耗时写进日志
 */
public class StopWatchDto {
    private final StopWatch stopWatch;
    private final boolean enabled;
    private final Logger log;

    public StopWatchDto(String id, boolean enabled, Logger log) {
        this.stopWatch = new StopWatch(id);
        this.enabled = enabled;
        this.log = log;
    }

    public void start(String taskName) {
        // Skips when a segment is already running, because StopWatch.start would throw
        // IllegalStateException; the new segment is then not timed.
        if (enabled && !stopWatch.isRunning()) {
            stopWatch.start(taskName);
        }
    }

    public void stop() {
        // StopWatch.stop throws when nothing is running, so this check makes an unpaired stop
        // harmless.
        if (enabled && stopWatch.isRunning()) {
            stopWatch.stop();
        }
    }

    public void print() {
        // A null logger turns printing off even when timing is enabled.
        if (enabled && log != null) {
            log.info(stopWatch.prettyPrint());
        }
    }
}
