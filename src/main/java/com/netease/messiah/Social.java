/*
 * Builds share requests for the SdkMgr share API and reports the results to native code. Each
 * public entry point takes an app_type constant. getSharePlatform turns it into a channel code,
 * and hasSharePlatformInstalled checks that the target is available. A ShareInfo is then filled
 * in, and ntShare is posted to the UI thread of the activity given to the constructor. The static
 * initializer loads the native library before the constructor calls NativeRegisterClass.
 * initialize must run before SdkMgr can deliver completions to onShareFinished and before
 * getInstance returns anything but null. Early rejections and completions both go back through
 * NativeOnShareEnd.
 */
package com.netease.messiah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnShareListener so that, once initialize has registered this object, SdkMgr reports
 * each finished share to onShareFinished.
 */
public class Social implements OnShareListener {
    private final String TAG = "Messiah Social";
    /**
     * Cap in pixels for the longest side of the full share bitmap. For example, checkShareBitmap
     * turns a 2560x1440 image into 1280x720 (s = 0.5).
     */
    private static final int MAX_SHARE_SIZE = 1280;
    /**
     * Longest side of the thumbnail. For example, getThumbBitmap turns a 600x300 image into 150x75
     * (s = 0.25).
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Guards initialize, so listener registration and publishing to instance happen once per
     * object.
     */
    private boolean m_is_init = false;
    /**
     * Written only by initialize, so it stays null until some object has been initialized.
     */
    public static Social instance;

    // 定义分享的目标平台
    public static final int SOCIAL_YIXIN = 1;
    public static final int SOCIAL_SINA_WEIBO = 2;
    public static final int SOCIAL_WEIXIN = 3;
    public static final int SOCIAL_FACEBOOK = 4;
    public static final int SOCIAL_TWITTER = 5;
    public static final int SOCIAL_FACEBOOK_MESSENGER = 6;
    public static final int SOCIAL_QQ = 7;
    public static final int SOCIAL_LINE = 8;
    public static final int SOCIAL_WHATSAPP = 9;
    public static final int SOCIAL_LINE_GAME = 10;
    public static final int SOCIAL_TIKTOK = 11;
    public static final int SOCIAL_DOUYIN = 12;
    public static final int SOCIAL_GODLIKE = 13;
    /**
     * This app_type value equals the channel code that getSharePlatform returns for it.
     */
    public static final int SOCIAL_XIAOHONGSHU = 313;
    /**
     * A channel code rather than an app_type. getSharePlatform returns it for SOCIAL_LINE_GAME.
     */
    private static final int NT_SHARE_TYPE_LINE_GAME = 300;

    /**
     * Used for runOnUiThread and for PackageManager lookups. It is set once, in the constructor.
     */
    private Activity m_context = null;

    public Social(Activity context) {
        m_context = context;
        NativeRegisterClass();
    }

    static {
        // Runs when the class is initialized, so the native library is loaded before the
        // constructor's NativeRegisterClass call or any other native method.
        System.loadLibrary("Game");
    }

    /**
     * Only logs when the field is unset and still returns null in that case, so callers must check
     * the result before using it.
     */
    public static Social getInstance() {
        Log.d("Social", "getSocial");
        if (instance == null) {
            Log.d("Social", "instance is null");
        }
        return instance;
    }

    public void initialize() {
        if (!m_is_init) {
            // The second argument is passed through to SdkMgr as given.
            SdkMgr.getInst().setShareListener(this, 1);
            m_is_init = true;

            // Publishing happens after listener registration, so getInstance never returns an
            // object that was not registered.
            instance = this;
        }
    }

    /**
     * Shrinks the decoded image so its longest side becomes THUMB_SIZE, with filtering on. Images
     * already that small, and null, are returned unchanged. Callers build the thumbnail before
     * checkShareBitmap because that method recycles its input whenever it scales.
     */
    private Bitmap getThumbBitmap(Bitmap b) {
        Bitmap res;

        if (b == null) {
            Log.d("Messiah Social", "thumb empty");
            return b;
        }

        int width = b.getWidth();
        int height = b.getHeight();
        float s = THUMB_SIZE / (float) Math.max(width, height);
        if (s < 1) {
            // The int casts truncate. For example, 1000x333 gives s = 0.15 and a 150x49 result,
            // because 333 * 0.15 = 49.95.
            res = Bitmap.createScaledBitmap(b, (int) (width * s), (int) (height * s), true);
        } else {
            res = b;
        }

        return res;
    }

    /**
     * Caps the longest side at MAX_SHARE_SIZE without filtering and returns null unchanged. When
     * it scales, it recycles the input, so callers must use only the returned bitmap from then on.
     */
    private Bitmap checkShareBitmap(Bitmap b) {
        if (b == null) {
            return b;
        }

        int width = b.getWidth();
        int height = b.getHeight();
        float s = MAX_SHARE_SIZE / (float) Math.max(width, height);
        if (s < 1) {
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(b, (int) (width * s), (int) (height * s), false);
            // The original is recycled as soon as the scaled copy exists, which frees the
            // full-size pixels before the share is posted.
            b.recycle();
            b = resizeBitmap;
        }

        return b;
    }

    public static native void NativeRegisterClass();
    /**
     * Within this class, status 999 marks a request rejected before sending. Status 0 or -1 comes
     * from onShareFinished, which always passes app_type 0.
     */
    public static native void NativeOnShareEnd(int app_type, int status, String detail);

    /**
     * Acts only for SOCIAL_FACEBOOK. Any other value returns without a callback. The request is
     * sent as a ShareInfo of type "TYPE_GET_RTMP" on that platform's channel.
     */
    public void fetchToken(int app_type) {
        if (app_type != SOCIAL_FACEBOOK) {
            return;
        }

        int nt_social_type = getSharePlatform(app_type, false);
        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareChannel(nt_social_type);
        shareInfo.setType("TYPE_GET_RTMP");

        // ntShare runs later on the UI thread, so this method returns before the request is made.
        // The ShareInfo is final so that the Runnable can capture it.
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkMgr.getInst().ntShare(shareInfo);
            }
        });
    }

    /**
     * Takes share fields as separate arguments. cycle picks the alternate channel code, but only
     * for SOCIAL_YIXIN, SOCIAL_WEIXIN and SOCIAL_QQ. Rejections are reported right away through
     * NativeOnShareEnd with status 999. A successful build is posted to ntShare, and its outcome
     * arrives later via onShareFinished.
     */
    public void shareToFriend(int app_type, String title, String message, String image_path, String image_url, String link, boolean cycle) {
        int nt_social_type = getSharePlatform(app_type, cycle);

        // Zero means no mapping. For example, SOCIAL_LINE (8) and SOCIAL_WHATSAPP (9) fall to
        // getSharePlatform's else branch and are rejected here, before the install check runs.
        if (nt_social_type == 0) {
            NativeOnShareEnd(app_type, 999, "Do not support such share platform");
            return;
        }

        if (!hasSharePlatformInstalled(app_type)) {
            NativeOnShareEnd(app_type, 999, "share platform not installed");
            return;
        }

        Log.d(TAG, "app_type:" + String.valueOf(app_type));
        Log.d(TAG, "title:" + title);
        Log.d(TAG, "message:" + message);
        Log.d(TAG, "image_path:" + image_path);
        Log.d(TAG, "image_url:" + image_url);
        Log.d(TAG, "link:" + link);
        Log.d(TAG, "cycle:" + String.valueOf(cycle));

        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareChannel(nt_social_type);

        boolean has_image_path = false;
        boolean has_image_url = false;
        boolean has_link = false;
        // A null string and an empty string are treated the same, as absent.
        if (image_path != null && !image_path.equals("")) {
            // has image path
            has_image_path = true;
        }

        if (image_url != null && !image_url.equals("")) {
            // has image url
            has_image_url = true;
        }

        if (link != null && !link.equals("")) {
            // has link
            has_link = true;
        }

        shareInfo.setTitle(title);
        shareInfo.setText(message);
        // The message is used both as text and as description, so platforms that read either field
        // get the same content.
        shareInfo.setDesc(message);
        if (app_type == SOCIAL_FACEBOOK) {
            shareInfo.setShowShareDialog(true);
        }

        if (has_image_path) {
            Log.d(TAG, "deal with image path----");
            // BitmapFactory.decodeFile returns null for an unreadable file. Both helpers pass null
            // through, so the thumbnail and bitmap setters may receive null.
            if (app_type == SOCIAL_WEIXIN || app_type == SOCIAL_YIXIN || app_type == SOCIAL_SINA_WEIBO) {
                Bitmap image = BitmapFactory.decodeFile(image_path);
                Bitmap thumb = getThumbBitmap(image);
                image = checkShareBitmap(image);
                // 共同的图片要条件满足才分享
                // 传入shareBitmap
                if (!has_image_url && !has_link) {
                    // The full bitmap is attached only when neither an image URL nor a link is
                    // present. The thumbnail is always attached.
                    shareInfo.setShareBitmap(image);
                }
                // 用来传入分享的缩略图
                shareInfo.setShareThumb(thumb);
            } else if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                // Here the decoded image, TYPE_IMAGE and the path are all used only when no URL or
                // link is present. Otherwise the local file is ignored for these two types.
                Bitmap image = BitmapFactory.decodeFile(image_path);
                image = checkShareBitmap(image);
                if (!has_image_url && !has_link) {
                    shareInfo.setShareBitmap(image);
                    shareInfo.setType("TYPE_IMAGE");
                    shareInfo.setImage(image_path);
                }
            } else {
                // Other platforms get the file path itself, not a decoded bitmap.
                shareInfo.setImage(image_path);
                shareInfo.setType("TYPE_IMAGE");
            }
        }

        if (has_image_url) {
            Log.d(TAG, "deal with image url");
            // This runs after the path branch. In the final else branch setImage is called first
            // with the path and then with this URL, and the type stays "TYPE_IMAGE".
            shareInfo.setImage(image_url);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                // For the two SOCIAL_FACEBOOK types, a URL or link always leads to "TYPE_LINK",
                // because the image branch above did not set a type when either was present.
                shareInfo.setType("TYPE_LINK");
            }
        }

        if (has_link) {
            shareInfo.setLink(link);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                shareInfo.setType("TYPE_LINK");
            }
        }

        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkMgr.getInst().ntShare(shareInfo);
            }
        });
    }

    /**
     * SOCIAL_LINE_GAME and SOCIAL_TIKTOK are routed to their own builders before any parsing.
     * Every other type goes through a JSON object whose fields match shareToFriend's arguments,
     * plus "videopath".
     */
    public void share(int app_type, String jsonstr) {
        if (app_type == SOCIAL_LINE_GAME) {
            shareToLineGame(app_type, jsonstr);
            return;
        } else if (app_type == SOCIAL_TIKTOK) {
            shareToTiktok(app_type, jsonstr);
            return;
        }

        String title, message, imgpath, imgurl, link, cycle, video_path;
        Map<String, String> jsonmap = new HashMap<String, String>();
        try {
            // If the string fails to parse, the trace is printed and the map stays empty. Every
            // field then defaults to "", and the result is a text-only share.
            JSONObject jsonObject = new JSONObject(jsonstr);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                jsonmap.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        title = jsonmap.containsKey("title") ?  jsonmap.get("title") : "";
        message = jsonmap.containsKey("message") ?  jsonmap.get("message") : "";
        imgpath = jsonmap.containsKey("imgpath") ?  jsonmap.get("imgpath") : "";
        imgurl = jsonmap.containsKey("imgurl") ? jsonmap.get("imgurl") : "";
        link = jsonmap.containsKey("link") ? jsonmap.get("link") : "";
        video_path = jsonmap.containsKey("videopath") ? jsonmap.get("videopath") : "";
        cycle = jsonmap.containsKey("cycle") ? jsonmap.get("cycle") : "";
        // Only a case-insensitive "true" gives true. Values such as "", "1" or "yes" select the
        // non-cycle channel.
        boolean bo_cycle = Boolean.parseBoolean(cycle);

        int nt_social_type = getSharePlatform(app_type, bo_cycle);

        if (nt_social_type == 0) {
            NativeOnShareEnd(app_type, 999, "Do not support such share platform");
            return;
        }

        if (!hasSharePlatformInstalled(app_type)) {
            NativeOnShareEnd(app_type, 999, "share platform not installed");
            return;
        }

        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareChannel(nt_social_type);

        boolean has_image_path = false;
        boolean has_image_url = false;
        boolean has_link = false;
        boolean has_video = false;
        boolean do_share = true;
        if (imgpath != null && !imgpath.equals("")) {
            // has image path
            has_image_path = true;
        }

        if (imgurl != null && !imgurl.equals("")) {
            // has image url
            has_image_url = true;
        }

        if (link != null && !link.equals("")) {
            // has link
            has_link = true;
        }

        if (video_path != null && !video_path.equals("")) {
            // has video
            has_video = true;
        }

        Log.d(TAG, "before set only text, has_image_path " + has_image_path);
        Log.d(TAG, "before set only text, has_image_url " + has_image_url);
        Log.d(TAG, "before set only text, has_link " + has_link);
        Log.d(TAG, "before set only text, has_video " + has_video);

        // Example: {"title":"Hi","message":"Go"} has no media, so do_share is false and the share
        // is sent as "TYPE_TEXT_ONLY".
        if (!has_image_path && !has_image_url && !has_link && !has_video) {
            // 都没有，说明是纯文本分享
            do_share = false;
        }

        shareInfo.setTitle(title);
        shareInfo.setText(message);
        shareInfo.setDesc(message);
        if (app_type == SOCIAL_FACEBOOK) {
            shareInfo.setShowShareDialog(true);
        }

        if (has_image_path) {
            Log.d(TAG, "deal with image path----");
            if (app_type == SOCIAL_WEIXIN || app_type == SOCIAL_YIXIN || app_type == SOCIAL_SINA_WEIBO) {
                Bitmap image = BitmapFactory.decodeFile(imgpath);
                Bitmap thumb = getThumbBitmap(image);
                image = checkShareBitmap(image);
                // 共同的图片要条件满足才分享
                // 传入shareBitmap
                if (!has_image_url && !has_link) {
                    shareInfo.setShareBitmap(image);
                }
                // 用来传入分享的缩略图
                shareInfo.setShareThumb(thumb);
            } else if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                Bitmap image = BitmapFactory.decodeFile(imgpath);
                image = checkShareBitmap(image);
                if (!has_image_url && !has_link) {
                    shareInfo.setShareBitmap(image);
                    shareInfo.setType("TYPE_IMAGE");
                    shareInfo.setImage(imgpath);
                }
            } else {
                shareInfo.setImage(imgpath);
                shareInfo.setType("TYPE_IMAGE");
            }
        }

        if (has_image_url) {
            Log.d(TAG, "deal with image url");
            shareInfo.setImage(imgurl);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                shareInfo.setType("TYPE_LINK");
            }
        }

        if (has_link) {
            shareInfo.setLink(link);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                shareInfo.setType("TYPE_LINK");
            }
        }

        if (has_video) {
            shareInfo.setVideoUrl(video_path);
            // This setType call comes after the image and link ones, so it is the last type set
            // whenever a video path is present. An image path together with a video path ends as
            // "TYPE_VIDEO".
            shareInfo.setType("TYPE_VIDEO");
        }

        // 只有文字分享需要加
        if (!do_share) {
            // This runs last, but it can only be reached when no media field was set. In that case
            // no other setType call has happened.
            shareInfo.setType("TYPE_TEXT_ONLY");
        }

        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkMgr.getInst().ntShare(shareInfo);
            }
        });
    }

    /**
     * Builds a templated message for channel NT_SHARE_TYPE_LINE_GAME. templateId, userId and the
     * key/value pairs for textMsg, subTextMsg, linkTextMsg, aLinkParams and iLinkParams are all
     * required. The altTextMsg pair is optional. A missing required field logs and returns without
     * calling ntShare or NativeOnShareEnd.
     */
    private void shareToLineGame(int app_type, String jsonstr) {
        if (app_type != SOCIAL_LINE_GAME) {
            return;
        }

        String templateId, userId, textMsgKey, textMsgVal, subTextMsgKey, subTextMsgVal;
        String altTextMsgVal, altTextMsgKey, linkTextMsgKey, linkTextMsgVal, aLinkParamsKey, aLinkParamsVal;
        String iLinkParamsKey, iLinkParamsVal;

        Map<String, String> jsonmap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonstr);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                jsonmap.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareChannel(getSharePlatform(app_type, false));

        // 获取 line game 分享参数
        if (jsonmap.containsKey("templateId")) {
            templateId = jsonmap.get("templateId");
        } else {
            Log.d(TAG, "templateId not found");
            return ;
        }
        shareInfo.setTemplateId(templateId);

        // The recipient list always holds exactly the one userId from the JSON.
        List<String> idlist = new ArrayList<String>();
        if (jsonmap.containsKey("userId")) {
            userId = jsonmap.get("userId");
        } else {
            Log.d(TAG, "userId not found");
            return;
        }
        idlist.add(userId);

        // Each of these maps holds at most one entry, built from a JSON key/value pair such as
        // "textMsgKey"/"textMsgVal".
        Map<String, String>  textMsgMap = new HashMap<String, String>();
        if (jsonmap.containsKey("textMsgKey") && jsonmap.containsKey("textMsgVal")) {
            textMsgKey = jsonmap.get("textMsgKey");
            textMsgVal = jsonmap.get("textMsgVal");
            textMsgMap.put(textMsgKey, textMsgVal);
        } else {
            Log.d(TAG, "textMsgKey or textMsgVal not found");
            return ;
        }

        Map<String, String>  subTextMsgMap = new HashMap<String, String>();
        if (jsonmap.containsKey("subTextMsgKey") && jsonmap.containsKey("subTextMsgVal")) {
            subTextMsgKey = jsonmap.get("subTextMsgKey");
            subTextMsgVal = jsonmap.get("subTextMsgVal");
            subTextMsgMap.put(subTextMsgKey, subTextMsgVal);
        } else {
            Log.d(TAG, "subTextMsgKey or subTextMsgVal not found");
            return ;
        }

        Map<String, String>  altTextMsgMap = new HashMap<String, String>();
        if (jsonmap.containsKey("altTextMsgKey") && jsonmap.containsKey("altTextMsgVal")) {
            altTextMsgKey = jsonmap.get("altTextMsgKey");
            altTextMsgVal = jsonmap.get("altTextMsgVal");
            // The alt pair is optional, so this map may stay empty. It is attached only when
            // non-empty.
            altTextMsgMap.put(altTextMsgKey, altTextMsgVal);
        }

        Map<String, String>  linkTextMsgMap = new HashMap<String, String>();
        if (jsonmap.containsKey("linkTextMsgKey") && jsonmap.containsKey("linkTextMsgVal")) {
            linkTextMsgKey = jsonmap.get("linkTextMsgKey");
            linkTextMsgVal = jsonmap.get("linkTextMsgVal");
            linkTextMsgMap.put(linkTextMsgKey, linkTextMsgVal);
        } else {
            Log.d(TAG, "linkTextMsgKey or linkTextMsgVal not found");
            return ;
        }

        Map<String, String> aLinkParamsMap = new HashMap<String, String>();
        if (jsonmap.containsKey("aLinkParamsKey") && jsonmap.containsKey("aLinkParamsVal")) {
            aLinkParamsKey = jsonmap.get("aLinkParamsKey");
            aLinkParamsVal = jsonmap.get("aLinkParamsVal");
            aLinkParamsMap.put(aLinkParamsKey, aLinkParamsVal);
        } else {
            Log.d(TAG, "aLinkParamsKey or aLinkParamsVal not found");
            return ;
        }

        Map<String, String> iLinkParamsMap = new HashMap<String, String>();
        if (jsonmap.containsKey("iLinkParamsKey") && jsonmap.containsKey("iLinkParamsVal")) {
            iLinkParamsKey = jsonmap.get("iLinkParamsKey");
            iLinkParamsVal = jsonmap.get("iLinkParamsVal");
            iLinkParamsMap.put(iLinkParamsKey, iLinkParamsVal);
        } else {
            Log.d(TAG, "iLinkParamsKey or iLinkParamsVal not found");
            return ;
        }

        shareInfo.setToUserList(idlist);
        shareInfo.setTextMsg(textMsgMap);
        shareInfo.setSubTextMsg(subTextMsgMap);
        if (!altTextMsgMap.isEmpty())
            shareInfo.setAltTextMsg(altTextMsgMap);
        shareInfo.setLinkTextMsg(linkTextMsgMap);
        if (!aLinkParamsMap.isEmpty())
            shareInfo.setALinkParams(aLinkParamsMap);
        if (!iLinkParamsMap.isEmpty())
            shareInfo.setILinkParams(iLinkParamsMap);

        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkMgr.getInst().ntShare(shareInfo);
            }
        });
    }

    /**
     * Requires "videoUrl" and sends it as "TYPE_VIDEO" on SOCIAL_TIKTOK's channel. A missing key
     * logs and returns without any callback.
     */
    private void shareToTiktok(int app_type, String jsonstr) {
        if (app_type != SOCIAL_TIKTOK) {
            return;
        }

        String videoUrl;
        Map<String, String> jsonmap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonstr);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                jsonmap.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareChannel(getSharePlatform(app_type, false));
        shareInfo.setType("TYPE_VIDEO");

        // A parse failure leaves the map empty, so it also ends here.
        if (jsonmap.containsKey("videoUrl")) {
            videoUrl = jsonmap.get("videoUrl");
        } else {
            Log.d("Messiah Social", "videoUrl not found");
            return ;
        }

        shareInfo.setVideoUrl(videoUrl);

        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkMgr.getInst().ntShare(shareInfo);
            }
        });
    }

    @Override
    public void onShareFinished(boolean bSuccess) {
        Log.d(TAG, "on share finished");
        String sdk_param = SdkMgr.getInst().getPropStr("NT_CALLBACK_MESSAGE");
        if (sdk_param == null) {
            NativeOnShareEnd(0, bSuccess ? 0 : -1, "");
        } else {
            NativeOnShareEnd(0, bSuccess ? 0 : -1, sdk_param);
        }
    }

    /**
     * Asks PackageManager for the package with flags 0. Any exception, including the one thrown
     * for an absent package, is printed and treated as not installed.
     */
    boolean hasPackageInstalled(String packageName) {
        try {
            if (m_context.getPackageManager().getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Platforms handled through SdkMgr are checked with ntHasPlatform and the name it expects.
     * Others are checked by package name. SOCIAL_WHATSAPP and every unlisted value return true, so
     * only getSharePlatform's zero result can reject those.
     */
    public boolean hasSharePlatformInstalled(int app_type) {
        if (app_type == SOCIAL_YIXIN) {
            return SdkMgr.getInst().ntHasPlatform("Yixin");
        } else if (app_type == SOCIAL_SINA_WEIBO) {
            return SdkMgr.getInst().ntHasPlatform("Weibo");
        } else if (app_type == SOCIAL_WEIXIN) {
            return SdkMgr.getInst().ntHasPlatform("Weixin");
        } else if (app_type == SOCIAL_QQ) {
            return SdkMgr.getInst().ntHasPlatform("QQ");
        } else if (app_type == SOCIAL_FACEBOOK) {
            return hasPackageInstalled("com.facebook.katana");
        }  else if (app_type == SOCIAL_FACEBOOK_MESSENGER) {
            return hasPackageInstalled("com.facebook.orca");
        } else if (app_type == SOCIAL_TWITTER) {
            return hasPackageInstalled("com.twitter.android");
        }  else if (app_type == SOCIAL_LINE || app_type == SOCIAL_LINE_GAME) {
            return hasPackageInstalled("jp.naver.line.android");
        }  else if (app_type == SOCIAL_WHATSAPP) {
            return true;
        }  else if (app_type == SOCIAL_TIKTOK) {
            return SdkMgr.getInst().ntHasPlatform("TikTok");
        }  else if (app_type == SOCIAL_DOUYIN) {
            return SdkMgr.getInst().ntHasPlatform("douyinshare");
        }  else if (app_type == SOCIAL_GODLIKE) {
            return SdkMgr.getInst().ntHasPlatform("Godlike");
        }  else if (app_type == SOCIAL_XIAOHONGSHU) {
            return SdkMgr.getInst().ntHasPlatform("xhsshare");
        } else {
            return true;
        }
    }

    /**
     * Maps an app_type to the channel code that ShareInfo expects. For example, (SOCIAL_WEIXIN,
     * true) returns 102 and (SOCIAL_WEIXIN, false) returns 101. Callers treat the zero result for
     * SOCIAL_LINE, SOCIAL_WHATSAPP and unknown values as unsupported.
     */
    public int getSharePlatform(int app_type, boolean cycle) {
        if (app_type == SOCIAL_YIXIN) {
            if (cycle) {
                return 104;
            } else {
                return 103;
            }
        } else if (app_type == SOCIAL_SINA_WEIBO) {
            return 100;
        } else if (app_type == SOCIAL_WEIXIN) {
            if (cycle) {
                return 102;
            } else {
                return 101;
            }
        } else if (app_type == SOCIAL_QQ) {
            if (cycle) {
                return 106;
            } else {
                return 105;
            }
        } else if (app_type == SOCIAL_FACEBOOK) {
            return 108;
        } else if (app_type == SOCIAL_TWITTER) {
            return 111;
        } else if (app_type == SOCIAL_FACEBOOK_MESSENGER) {
            return 115;
        } else if (app_type == SOCIAL_LINE_GAME) {
            return NT_SHARE_TYPE_LINE_GAME;
        } else if (app_type == SOCIAL_DOUYIN) {
            return 302;
        } else if (app_type == SOCIAL_TIKTOK) {
            return 305;
        } else if (app_type == SOCIAL_GODLIKE) {
            return 124;
        } else if (app_type == SOCIAL_XIAOHONGSHU) {
            return 313;
        } else {
            // Zero is the only value that share and shareToFriend check as meaning no channel.
            return 0;
        }
    }

}
