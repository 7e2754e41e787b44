/*
 * Pulls data for one appId page by page and tracks how much is stored, as a template whose source,
 * storage and paging subclasses supply. running guards a run with the instance monitor and a
 * distributed lock, then hands off to doBusiness. doBusiness works out a resume page from
 * getTotalNum and getPageSize, fetches pages through doPull, and passes each page with new data to
 * save. It ends by writing the new total and update time. paramMap is instance state that
 * setExtParamMap replaces for later runs.
 */
package com.syrizo.scrm.applet.service.shopdatasync;

import com.syrizo.scrm.applet.dto.PullResult;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.utils.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPullService {

    private static final Logger log = LoggerFactory.getLogger(AbstractPullService.class);

    @Autowired
    private DistributedLock lock;

    protected Map<String, Object> paramMap;

    /**
     * 拉取数据的业务标识
     */
    public abstract String getKey();

    public void setExtParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * doPull所需的开始拉取时间
     */
    public abstract String getStartTime(String appId);

    /**
     * 查询已存储的总数
     */
    public abstract int getTotalNum(String appId);

    /**
     * 保存已拉取到的数据的总数
     */
    public abstract void saveTotalNum(String appId, int totalNum);

    /**
     * 保存更新时间
     * 默认为空，如果其它业务模块需要可实现
     */
    public void saveUpdateTime(String appId, String updateTime) {
    }

    /**
     * Page size for doPull. It also sets the resume page and decides whether a page is the last
     * one, so it must stay above zero.
     */
    public abstract int getPageSize();

    private PullResult pullData(String appId, String startTime, String endTime, int curPage, int pageSize) {
        log.info("{} appId={} doPull, startTime={},endTime={},page={},pageSize={}", getKey(), appId, startTime, endTime, curPage, pageSize);
        PullResult result = doPull(appId, startTime, endTime, curPage, pageSize);
        return result;
    }

    public abstract PullResult doPull(String appId, String startTime, String endTime, int curPage, int pageSize);


    public synchronized void running(String appId) {
        log.info("pull data,key={}, appId={}", getKey(), appId);
        // Different businesses or apps get different lock keys, so they do not block each other.
        String key = getKey() + "$$" + appId;
        try {
            lock.lock(key, 20L, 60L, TimeUnit.SECONDS);

            doBusiness(appId);
        } catch (InterruptedException e) {
            log.error("lock with error", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("doBusiness with error", e);
        } finally {
            lock.unlock(key);
        }
    }

    private void doBusiness(String appId) {
        StopWatchDto recorder = new StopWatchDto(getKey(), true, log);
        // Taken once, so all pages share one time window and the same value is stored as the
        // update time.
        String endTime = DateUtil.dateToDateString(new Date());
        // Resume page: with 45 stored and page size 20, 45 / 20 = 2, which gives page 3. The
        // partly saved page is pulled again, and a page size of zero throws here.
        int curPage = getTotalNum(appId) / getPageSize() + 1;
        String startTime = getStartTime(appId);

        recorder.start("pullData");
        PullResult result = pullData(appId, startTime, endTime, curPage, getPageSize());
        recorder.stop();

        if (Objects.isNull(result)) {
            log.warn("result is null");
            recorder.print();
            return;
        }
        int counter = 0;
        boolean doWhile = true;
        recorder.start("getTotalNum");
        // Baseline that each page's reported total is compared with; it is not updated in the
        // loop.
        int currrentTotalNum = getTotalNum(appId);
        recorder.stop();
        recorder.start("loop");

        while (doWhile) {
            // A reported total of 60 against 45 stored means 15 new records. An equal or smaller
            // total ends the loop without saving.
            if (result.getTotalNum() > currrentTotalNum) {
                log.info("pull {},contains {} new data", result.getTotalNum(), result.getTotalNum() - currrentTotalNum);
                save(appId, result);
                // A full page means more may follow; a short page is taken as the last one. A null
                // result from a later page stores the whole pages saved so far and ends the run.
                if (result.getResultList().size() == getPageSize()) {
                    curPage += 1;
                    PullResult next = pullData(appId, startTime, endTime, curPage, getPageSize());
                    if (Objects.isNull(next)) {
                        log.warn("result is null, page={}", curPage);
                        saveTotalNum(appId, (curPage - 1) * getPageSize());
                        recorder.stop();
                        recorder.print();
                        return;
                    }
                    result = next;
                    doWhile = true;
                    log.info("continue pull {} data, startTime={},endTime={},curPage={},pageSize={}", getKey(), startTime, endTime, curPage, getPageSize());
                } else {
                    doWhile = false;
                }
            } else {
                doWhile = false;
                log.info("pull {} data empty, pullTotalNum={},totalNum={}", getKey(), result.getTotalNum(), getTotalNum(appId));
            }
            counter++;
        }

        recorder.stop();
        // The total and endTime are stored only when the last page's total exceeds the baseline,
        // so a run that finds nothing changes neither.
        if (result.getTotalNum() > currrentTotalNum) {
            recorder.start("save");
            saveTotalNum(appId, result.getTotalNum());
            // 保存更新时间
            saveUpdateTime(appId, endTime);
            recorder.stop();
        }
        recorder.print();
        log.info("pull {} data with {} times", getKey(), counter);
    }

    /**
     * Default only logs; subclasses override it to store each page with new data.
     */
    protected void save(String appId, PullResult result) {
        log.info("save {} with appId={},pullSize={}", getKey(), appId, result.getResultList().size());
    }

}
