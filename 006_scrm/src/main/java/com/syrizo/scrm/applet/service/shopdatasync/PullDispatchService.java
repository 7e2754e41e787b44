/*
 * Declares two operations with no body here: sync takes no arguments and runAppSync acts on a
 * single appId.
 */
package com.syrizo.scrm.applet.service.shopdatasync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PullDispatchService {

    private static final Logger log = LoggerFactory.getLogger(PullDispatchService.class);

    public abstract void sync();

    public abstract void runAppSync(String appId);
}
