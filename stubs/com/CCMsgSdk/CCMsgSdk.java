/*
 * Stand-in for the live room's message SDK (com.CCMsgSdk), which no package registry serves; the
 * room's message server is not rebuilt. The room is kept in memory.
 */
package com.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

public class CCMsgSdk {

    private static CCMsgSdk sInstance;

    private final List<String> mRoom = new ArrayList<String>();

    public static synchronized CCMsgSdk shareInstance() {
        if (sInstance == null) {
            sInstance = new CCMsgSdk();
        }
        return sInstance;
    }

    /** Puts the message into the room; 0 for success. */
    public synchronized int control(String msg, int messageId) {
        mRoom.add(msg);
        return 0;
    }

    /** What the room holds since the last fetch, in order; the room is emptied. */
    public synchronized List<String> fetchMessage() {
        List<String> messages = new ArrayList<String>(mRoom);
        mRoom.clear();
        return messages;
    }
}
