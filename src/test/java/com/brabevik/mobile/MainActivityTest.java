/*
 * Exercises the WifiInfo plugin end to end by starting MainActivity under Robolectric, posting
 * JSON calls to the bridge's JavaScript interface and parsing the script the bridge evaluates in
 * the WebView. Each test first fakes the active network with connect, and some also fake
 * permissions and Wi‑Fi state. It then uses call, or post followed by answer, to drive one plugin
 * method. The helpers share lastCallbackId, which post increments and reply checks, so every post
 * must be followed by exactly one reply before the next post.
 */
package com.brabevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts MainActivity as the phone would, posts each WifiInfo call to the bridge the way the web
 * layer does, and prints and checks the reply that the bridge sends back to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * The escape puts that exact hyphen character into the expected text, so a plain ASCII hyphen
     * in the reply would not match.
     */
    private static final String WIFI = "Wi\u2011Fi";
    private static final String IP = "198.51.100.23";
    private static final String GATEWAY = "198.51.100.1";
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };

    /** The device's part: Robolectric has no WebView provider to hand out a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static lookup with a controller whose methods do nothing, so the bridge can
         * configure service workers during activity setup without a WebView provider.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Callers of this stub get null settings and must not depend on any service
                    // worker configuration.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * These fields are set afresh in startApp before each test.
     */
    private MainActivity activity;
    private WebView webView;
    /**
     * Holds the id of the most recent post, so reply can match the evaluated script to the call
     * that caused it.
     */
    private int lastCallbackId;

    @Before
    public void startApp() {
        // Supplies a current WebView package, so any lookup of it during bridge setup finds one
        // instead of nothing.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives create, start and resume, so MainActivity.onCreate registers the plugin
        // and builds the bridge before any call is posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void getLanInfoReportsTheWifiLink() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        JSObject data = call("getLanInfo");
        assertTrue(data.getBool("ok"));
        assertEquals(WIFI, data.getString("link_type"));
        assertEquals(WIFI, data.getString("type"));
        // The link also has an IPv6 link-local address, but only the IPv4 address is expected
        // here.
        assertEquals("[\"" + IP + "\"]", data.getJSONArray("local_ips").toString());
        // The /24 prefix given in connect becomes this netmask, since 24 leading one bits are
        // 255.255.255.0.
        assertEquals("[\"255.255.255.0\"]", data.getJSONArray("netmasks").toString());
        assertEquals(GATEWAY, data.getString("gateway"));
        assertEquals("[\"" + GATEWAY + "\"]", data.getJSONArray("dns_servers").toString());
        assertEquals("Android", data.getString("system_name"));
    }

    @Test
    public void getInfoWaitsForThePermissionAnswerAndExplainsADenial() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // Only post is used here, because getInfo should not reply until the permission dialog is
        // answered.
        post("getInfo");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(LOCATION)));
        // No script has been evaluated yet, which shows the reply is held back while the request
        // is pending.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        JSObject data = answer(request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertFalse(data.getBool("ok"));
        assertTrue(data.getString("reason").startsWith("請允許「精確位置」"));
        // The general reason is repeated for both the SSID and the BSSID fields.
        assertEquals(data.getString("reason"), data.getString("ssid_reason"));
        assertEquals(data.getString("reason"), data.getString("bssid_reason"));
    }

    @Test
    public void scanLanListsTheOwnAddressAndCountsTheDevices() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        JSObject data = call("scanLan");
        assertTrue(data.getBool("ok"));
        JSONArray devices = data.getJSONArray("devices");
        assertEquals(devices.length(), data.getInt("count"));
        JSObject self = null;
        for (int i = 0; i < devices.length(); i++) {
            JSObject d = JSObject.fromJSONObject(devices.getJSONObject(i));
            if (IP.equals(d.getString("ip"))) self = d;
        }
        assertEquals("self", self.getString("source"));
        assertEquals(data.getString("local_mac"), self.getString("mac"));
    }

    // Branches of getInfo.

    @Test
    public void getInfoAfterACoarseOnlyGrantAsksForPreciseLocation() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        post("getInfo");
        // Granting coarse in the shadow application makes a later permission check see it,
        // matching the answer below of coarse granted and fine denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSObject data = answer(shadowOf(activity).getLastRequestedPermission(),
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertFalse(data.getBool("ok"));
        assertTrue(data.getString("reason").startsWith("請改為允許「精確位置」"));
    }

    @Test
    public void getInfoReadsTheConnectionAndTheCachedScan() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"HomeNet\"");
        shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:01");
        // A frequency of 5180 MHz maps to 5 GHz channel (5180 − 5000) / 5 = 36, which the channel
        // and band assertions below expect.
        shadowOf(wifiInfo).setFrequency(5180);
        shadowOf(wifiInfo).setRssi(-55);
        shadowOf(wifiInfo).setLinkSpeed(866);
        WifiManager wifiManager = activity.getApplicationContext().getSystemService(WifiManager.class);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // The cached scan has two access points for the connected SSID, on 5180 and 2437 MHz, and
        // one other SSID on 6115 MHz, a 6 GHz frequency.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
            scan("HomeNet", "aa:bb:cc:dd:ee:01", 5180, -50, ScanResult.CHANNEL_WIDTH_80MHZ),
            scan("HomeNet", "aa:bb:cc:dd:ee:02", 2437, -60, ScanResult.CHANNEL_WIDTH_20MHZ),
            scan("Neighbour", "aa:bb:cc:dd:ee:03", 6115, -70, ScanResult.CHANNEL_WIDTH_160MHZ)));

        JSObject data = call("getInfo");
        assertTrue(data.getBool("ok"));
        assertEquals("HomeNet", data.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:01", data.getString("bssid"));
        assertEquals("5 GHz", data.getString("band"));
        assertEquals(36, (int) data.getInteger("channel"));
        // The channel from the frequency and the link speed of 866 are joined into one string.
        assertEquals("36 / 866 Mbps", data.getString("channel_rate"));
        // The expected −50 comes from the scan level of the matching BSSID, not from the
        // connection's RSSI of −55.
        assertEquals("-50 dBm", data.getString("signal_5"));
        assertEquals("aa:bb:cc:dd:ee:01", data.getString("bssid_5"));
        assertEquals("-60 dBm", data.getString("signal_24"));
        assertEquals("aa:bb:cc:dd:ee:02", data.getString("bssid_24"));
        // No HomeNet entry is on 6 GHz, so this field gets a message instead of a level.
        assertEquals("此 SSID 無此頻段", data.getString("signal_6"));
        // The width comes from the scan entry whose BSSID matches the connection, which was built
        // with CHANNEL_WIDTH_80MHZ.
        assertEquals("80 MHz", data.getString("channel_width"));
        assertEquals("5 GHz、2.4 GHz", data.getString("bands_supported"));
        // Unlike bands_supported, this list also counts the other SSID, which adds 6 GHz.
        assertEquals("5 GHz、2.4 GHz、6 GHz", data.getString("bands_nearby"));
    }

    @Test
    public void getInfoOnACellularNetworkLeavesTheWifiFieldsEmpty() throws Exception {
        // The link properties from connect still name wlan0, so only the type and transport change
        // between networks.
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        JSObject data = call("getInfo");
        assertTrue(data.getBool("ok"));
        assertEquals("行動網路", data.getString("link_type"));
        assertEquals("目前非 Wi‑Fi 連線", data.getString("reason"));
        // isNull passes whether the key is absent or holds JSON null.
        assertTrue(data.isNull("ssid"));
    }

    /** Makes a network of the given type the only and active one, with the test's link properties. */
    private void connect(int type, int transport) throws Exception {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Clearing first leaves the network built below as the only one the plugin can find.
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The type is passed as the new network's id.
        Network network = ShadowNetwork.newInstance(type);
        connectivity.setNetworkCapabilities(network, new NetworkCapabilities.Builder().addTransportType(transport).build());
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(IP), 24));
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1234:56ff:fe78:9abc"), 64));
        // A route with a null destination is a default route, which the plugin is expected to
        // report as the gateway.
        link.addRoute(new RouteInfo((LinkAddress) null, InetAddress.getByName(GATEWAY), "wlan0"));
        link.addDnsServer(InetAddress.getByName(GATEWAY));
        connectivity.setLinkProperties(network, link);
    }

    private static ScanResult scan(String ssid, String bssid, int frequency, int level, int width) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = frequency;
        r.level = level;
        r.channelWidth = width;
        return r;
    }

    /**
     * This helper only suits methods that reply without waiting for a permission answer.
     */
    private JSObject call(String method) throws Exception {
        post(method);
        return reply();
    }

    /** Posts a call as native-bridge.js does, to the "androidBridge" interface that the bridge registered. */
    private void post(String method) throws Exception {
        JSObject message = new JSObject();
        message.put("type", "message");
        // Pre-incrementing means ids start at 1 and the one just sent is always the value reply
        // checks.
        message.put("callbackId", String.valueOf(++lastCallbackId));
        message.put("pluginId", "WifiInfo");
        message.put("methodName", method);
        message.put("options", new JSObject());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        runPendingWork();
    }

    private JSObject answer(ShadowActivity.PermissionsRequest request, int coarse, int fine) throws Exception {
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every permission that is not coarse location gets the fine result, so any extra
            // permission in the request is answered the same way as fine.
            results[i] = Manifest.permission.ACCESS_COARSE_LOCATION.equals(request.requestedPermissions[i]) ? coarse : fine;
        }
        // The answer goes straight to the activity's callback, which the bridge relays to the
        // waiting plugin call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return reply();
    }

    /** Lets the plugin thread finish, then runs the WebView post that carries the reply. */
    private void runPendingWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the bridge's executor behind the plugin call, so its
        // countdown means the call has run. The 10‑second wait turns a hang into a failed
        // assertion.
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The reply reaches the WebView through a post to the main thread, which only runs when
        // the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reply to the last call, as the bridge hands it to window.Capacitor.fromNative. */
    private JSObject reply() throws Exception {
        // reply calls runPendingWork again, so a reply triggered after post, such as a permission
        // answer, is also flushed.
        runPendingWork();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        System.out.println(script);
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(script.startsWith(prefix));
        // The prefix and the final closing parenthesis are cut off, and the JSON object in between
        // is parsed.
        JSObject result = new JSObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals(String.valueOf(lastCallbackId), result.getString("callbackId"));
        // success is true even for a denial, because the plugin reports ok false inside data
        // rather than rejecting the call.
        assertTrue(result.getBool("success"));
        return result.getJSObject("data");
    }
}
