/*
 * Stand-in for the push client SDK's message (com.netease.push.utils), which no package registry
 * serves: a notification's title, text and extra data, carried in an intent's extras.
 */
package com.netease.push.utils;

import android.app.Activity;
import android.content.Intent;

public class NotifyMessage {

    private static final String EXTRA_TITLE = "com.netease.push.title";
    private static final String EXTRA_MSG = "com.netease.push.msg";
    private static final String EXTRA_EXT = "com.netease.push.ext";

    private final String mTitle;
    private final String mMsg;
    private final String mExt;

    public NotifyMessage(String title, String msg, String ext) {
        mTitle = title;
        mMsg = msg;
        mExt = ext;
    }

    /** The message in the intent, or null when it carries none. */
    public static NotifyMessage getFrom(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_MSG)) {
            return null;
        }
        return new NotifyMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MSG),
                intent.getStringExtra(EXTRA_EXT));
    }

    public static NotifyMessage getFrom(Activity activity) {
        return getFrom(activity.getIntent());
    }

    public void putTo(Intent intent) {
        intent.putExtra(EXTRA_TITLE, mTitle);
        intent.putExtra(EXTRA_MSG, mMsg);
        intent.putExtra(EXTRA_EXT, mExt);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getExt() {
        return mExt;
    }
}
