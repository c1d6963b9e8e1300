/*
 * Tests the push plugin on a launched activity: the device id it keeps, a signed subscribe
 * request, local notifications scheduled through the alarm manager, and how new intents are read.
 * Local pushes are checked through the simulated alarm and notification managers. Behaviour with
 * no other output is checked by searching the plugin's log tag for message prefixes. The subscribe
 * test routes the plugin's HTTP through a local server set as proxy.
 */
package com.netease.game;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.netease.messiah.NGPush;
import com.netease.messiah.NetUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NGPushTest extends GameTest {

    private MessiahNativeActivity a;
    private NGPush p;

    @Before
    public void launch() throws Exception {
        a = (MessiahNativeActivity) Start.launch();
        p = NGPush.getInstance();
    }

    /**
     * True if any log under the plugin's tag starts with the given prefix.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("Messiah_NGPush_G99").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    /** nativePush(90, ...) sets one alarm about 90 s from now. */
    private ShadowAlarmManager.ScheduledAlarm push90() {
        // The time is read before the push, so the trigger is expected 90000 ms later, with 1500
        // ms allowed for the time the call itself takes.
        long now = Calendar.getInstance().getTimeInMillis();
        p.nativePush(90, "Energy full", "Come back");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 90000, alarm.getTriggerAtMs(), 1500);
        return alarm;
    }

    @Test
    public void launchStartsPushClientWithAKeptDeviceId() {
        String id = p.getDevId();
        assertFalse(id.isEmpty());
        // A second call returns the same id, so the id is made once and kept.
        assertEquals(id, p.getDevId());
        assertTrue(logged("devId=" + id));
    }

    @Test
    public void subscribePostsASignedForm() throws Exception {
        // Port 0 lets the system pick a free port; the handler records the headers, the method
        // with the URI, and the body, then replies 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Headers[] headers = new Headers[1];
        String[] got = new String[2];
        server.createContext("/", x -> {
            headers[0] = x.getRequestHeaders();
            got[0] = x.getRequestMethod() + " " + x.getRequestURI();
            got[1] = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // The system properties are copied first and restored in finally, so the proxy setting
        // does not carry into other tests even if subscribe throws.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            p.subscribe("player42");
        } finally {
            System.setProperties(saved);
            server.stop(0);
        }
        // Through a proxy the request line carries the absolute URL, which is how both the target
        // host and the path are checked.
        assertEquals("POST http://push.game.example:10000/subscribe", got[0]);
        Map<String, String> form = new HashMap<>();
        // Splits the body on & and = and URL-decodes each value; encoded values hold no raw & or
        // =, so every field splits into one pair.
        for (String field : got[1].split("&")) {
            String[] kv = field.split("=");
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(Map.of("service", "YOUR_SERVICE_ID", "subscriber", "player42", "regid", p.getDevId()), form);
        assertEquals("application/x-www-form-urlencoded", headers[0].getFirst("Content-Type"));
        String ts = headers[0].getFirst("Timestamp");
        // Auth must be the SHA-1 of path, body, the Timestamp header and the key, joined in that
        // order; %040x pads to 40 hex digits because BigInteger drops leading zeros.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(("/subscribe" + got[1] + ts + "YOUR_PUSH_KEY").getBytes("UTF-8"));
        assertEquals(String.format("%040x", new BigInteger(1, sha)), headers[0].getFirst("Auth"));
    }

    @Test
    public void localNotificationShowsAndItsTapIsRead() throws Exception {
        alarms().fireAlarm(push90());
        idle();
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts this activity; passing that intent to onNewIntent must
        // log the title and message with an empty extra.
        n.contentIntent.send();
        Intent tap = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(a.getComponentName(), tap.getComponent());
        a.onNewIntent(tap);
        assertTrue(logged("new intent title:Energy full msg:Come back ext:"));
    }

    @Test
    public void removeNativePushCancelsTheAlarm() {
        push90();
        // Removing the push cancels the only scheduled alarm.
        p.removeNativePush();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmIsDtAheadInAnotherZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped and restored in finally; the alarm must still trigger 90 s
        // ahead, so the delay must not depend on the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            push90();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newIntentWithoutMessageIsIgnored() {
        // An intent without the push extras must produce no new-intent log line at all.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertFalse(logged("new intent"));
    }

    @Test
    public void encodeQsEncodesNamesAndValues() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a b", "x&y=z");
        params.put("c", "é/+");
        // A space becomes +, the reserved &, =, / and + are percent-escaped, and é becomes its two
        // UTF-8 bytes; the linked map keeps the pairs in order.
        assertEquals("a+b=x%26y%3Dz&c=%C3%A9%2F%2B", NetUtil.encodeQs(params));
    }
}
