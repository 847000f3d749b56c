package com.tordeno.dev.glwg;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached the engine stand-in: its log lines under the tag "glwgame". */
final class EngineLog {
    static List<String> calls() {
        return messages("glwgame");
    }

    static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** Waits for a call that the GL thread makes, as queueEvent runs it there. */
    static void await(String call) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (calls().contains(call))
                return;
            Thread.sleep(10);
        }
        fail("the engine got no " + call + ", only " + calls());
    }
}
