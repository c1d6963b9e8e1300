/*
 * Stand-in for the game's channel SDK (com.netease.ntunisdk.base), which no package registry
 * serves and which is not rebuilt. Sharing is handed on to the device as Android's ACTION_SEND;
 * its result comes back through the activity and ends the share.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SdkMgr {

    public static final int REQUEST_SHARE = 0x5348;

    // The apps behind the platform names that ntHasPlatform is asked about.
    private static final Map<String, String> PLATFORM_PACKAGES = new HashMap<String, String>();
    static {
        PLATFORM_PACKAGES.put("Yixin", "im.yixin");
        PLATFORM_PACKAGES.put("Weibo", "com.sina.weibo");
        PLATFORM_PACKAGES.put("Weixin", "com.tencent.mm");
        PLATFORM_PACKAGES.put("QQ", "com.tencent.mobileqq");
        PLATFORM_PACKAGES.put("TikTok", "com.zhiliaoapp.musically");
        PLATFORM_PACKAGES.put("douyinshare", "com.ss.android.ugc.aweme");
        PLATFORM_PACKAGES.put("Godlike", "com.netease.godlike");
        PLATFORM_PACKAGES.put("xhsshare", "com.xingin.xhs");
    }

    private static SdkMgr sInst;

    private Activity mActivity;
    private OnShareListener mShareListener;
    private String mShareMessage;
    private final Map<String, String> mProps = new HashMap<String, String>();

    public static synchronized SdkMgr getInst() {
        if (sInst == null) {
            sInst = new SdkMgr();
        }
        return sInst;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * This stub ignores threadMode and calls the listener on whatever thread ends the share,
     * unlike the channel SDK, which uses threadMode to choose the thread its callbacks run on.
     */
    public void setShareListener(OnShareListener listener, int threadMode) {
        mShareListener = listener;
    }

    public String getPropStr(String key) {
        return mProps.get(key);
    }

    /** Whether the app of that platform is installed on the device. */
    public boolean ntHasPlatform(String name) {
        String packageName = PLATFORM_PACKAGES.get(name);
        if (packageName == null) {
            return false;
        }
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void ntShare(ShareInfo info) {
        mShareMessage = "channel=" + info.getShareChannel() + "&type=" + info.getType();
        // A token for live streaming needs the channel's server, which is not here.
        if ("TYPE_GET_RTMP".equals(info.getType())) {
            finishShare(false);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        String text = info.getText() == null ? "" : info.getText();
        if (info.getLink() != null) {
            text = text.isEmpty() ? info.getLink() : text + "\n" + info.getLink();
        }
        send.putExtra(Intent.EXTRA_SUBJECT, info.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.setType("text/plain");
        try {
            if (info.getVideoUrl() != null) {
                send.putExtra(Intent.EXTRA_STREAM, Uri.parse(info.getVideoUrl()));
                send.setType("video/*");
            } else if (info.getShareBitmap() != null) {
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveBitmap(info.getShareBitmap(), "share_image.png")));
                send.setType("image/*");
            } else if (info.getImage() != null && new File(info.getImage()).isFile()) {
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(info.getImage())));
                send.setType("image/*");
            }
            if (info.getShareThumb() != null) {
                send.putExtra("thumb", info.getShareThumb());
            }
            if (info.getTemplateId() != null) {
                send.putExtra("template_id", info.getTemplateId());
                send.putStringArrayListExtra("to_users", new ArrayList<String>(info.getToUserList()));
            }
            mActivity.startActivityForResult(info.isShowShareDialog() ? Intent.createChooser(send, info.getTitle()) : send,
                    REQUEST_SHARE);
        } catch (IOException | ActivityNotFoundException e) {
            finishShare(false);
        }
    }

    /** The activity's results: a share's own result ends it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE && mShareMessage != null) {
            finishShare(resultCode == Activity.RESULT_OK);
        }
    }

    private void finishShare(boolean success) {
        mProps.put("NT_CALLBACK_MESSAGE", mShareMessage);
        mShareMessage = null;
        if (mShareListener != null) {
            mShareListener.onShareFinished(success);
        }
    }

    private File saveBitmap(Bitmap bitmap, String name) throws IOException {
        File file = new File(mActivity.getExternalCacheDir(), name);
        FileOutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        return file;
    }
}
