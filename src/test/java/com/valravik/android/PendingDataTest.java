/*
 * Exercises the offline queue: a message that finds no network is written as a file in
 * PendingData's storage directory, and a later sync sends it to the collector and empties the
 * queue. The tests cover a collector that is down or answers 500, a file that is not JSON, reading
 * one record by code prefix, emptying the queue, and pruning past a thousand files. Queue file
 * names start with the message code, so "e---" marks a queued event.
 */
package com.valravik.android;

import static com.valravik.android.TestSupport.app;
import static com.valravik.android.TestSupport.await;
import static com.valravik.android.TestSupport.queuedFiles;
import static com.valravik.android.TestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.storage.PendingData;
import com.valravik.android.storage.PreferenceStore;

import collector.Collector;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PendingDataTest extends TestSupport {
    @Before
    public void setUp() {
        // Installed already, so that the queue holds only what a test puts there.
        PreferenceStore.getInstance().putBoolean("installed", true);
    }

    @Test
    public void offlineMessageIsQueuedAndTheNextSyncSendsIt() throws Exception {
        AppContextHolder.start(app());
        TestSupport.setOnline(false);
        EventLogger.logEvent("Offline", new HashMap<String, Object>());
        // The post runs on a background thread, so the test waits until the failed send has queued
        // exactly one file.
        assertTrue(await(() -> queuedFiles().length == 1));
        // File names begin with the message code and "---", the same prefix that
        // readFirstWithPrefix matches on.
        assertTrue(queuedFiles()[0].getName().startsWith("e---"));

        TestSupport.setOnline(true);
        PendingData.startSync(app());
        assertTrue(await(() -> received(collector, "/e").size() == 1 && queuedFiles().length == 0));
        assertEquals("Offline", received(collector, "/e").get(0).json.getString("event"));
    }

    @Test
    public void syncAgainstACollectorThatIsDownOrFailsEndsAndKeepsTheFile() throws Exception {
        PyzePost.saveRecord(app(), "e", new JSONObject().put("event", "Queued"));
        collector.stop();
        // With the collector stopped, the send gets no answer; settle gives the sync time to end,
        // and the file must still be there.
        PendingData.startSync(app());
        TestSupport.settle();
        assertEquals(1, queuedFiles().length);

        // A server answering 500 is reached once: the sync stops at the error, answered counts a
        // single request, and the file is kept.
        HttpServer failing = TestSupport.answering(500, "");
        TestSupport.pointAt("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        PendingData.startSync(app());
        assertTrue(await(() -> TestSupport.answered.get() > 0));
        TestSupport.settle();
        failing.stop(0);
        assertEquals(1, TestSupport.answered.get());
        assertEquals(1, queuedFiles().length);

        // A working collector then receives the same record and the queue empties, so the file
        // survived both failures intact.
        collector = TestSupport.newCollector(new JSONObject());
        PendingData.startSync(app());
        assertTrue(await(() -> received(collector, "/e").size() == 1 && queuedFiles().length == 0));
    }

    @Test
    public void aQueuedFileThatIsNotJsonIsDroppedAndTheRestStillGoes() throws Exception {
        File dir = PendingData.getStorageDir(app());
        // A hand-written file in the queue's naming pattern holds text that is not JSON; the sync
        // must drop it and still send the valid record saved after it.
        java.nio.file.Files.write(new File(dir, "e---1000000000000---0").toPath(), "not json".getBytes());
        PyzePost.saveRecord(app(), "e", new JSONObject().put("event", "After"));
        PendingData.startSync(app());
        assertTrue(await(() -> received(collector, "/e").size() == 1 && queuedFiles().length == 0));
    }

    @Test
    public void readFirstWithPrefixReturnsAndDeletesOneRecord() throws Exception {
        PyzePost.saveRecord(app(), "x", new JSONObject().put("n", 1));
        PyzePost.saveRecord(app(), "y", new JSONObject().put("n", 2));
        // Only the "x" record is read and its file deleted, and the "y" file remains; a second
        // read finds no "x" record and returns an empty object rather than null.
        assertEquals(1, PendingData.readFirstWithPrefix(app(), "x").getInt("n"));
        assertEquals(1, queuedFiles().length);
        assertTrue(queuedFiles()[0].getName().startsWith("y---"));
        assertEquals(0, PendingData.readFirstWithPrefix(app(), "x").length());
    }

    @Test
    public void fileDeleteTaskEmptiesTheQueue() throws Exception {
        PyzePost.saveRecord(app(), "x", new JSONObject());
        PyzePost.saveRecord(app(), "y", new JSONObject());
        // FileDeleteTask runs off the calling thread, so the test waits for the queue to empty.
        new PendingData.FileDeleteTask().execute(app());
        assertTrue(await(() -> queuedFiles().length == 0));
    }

    @Test
    public void saveRecordPrunesPastAThousandFiles() throws Exception {
        File dir = PendingData.getStorageDir(app());
        // The 1005 files plus one saved record would make 1006, but the save is expected to leave
        // 1001, so the queue is cut back once it passes a thousand.
        for (int i = 0; i < 1005; i++) {
            assertTrue(new File(dir, "x---" + (1000000000000L + i) + "---" + i).createNewFile());
        }
        PyzePost.saveRecord(app(), "y", new JSONObject());
        assertEquals(1001, queuedFiles().length);
    }
}
