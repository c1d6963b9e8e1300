/*
 * Drives Social's share calls under Robolectric and checks two outcomes: the intent passed to
 * startActivityForResult, read back from the activity's shadow, and the last entry in engine(),
 * which must be Social.NativeOnShareEnd with the expected code and message. An app counts as
 * installed only after install adds its package to the shadow package manager. A share that starts
 * an activity ends only once ended replays a result for it.
 */
package com.netease.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.netease.messiah.Social;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import static android.app.Activity.RESULT_OK;
import static com.netease.messiah.Social.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SocialTest extends GameTest {

    private Activity a;
    private Social s;

    /**
     * Each test gets a newly launched activity from Start.launch, which runs it through setup and
     * idles the main looper, and then takes the Social instance.
     */
    @Before
    public void launch() throws Exception {
        a = Start.launch();
        s = Social.getInstance();
    }

    /**
     * A PackageInfo holding only a package name is enough for SdkMgr.ntHasPlatform, which just
     * asks getPackageInfo for that name.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(a.getPackageManager()).installPackage(info);
    }

    /**
     * Every call reuses shot.png, so a later image replaces the earlier one.
     */
    private File image(int w, int h) throws Exception {
        File f = new File(a.getCacheDir(), "shot.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /**
     * Only the newest engine call is compared, so earlier calls go unchecked.
     */
    private void ends(String args) {
        assertEquals("Social.NativeOnShareEnd(" + args + ")", engine().get(engine().size() - 1));
    }

    /** The share sent to the device, which the user ends with result; the engine then gets (0, end). */
    private Intent ended(int result, String end) {
        // When nothing was started, sent is null and the next line throws, so ended also fails any
        // share that started no activity.
        IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).callOnActivityResult(sent.requestCode, result, null);
        ends("0, " + end);
        return sent.intent;
    }

    @Test
    public void shareImageToWeixinAndItsOutcome() throws Exception {
        install("com.tencent.mm");
        // The shared copy is expected at 1280 by 720, half of 2560 by 1440 on each side, with a
        // thumb 150 wide.
        String json = "{\"title\":\"T\",\"message\":\"M\",\"imgpath\":\"" + image(2560, 1440) + "\"}";
        s.share(SOCIAL_WEIXIN, json);
        Intent send = ended(RESULT_OK, "0, channel=101&type=null");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // share_image.png is the name SdkMgr saves a share bitmap under, so this shows Social
        // passed a bitmap rather than the shot.png path.
        assertEquals("share_image.png", stream.getLastPathSegment());
        Bitmap shared = BitmapFactory.decodeFile(stream.getPath());
        assertEquals(1280, shared.getWidth());
        assertEquals(720, shared.getHeight());
        assertEquals(150, ((Bitmap) send.getParcelableExtra("thumb")).getWidth());

        // The same share, now cancelled, ends with -1 and the same message.
        s.share(SOCIAL_WEIXIN, json);
        ended(Activity.RESULT_CANCELED, "-1, channel=101&type=null");
    }

    @Test
    public void shareToFriendWeixinWithImageAndLink() throws Exception {
        install("com.tencent.mm");
        // A 300 by 600 image is taller than wide, so its thumb is expected 150 high, where the
        // 2560 by 1440 image gave one 150 wide: the longer side becomes 150.
        s.shareToFriend(SOCIAL_WEIXIN, "T", "M", image(300, 600).getPath(), "", "http://l", false);
        Intent send = ended(RESULT_OK, "0, channel=101&type=null");
        assertEquals("M\nhttp://l", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image is not attached as a stream here; only its thumb goes with the text.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(150, ((Bitmap) send.getParcelableExtra("thumb")).getHeight());
    }

    @Test
    public void fetchTokenOnlyForFacebook() {
        // Facebook's token request ends at once, with no activity to replay, giving 0, -1 and the
        // TYPE_GET_RTMP message.
        s.fetchToken(SOCIAL_FACEBOOK);
        ends("0, -1, channel=108&type=TYPE_GET_RTMP");
        int calls = engine().size();
        s.fetchToken(SOCIAL_WEIXIN);
        assertEquals(calls, engine().size());
    }

    @Test
    public void advertisingIdIsKept() {
        String id = MessiahNativeActivity.getAdvertisingId();
        assertFalse(id.isEmpty());
        assertEquals(id, MessiahNativeActivity.getAdvertisingId());
    }

    @Test
    public void channelCodesAndRefusals() {
        // Each row is {type, platform for false, platform for true}; type 3 gives 101, or 102 for
        // true, the same 102 that cycle true yields below.
        int[][] codes = { {1, 103, 104}, {2, 100, 100}, {3, 101, 102}, {4, 108, 108}, {5, 111, 111}, {6, 115, 115},
                {7, 105, 106}, {10, 300, 300}, {11, 305, 305}, {12, 302, 302}, {13, 124, 124}, {313, 313, 313} };
        for (int[] c : codes) {
            assertEquals(c[1], s.getSharePlatform(c[0], false));
            assertEquals(c[2], s.getSharePlatform(c[0], true));
        }
        // Refused types, including 99, which has no constant, end with the type itself, 999 and
        // the refusal text.
        for (int type : new int[] { SOCIAL_LINE, SOCIAL_WHATSAPP, 99 }) {
            s.share(type, "{}");
            ends(type + ", 999, Do not support such share platform");
        }
        s.shareToFriend(SOCIAL_LINE, "T", "M", "", "", "", false);
        ends("8, 999, Do not support such share platform");
        // Neither Weixin nor Facebook is installed in this test, so both are refused, and the null
        // check below confirms that nothing was started.
        s.share(SOCIAL_WEIXIN, "{}");
        ends("3, 999, share platform not installed");
        s.shareToFriend(SOCIAL_FACEBOOK, "T", "M", "", "", "", false);
        ends("4, 999, share platform not installed");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void typeForTextLinkAndVideo() throws Exception {
        install("com.tencent.mm");
        install("com.facebook.katana");
        s.share(SOCIAL_WEIXIN, "{\"message\":\"M\"}");
        ended(RESULT_OK, "0, channel=101&type=TYPE_TEXT_ONLY");
        // Input that is not JSON is still shared, as text only.
        s.share(SOCIAL_WEIXIN, "not json");
        ended(RESULT_OK, "0, channel=101&type=TYPE_TEXT_ONLY");
        s.share(SOCIAL_WEIXIN, "{\"cycle\":\"true\"}");
        ended(RESULT_OK, "0, channel=102&type=TYPE_TEXT_ONLY");

        // A link and a 9 by 9 image go in, yet the inner intent stays text/plain, so no image is
        // attached.
        s.share(SOCIAL_FACEBOOK, "{\"message\":\"M\",\"link\":\"http://l\",\"imgpath\":\"" + image(9, 9) + "\"}");
        Intent chooser = ended(RESULT_OK, "0, channel=108&type=TYPE_LINK");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("M\nhttp://l", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());

        s.share(SOCIAL_WEIXIN, "{\"link\":\"http://l\",\"videopath\":\"file:///v.mp4\"}");
        assertEquals("video/*", ended(RESULT_OK, "0, channel=101&type=TYPE_VIDEO").getType());
    }

    @Test
    public void lineGameNeedsEveryFieldAndTiktokAVideo() throws Exception {
        JSONObject all = new JSONObject().put("templateId", "tpl").put("userId", "u1");
        for (String m : new String[] { "textMsg", "subTextMsg", "linkTextMsg", "aLinkParams", "iLinkParams" }) {
            all.put(m + "Key", "k").put(m + "Val", "v");
        }
        // Each pass copies the full object and drops one of its twelve keys, so a share that lacks
        // any single field must start nothing.
        for (Iterator<String> keys = all.keys(); keys.hasNext();) {
            JSONObject some = new JSONObject(all.toString());
            some.remove(keys.next());
            s.share(SOCIAL_LINE_GAME, some.toString());
            assertNull(shadowOf(a).getNextStartedActivityForResult());
        }
        s.share(SOCIAL_LINE_GAME, all.toString());
        // With every field present, templateId goes out as template_id and userId as a one-item
        // to_users list.
        Intent send = ended(RESULT_OK, "0, channel=300&type=null");
        assertEquals("tpl", send.getStringExtra("template_id"));
        assertEquals(Arrays.asList("u1"), send.getStringArrayListExtra("to_users"));

        // Without a videoUrl, TikTok starts nothing; with one, the parsed Uri reaches EXTRA_STREAM
        // unchanged.
        s.share(SOCIAL_TIKTOK, "{}");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        s.share(SOCIAL_TIKTOK, "{\"videoUrl\":\"file:///v.mp4\"}");
        send = ended(RESULT_OK, "0, channel=305&type=TYPE_VIDEO");
        assertEquals(Uri.parse("file:///v.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
