/*
 * Drives SearchIndexSyncTimerTask with a proxy synchronizer. The proxy records the time and the
 * deletions flag of each sync and throws on the second call. The test waits up to ten seconds for
 * six runs, then checks the deletions cadence and the spacing between runs.
 */
package com.torneno.rdbms.common.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.search.SearchEngineException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.Test;

public class SearchIndexSyncTimerTaskTest {

  @Test
  public void syncsOnItsPeriodKeepsTheDeletionsCadenceAndReschedulesAfterAnError() throws Exception {
    SyncConfig cfg = new SyncConfig(0, 0, 10, false, 10);
    List<Boolean> deletionsPerRun = Collections.synchronizedList(new ArrayList<Boolean>());
    List<Long> runTimes = Collections.synchronizedList(new ArrayList<Long>());
    // The dynamic proxy answers only getSyncConfig, toString and sync; any other call throws, so
    // the test exposes which methods the task uses.
    SearchIndexSynchronizer sis = (SearchIndexSynchronizer) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { SearchIndexSynchronizer.class }, (proxy, m, args) -> {
          if (m.getName().equals("getSyncConfig")) {
            return cfg;
          }
          if (m.getName().equals("toString")) {
            return "synchronizer";
          }
          if (!m.getName().equals("sync")) {
            throw new UnsupportedOperationException(m.getName());
          }
          runTimes.add(System.currentTimeMillis());
          // cfg is built with deletions off, so a true recorded here means the task switched the
          // flag on in the shared config before calling sync.
          deletionsPerRun.add(cfg.isSyncDeletedObjects());
          if (deletionsPerRun.size() == 2) {
            throw new SearchEngineException("index unavailable", null);
          }
          return IndexUpdateStats.buildNoSync(null);
        });

    // A daemon timer cannot keep the JVM alive if scheduling hangs; it is cancelled once six runs
    // are seen or the wait runs out.
    Timer timer = new Timer(true);
    long start = System.currentTimeMillis();
    // The first run comes after 100 ms. Given 100 and 3, the asserts expect runs about 100 ms
    // apart, with deletions on every third run.
    timer.schedule(new SearchIndexSyncTimerTask("ds", sis, timer, 100, 3), 100);
    while (deletionsPerRun.size() < 6 && System.currentTimeMillis() - start < 10000) {
      Thread.sleep(20);
    }
    timer.cancel();

    // every third run syncs deletions; the failed second run did not stop the rescheduling
    assertEquals(Arrays.asList(false, false, true, false, false, true), new ArrayList<>(deletionsPerRun).subList(0, 6));
    for (int i = 1; i < 6; i++) {
      // The 95 ms bound instead of 100 leaves slack for timer jitter.
      assertTrue("runs one period apart: " + runTimes, runTimes.get(i) - runTimes.get(i - 1) >= 95);
    }
  }
}
