/*
 * Collects the messages Robolectric's ShadowLog recorded under the tag "Unity", in logging order,
 * so tests can check what the plugins sent to Unity.
 */
package com.cyreno;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What reached Unity: the UnityPlayer stand-in logs each UnitySendMessage as "object.method: message".
 */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Null when nothing was logged under that tag.
     */
    public static String last() {
        List<String> messages = sent();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
