/*
 * Gathers network details for a Capacitor web layer through three calls: plain LAN info, the
 * current Wi‑Fi connection, and a device list read from the kernel ARP table. Every call starts
 * from baseLanInfo, which builds one JSObject with addresses, gateway, DNS, link type, local MAC
 * and device fields; getInfo and scanLan then add to that same object. getInfo needs fine location
 * first; without it, it requests the "location" alias and continues in locationPermsCallback,
 * which either resolves with reasons or goes on to resolveInfo. Failures never reject the call;
 * they resolve with ok=false and a reason. putLocalMac reads the iface_names and ipv6 keys that
 * fillLinkProperties writes, so fillLinkProperties must run first.
 */
package com.brabevik.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The "location" alias groups coarse and fine location so one request asks for both; getInfo
 * requests it by this alias name.
 */
@CapacitorPlugin(
    name = "WifiInfo",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class WifiInfoPlugin extends Plugin {

    @PluginMethod
    public void getLanInfo(PluginCall call) {
        // Needs no permission, because baseLanInfo reads only link properties, transports and
        // build fields.
        call.resolve(baseLanInfo());
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        // Only fine location counts here, so a coarse-only grant still triggers the request; the
        // callback name string must match the method name exactly.
        if (!hasLocationPermission()) {
            requestPermissionForAlias("location", call, "locationPermsCallback");
            return;
        }
        resolveInfo(call);
    }

    // Lists ARP neighbours first, then appends the device's own IPv4 addresses, de-duplicating by
    // IP so the first entry for an address wins.
    @PluginMethod
    public void scanLan(PluginCall call) {
        JSObject res = baseLanInfo();
        JSArray devices = new JSArray();
        Set<String> seenIps = new LinkedHashSet<>();
        try {
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader("/proc/net/arp"));
            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {
                // The first line of /proc/net/arp is the column header.
                if (first) { first = false; continue; }
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 4) continue;
                String ip = parts[0];
                String mac = parts[3];
                // An all-zero hardware address marks an unresolved entry, so it is skipped rather
                // than listed.
                if (mac == null || mac.equals("00:00:00:00:00:00") || !mac.contains(":")) continue;
                if (seenIps.add(ip)) {
                    JSObject d = new JSObject();
                    d.put("ip", ip);
                    d.put("mac", mac.toLowerCase(Locale.US));
                    d.put("source", "arp");
                    devices.put(d);
                }
            }
            br.close();
        } catch (Exception e) {
            // On a read failure the call still resolves, with ok=false and whatever devices were
            // collected before the error, but with no count.
            res.put("ok", false);
            res.put("reason", "無法讀取 ARP：" + e.getMessage());
            res.put("devices", devices);
            call.resolve(res);
            return;
        }
        try {
            // local_ips is absent when fillLinkProperties found no active network; the instanceof
            // check then fails and no "self" entries are added.
            Object local = res.get("local_ips");
            if (local instanceof JSArray) {
                JSArray arr = (JSArray) local;
                for (int i = 0; i < arr.length(); i++) {
                    Object v = arr.get(i);
                    String ip = v == null ? "" : String.valueOf(v);
                    // Entries containing ':' are IPv6 and are skipped, so only IPv4 self addresses
                    // appear beside the ARP entries.
                    if (ip.isEmpty() || ip.contains(":")) continue;
                    if (seenIps.add(ip)) {
                        JSObject d = new JSObject();
                        d.put("ip", ip);
                        // Reuses the MAC found by baseLanInfo, which is "—" when no usable local
                        // MAC was found.
                        d.put("mac", res.getString("local_mac", "—"));
                        d.put("source", "self");
                        devices.put(d);
                    }
                }
            }
        } catch (Exception ignore) {}
        res.put("ok", true);
        res.put("devices", devices);
        res.put("count", devices.length());
        call.resolve(res);
    }

    @PermissionCallback
    private void locationPermsCallback(PluginCall call) {
        if (!hasFineLocationPermission()) {
            // 未授權精確位置時無法讀取 BSSID/SSID
            JSObject out = baseLanInfo();
            out.put("ok", false);
            String reason = hasCoarseOnly()
                ? "請改為允許「精確位置」（使用 App 時），才能讀取目前連線 AP 的 BSSID／SSID"
                : "請允許「精確位置」，並選擇「使用 App 時允許」，才能讀取目前連線 AP 的 BSSID／SSID";
            out.put("reason", reason);
            // The same reason is copied to the per-field keys so the UI can show it beside both
            // SSID and BSSID.
            out.put("ssid_reason", reason);
            out.put("bssid_reason", reason);
            call.resolve(out);
            return;
        }
        resolveInfo(call);
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarseOnly() {
        // True only when coarse is granted and fine is not.
        return !hasFineLocationPermission()
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocationPermission() {
        return hasFineLocationPermission();
    }

    private JSObject baseLanInfo() {
        // A fresh object each call; ok and lan_ok start true and later steps may set ok to false.
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("lan_ok", true);
        // Must run before putLocalMac, which reads iface_names and ipv6 from this object.
        fillLinkProperties(out);
        String linkType = detectLinkType();
        out.put("link_type", linkType);
        // link_type and type always hold the same value.
        out.put("type", linkType);
        putLocalMac(out, null);
        out.put("device_model", Build.MODEL);
        out.put("device_name", Build.DEVICE);
        out.put("system_name", "Android");
        out.put("system_version", Build.VERSION.RELEASE);
        out.put("machine", Build.HARDWARE);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern appends a literal 'Z', so the formatter must use UTC for the timestamp to be
        // correct.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.put("collected_at", df.format(new Date()));
        return out;
    }

    private void resolveInfo(PluginCall call) {
        JSObject out = baseLanInfo();

        // Compares against the exact string detectLinkType returns, including its hyphen
        // character; any other link type resolves here with ssid, bssid and rssi null while ok
        // stays true.
        if (!"Wi‑Fi".equals(out.getString("link_type", "—"))) {
            out.put("ssid", null);
            out.put("bssid", null);
            out.put("rssi", null);
            out.put("band", "—");
            out.put("reason", "目前非 Wi‑Fi 連線");
            call.resolve(out);
            return;
        }

        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                out.put("ok", false);
                out.put("reason", "無法取得 WifiManager");
                call.resolve(out);
                return;
            }

            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) {
                out.put("ssid", null);
                out.put("bssid", null);
                out.put("rssi", null);
                out.put("reason", "無 Wi‑Fi 連線資訊");
                call.resolve(out);
                return;
            }

            // Strips the double quotes Android puts around UTF‑8 SSIDs; the "<unknown ssid>"
            // placeholder or an empty name becomes null.
            String ssid = wi.getSSID();
            if (ssid != null) {
                ssid = ssid.replace("\"", "");
                if ("<unknown ssid>".equalsIgnoreCase(ssid) || ssid.isEmpty()) ssid = null;
            }

            String bssid = wi.getBSSID();
            // 02:00:00:00:00:00 is the placeholder Android reports when it hides the real BSSID,
            // so it is treated as unknown.
            if (bssid != null && ("02:00:00:00:00:00".equals(bssid) || bssid.isEmpty())) {
                bssid = null;
            }
            int rssi = wi.getRssi();
            int freq = wi.getFrequency();
            // Example: 5180 MHz gives band "5 GHz" and channel 36; an unrecognised frequency gives
            // channel 0, which is stored as null.
            String band = bandFromFrequency(freq);
            int ch = channelFromFrequency(freq);
            int linkSpeed = wi.getLinkSpeed();
            String wifiGen = wifiGeneration(wi, freq);
            String phyMode = phyModeFromGen(wifiGen);
            out.put("ssid", ssid);
            out.put("bssid", bssid);
            out.put("rssi", rssi);
            out.put("frequency", freq);
            out.put("band", band != null ? band : "—");
            out.put("channel", ch > 0 ? ch : null);
            out.put("link_speed", linkSpeed);
            // With channel 36 and 866 Mbps this gives "36 / 866 Mbps"; without a channel only "866
            // Mbps".
            out.put("channel_rate", ch > 0 ? (ch + " / " + linkSpeed + " Mbps") : (linkSpeed + " Mbps"));
            out.put("wifi_generation", wifiGen);
            out.put("phy_mode", phyMode);
            // Called again, now with WifiInfo, so the WifiInfo MAC can serve as a fallback; this
            // overwrites the local_mac set by baseLanInfo.
            putLocalMac(out, wi);

            // 目前連線 AP：只在對應頻帶顯示 RSSI；其他頻帶標「此 SSID 無此頻段」
            out.put("signal_24", "—");
            // Per-band slots default to "—" and stay that way when the band is null or matches
            // none of the three prefixes.
            out.put("signal_5", "—");
            out.put("signal_6", "—");
            out.put("bssid_24", "—");
            out.put("bssid_5", "—");
            out.put("bssid_6", "—");
            // Only the connected band gets a reading; the other two are marked as absent for this
            // SSID until scan results show otherwise.
            if (band != null && band.startsWith("2.4")) {
                out.put("signal_24", rssi + " dBm");
                out.put("bssid_24", bssid != null ? bssid : "—");
                out.put("signal_5", "此 SSID 無此頻段");
                out.put("signal_6", "此 SSID 無此頻段");
                out.put("bssid_5", "此 SSID 無此頻段");
                out.put("bssid_6", "此 SSID 無此頻段");
            } else if (band != null && band.startsWith("5")) {
                out.put("signal_5", rssi + " dBm");
                out.put("bssid_5", bssid != null ? bssid : "—");
                out.put("signal_24", "此 SSID 無此頻段");
                out.put("signal_6", "此 SSID 無此頻段");
                out.put("bssid_24", "此 SSID 無此頻段");
                out.put("bssid_6", "此 SSID 無此頻段");
            } else if (band != null && band.startsWith("6")) {
                out.put("signal_6", rssi + " dBm");
                out.put("bssid_6", bssid != null ? bssid : "—");
                out.put("signal_24", "此 SSID 無此頻段");
                out.put("signal_5", "此 SSID 無此頻段");
                out.put("bssid_24", "此 SSID 無此頻段");
                out.put("bssid_5", "此 SSID 無此頻段");
            }

            // LinkedHashSet keeps insertion order and drops duplicates, so the connected band is
            // always listed first.
            Set<String> bandsSupported = new LinkedHashSet<>();
            Set<String> bandsNearby = new LinkedHashSet<>();
            if (band != null) bandsSupported.add(band);

            String channelWidth = "—";
            ScanResult bestScan = null;
            try {
                // Returns the last cached scan, not a new one; a SecurityException here is caught
                // below and noted in scan_reason.
                List<ScanResult> results = wm.getScanResults();
                if (results != null) {
                    // First pass: every band any nearby AP uses, whatever its SSID.
                    for (ScanResult r : results) {
                        String b = bandFromFrequency(r.frequency);
                        if (b != null) bandsNearby.add(b);
                    }
                    // Second pass: each scan entry with the same SSID overwrites its band's slot,
                    // so the last match per band wins, replacing even the connected AP's reading
                    // and the "absent" markers.
                    for (ScanResult r : results) {
                        String rs = r.SSID;
                        if (ssid != null && rs != null && ssid.equals(rs)) {
                            String b = bandFromFrequency(r.frequency);
                            if (b != null) bandsSupported.add(b);
                            String sig = r.level + " dBm";
                            String bss = r.BSSID != null ? r.BSSID : "—";
                            if (b != null && b.startsWith("2.4")) {
                                out.put("signal_24", sig);
                                out.put("bssid_24", bss);
                            } else if (b != null && b.startsWith("5")) {
                                out.put("signal_5", sig);
                                out.put("bssid_5", bss);
                            } else if (b != null && b.startsWith("6")) {
                                out.put("signal_6", sig);
                                out.put("bssid_6", bss);
                            }
                        }
                    }
                    // Picks one entry for channel width: a case-insensitive BSSID match first,
                    // then the last same-SSID entry within 5 MHz of the connected frequency, then
                    // the first same-SSID entry. E.g. connected at 5180, an entry at 5180 is
                    // sameFreq, one at 2437 is sameSsid.
                    ScanResult exactBssid = null, sameFreq = null, sameSsid = null;
                    for (ScanResult r : results) {
                        if (bssid != null && bssid.equalsIgnoreCase(r.BSSID)) {
                            exactBssid = r;
                        } else if (ssid != null && r.SSID != null && ssid.equals(r.SSID)) {
                            if (Math.abs(r.frequency - freq) <= 5) {
                                sameFreq = r;
                            } else if (sameSsid == null) {
                                sameSsid = r;
                            }
                        }
                    }
                    bestScan = exactBssid != null ? exactBssid : (sameFreq != null ? sameFreq : sameSsid);
                    if (bestScan != null) channelWidth = channelWidthFromScan(bestScan);
                }
            } catch (SecurityException e) {
                out.put("scan_reason", "掃描需定位權限");
            }
            // Falls back to WifiInfo when the scan gave no entry, was refused, or reported an
            // unknown width code.
            if ("—".equals(channelWidth)) channelWidth = channelWidthFromInfo(wi);
            out.put("channel_width", channelWidth);
            // Unlike bands_nearby, this becomes an empty string rather than "—" when no band is
            // known.
            out.put("bands_supported", String.join("、", bandsSupported));
            out.put("bands_nearby", bandsNearby.isEmpty() ? "—" : String.join("、", bandsNearby));

            // Each missing field gets its own hint; ok turns false only when both SSID and BSSID
            // are missing.
            if (ssid == null || bssid == null) {
                if (ssid == null) {
                    out.put("ssid_reason", "請開啟定位服務，允許「精確位置」並選擇「使用 App 時允許」");
                }
                if (bssid == null) {
                    out.put("bssid_reason", "請開啟定位服務，允許「精確位置」並選擇「使用 App 時允許」");
                }
                if (ssid == null && bssid == null) {
                    out.put("reason", "無法讀取目前連線 AP 的 BSSID／SSID（請開啟定位服務，允許「精確位置」並選擇「使用 App 時允許」；部分 ROM 仍會隱藏）");
                    out.put("ok", false);
                }
            }
            call.resolve(out);
        } catch (Exception e) {
            // Any other failure still resolves, keeping the fields gathered so far; the reason may
            // be null if the exception has no message.
            out.put("ok", false);
            out.put("reason", e.getMessage());
            call.resolve(out);
        }
    }

    /** 填入 IP、子網路遮罩、IPv6、介面名、閘道與 DNS */
    @SuppressWarnings("deprecation")
    private void fillLinkProperties(JSObject out) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no manager, active network or link properties, the method returns and the
            // address keys stay absent from the output.
            if (cm == null) return;
            android.net.Network active = cm.getActiveNetwork();
            if (active == null) return;
            LinkProperties lp = cm.getLinkProperties(active);
            if (lp == null) return;

            List<String> ipv4 = new ArrayList<>();
            List<String> ipv6 = new ArrayList<>();
            List<String> netmasks = new ArrayList<>();
            JSArray ifaces = new JSArray();

            // Every address of the active link becomes one interface entry; loopback addresses are
            // skipped.
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                if (addr == null || addr.isLoopbackAddress()) continue;
                String ip = addr.getHostAddress();
                if (ip == null) continue;
                // Drops the scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
                if (ip.contains("%")) {
                    ip = ip.substring(0, ip.indexOf('%'));
                }
                JSObject entry = new JSObject();
                entry.put("iface", lp.getInterfaceName());
                if (addr instanceof Inet4Address) {
                    ipv4.add(ip);
                    entry.put("ipv4", ip);
                    // A netmask is recorded only for IPv4, from the prefix length; e.g. 24 gives
                    // 255.255.255.0.
                    String mask = prefixToMask(la.getPrefixLength());
                    if (mask != null) {
                        netmasks.add(mask);
                        entry.put("netmask", mask);
                    }
                } else {
                    ipv6.add(ip);
                    entry.put("ipv6", ip);
                }
                ifaces.put(entry);
            }

            out.put("local_ips", toJsArray(ipv4));
            out.put("ipv6", toJsArray(ipv6));
            out.put("netmasks", toJsArray(netmasks));
            out.put("interfaces", ifaces);

            JSArray names = new JSArray();
            if (lp.getInterfaceName() != null) {
                names.put(lp.getInterfaceName());
            }
            out.put("iface_names", names);

            String gateway = null;
            // Uses the first default route that has a gateway; "—" when there is none.
            for (RouteInfo ri : lp.getRoutes()) {
                if (ri.isDefaultRoute() && ri.getGateway() != null) {
                    gateway = ri.getGateway().getHostAddress();
                    break;
                }
            }
            out.put("gateway", gateway != null ? gateway : "—");

            JSArray dns = new JSArray();
            for (InetAddress d : lp.getDnsServers()) {
                if (d != null && d.getHostAddress() != null) {
                    dns.put(d.getHostAddress());
                }
            }
            out.put("dns_servers", dns);
        } catch (Exception ignore) {
            // 無法讀取時略過，保留其餘欄位
        }
    }

    private static JSArray toJsArray(List<String> items) {
        JSArray arr = new JSArray();
        for (String s : items) arr.put(s);
        return arr;
    }

    private static String prefixToMask(int prefixLen) {
        // Out-of-range lengths give null, so no netmask is recorded for that address.
        if (prefixLen < 0 || prefixLen > 32) return null;
        // Zero is handled apart because Java masks int shift counts to five bits, so shifting by
        // 32 would leave all ones instead of 0. E.g. 24: 0xffffffff << 8 = 0xffffff00, which
        // formats as 255.255.255.0.
        int mask = prefixLen == 0 ? 0 : (0xffffffff << (32 - prefixLen));
        return String.format(Locale.US, "%d.%d.%d.%d",
            (mask >>> 24) & 0xff,
            (mask >>> 16) & 0xff,
            (mask >>> 8) & 0xff,
            mask & 0xff);
    }

    /**
     * 本機 MAC：優先介面硬體位址，其次 WifiInfo，再以 IPv6 link-local 反推 EUI-64（MAC）。
     */
    private void putLocalMac(JSObject out, @Nullable WifiInfo wi) {
        // The first interface name from fillLinkProperties, if any, is tried before the fixed
        // interface list.
        String ifaceHint = null;
        try {
            Object names = out.get("iface_names");
            if (names instanceof JSArray && ((JSArray) names).length() > 0) {
                ifaceHint = ((JSArray) names).getString(0);
            }
        } catch (Exception ignore) {}

        String mac = detectLocalMac(wi, ifaceHint, out);
        if (mac != null) {
            out.put("local_mac", mac);
            // An empty reason means a MAC was found, so the UI can tell success from the privacy
            // case.
            out.put("local_mac_reason", "");
        } else {
            out.put("local_mac", "—");
            out.put("local_mac_reason", "Android 隱私限制：一般 App 無法讀取真實本機 MAC（常回傳隱藏值）");
        }
    }

    @Nullable
    private String detectLocalMac(@Nullable WifiInfo wi, @Nullable String ifaceHint, JSObject out) {
        String iface = macFromNetworkInterfaces(ifaceHint);
        if (isUsableMac(iface)) {
            return normalizeMac(iface);
        }
        if (wi != null) {
            try {
                String wiMac = sanitizeMacRaw(wi.getMacAddress());
                if (isUsableMac(wiMac)) {
                    return normalizeMac(wiMac);
                }
            } catch (Exception ignore) {}
        }
        try {
            Object ipv6 = out.get("ipv6");
            if (ipv6 instanceof JSArray) {
                JSArray arr = (JSArray) ipv6;
                for (int i = 0; i < arr.length(); i++) {
                    // Only addresses built from a MAC by EUI-64 yield a result; others are skipped
                    // and the next address is tried.
                    String derived = macFromLinkLocalIpv6(arr.getString(i));
                    if (isUsableMac(derived)) {
                        return normalizeMac(derived);
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    /** NetworkInterface 硬體位址（優先指定介面，再依 wlan0、wlan1、eth0、ap0） */
    @Nullable
    private static String macFromNetworkInterfaces(@Nullable String ifaceHint) {
        try {
            // The hint comes first and may repeat a fixed name; a repeat only costs a second
            // lookup.
            List<String> order = new ArrayList<>();
            if (ifaceHint != null && !ifaceHint.isEmpty()) {
                order.add(ifaceHint.toLowerCase(Locale.US));
            }
            order.add("wlan0");
            order.add("wlan1");
            order.add("eth0");
            order.add("ap0");

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) return null;
            List<NetworkInterface> list = Collections.list(en);
            // The outer loop runs over preferred names, so name priority, not enumeration order,
            // decides which interface wins.
            for (String want : order) {
                for (NetworkInterface nif : list) {
                    if (nif == null || nif.isLoopback()) continue;
                    String name = nif.getName();
                    if (name == null || !name.equalsIgnoreCase(want)) continue;
                    String m = formatHardwareAddress(nif.getHardwareAddress());
                    if (isUsableMac(m)) return m;
                }
            }
            // Last resort: any non-loopback interface that has at least one address and a usable
            // hardware address.
            for (NetworkInterface nif : list) {
                if (nif == null || nif.isLoopback()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                if (addrs == null || !addrs.hasMoreElements()) continue;
                String m = formatHardwareAddress(nif.getHardwareAddress());
                if (isUsableMac(m)) return m;
            }
        } catch (Exception ignore) {}
        return null;
    }

    @Nullable
    private static String formatHardwareAddress(@Nullable byte[] hw) {
        // Shorter arrays give null; only the first six bytes are used.
        if (hw == null || hw.length < 6) return null;
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            // Masking gives 0–255 so each byte prints as exactly two lowercase hex digits.
            sb.append(String.format(Locale.US, "%02x", hw[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * 從 link-local IPv6（fe80:）的 EUI-64 介面識別碼（含 ff:fe）反推 MAC，並反轉 U/L 位元。
     */
    @Nullable
    private static String macFromLinkLocalIpv6(@Nullable String ipv6) {
        if (ipv6 == null || ipv6.isEmpty()) return null;
        // Lower-cases and strips any scope suffix so the "fe80:" prefix test works.
        String s = ipv6.trim().toLowerCase(Locale.US);
        if (s.contains("%")) {
            s = s.substring(0, s.indexOf('%'));
        }
        if (!s.startsWith("fe80:")) return null;
        try {
            // The string is an address literal, so parsing it needs no name lookup.
            InetAddress ia = InetAddress.getByName(s);
            if (!(ia instanceof Inet6Address)) return null;
            byte[] b = ia.getAddress();
            if (b == null || b.length != 16) return null;
            // 介面識別碼位於 bytes[8..15]
            if ((b[11] & 0xff) != 0xff || (b[12] & 0xff) != 0xfe) return null;
            byte[] mac = new byte[6];
            mac[0] = (byte) (b[8] ^ 0x02); // 反轉 U/L (bit 1)
            mac[1] = b[9];
            mac[2] = b[10];
            mac[3] = b[13];
            mac[4] = b[14];
            mac[5] = b[15];
            return formatHardwareAddress(mac);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    private static String sanitizeMacRaw(@Nullable String mac) {
        // Trims and maps blank input to null.
        if (mac == null) return null;
        String m = mac.trim();
        return m.isEmpty() ? null : m;
    }

    /** 去除空白並轉為小寫 */
    @Nullable
    private static String normalizeMac(@Nullable String mac) {
        if (mac == null) return null;
        return mac.trim().toLowerCase(Locale.US);
    }

    // Rejects null, blank, the "—" placeholder and the all-zero and 02:00:00:00:00:00
    // placeholders, then needs six colon-separated hex pairs; dash-separated forms such as
    // "aa-bb-cc-dd-ee-ff" fail.
    private static boolean isUsableMac(@Nullable String mac) {
        String m = sanitizeMacRaw(mac);
        if (m == null || "—".equals(m)) return false;
        String low = m.toLowerCase(Locale.US);
        if ("02:00:00:00:00:00".equals(low) || "00:00:00:00:00:00".equals(low)) return false;
        return low.matches("(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$");
    }

    private static String sanitizeMac(@Nullable String mac) {
        if (!isUsableMac(mac)) return "—";
        return normalizeMac(mac);
    }

    // 2400–2499 is 2.4 GHz, 4900–5899 is 5 GHz, 5925–7125 is 6 GHz; any other positive value
    // becomes a raw label like "5910 MHz", and zero or below gives null.
    private static String bandFromFrequency(int freq) {
        if (freq <= 0) return null;
        if (freq >= 2400 && freq < 2500) return "2.4 GHz";
        if (freq >= 4900 && freq < 5900) return "5 GHz";
        if (freq >= 5925 && freq <= 7125) return "6 GHz";
        return freq + " MHz";
    }

    private static int channelFromFrequency(int freq) {
        // 2.4 GHz channels step 5 MHz from 2412: 2437 gives (25/5)+1 = 6; 2484 is channel 14 off
        // that grid.
        if (freq >= 2412 && freq <= 2484) {
            if (freq == 2484) return 14;
            return (freq - 2412) / 5 + 1;
        }
        // 5 GHz: 5180 gives 180/5 = 36.
        if (freq >= 5180 && freq <= 5885) return (freq - 5000) / 5;
        // 6 GHz starts at channel 1 on 5955: 6115 gives 160/5+1 = 33. Everything else gives 0.
        if (freq >= 5955 && freq <= 7115) return (freq - 5955) / 5 + 1;
        return 0;
    }

    @SuppressLint("NewApi")
    private static String wifiGeneration(WifiInfo wi, int freq) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int std = wi.getWifiStandard();
                if (std == ScanResult.WIFI_STANDARD_11BE) {
                    return "Wi‑Fi 7";
                } else if (std == ScanResult.WIFI_STANDARD_11AX) {
                    return "Wi‑Fi 6";
                } else if (std == ScanResult.WIFI_STANDARD_11AC) {
                    return "Wi‑Fi 5";
                } else if (std == ScanResult.WIFI_STANDARD_11N) {
                    return "Wi‑Fi 4";
                } else if (std == ScanResult.WIFI_STANDARD_LEGACY) {
                    return "802.11a/g";
                }
            }
        } catch (Throwable ignore) {}
        if (freq >= 5925) return "Wi‑Fi 6E+";
        if (freq >= 4900) return "Wi‑Fi 5／6（估）";
        if (freq >= 2400) return "Wi‑Fi 4／5（估）";
        return "—";
    }

    // Matches digits in the label, and order matters: "Wi‑Fi 5／6（估）" contains 6, checked first, so
    // it maps to 802.11ax, while "802.11a/g" contains none of 7, 6, 5 or 4 and is returned
    // unchanged.
    private static String phyModeFromGen(String gen) {
        if (gen == null || "—".equals(gen)) return "—";
        if (gen.contains("7")) return "802.11be";
        if (gen.contains("6")) return "802.11ax";
        if (gen.contains("5")) return "802.11ac";
        if (gen.contains("4")) return "802.11n";
        return gen;
    }

    @SuppressLint("NewApi")
    private static String channelWidthFromScan(ScanResult r) {
        if (r == null) return "—";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return formatChannelWidth(r.channelWidth);
            }
        } catch (Throwable ignore) {}
        return "—";
    }

    /** 以反射讀取 WifiInfo.getChannelWidth */
    private static String channelWidthFromInfo(WifiInfo wi) {
        if (wi == null) return "—";
        try {
            java.lang.reflect.Method m = wi.getClass().getMethod("getChannelWidth");
            Object v = m.invoke(wi);
            if (v instanceof Integer) {
                String s = formatChannelWidth((Integer) v);
                if (!"—".equals(s)) return s;
            }
        } catch (Throwable ignore) {}
        return "—";
    }

    /**
     * 連線類型判斷：
     * 1. 所有網路中有 Wi‑Fi transport → Wi‑Fi
     * 2. 否則有行動 → 行動網路，有線 → 有線
     * 3. 再檢查目前預設網路
     * 4. 以 WifiManager 連線資訊判斷
     * 5. 仍無則 —
     */
    @SuppressWarnings("deprecation")
    private String detectLinkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.Network[] nets = cm.getAllNetworks();
                if (nets != null) {
                    for (android.net.Network n : nets) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "Wi‑Fi";
                        }
                    }
                    for (android.net.Network n : nets) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        if (nc == null) continue;
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return "行動網路";
                        }
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return "有線";
                        }
                    }
                }
                android.net.Network active = cm.getActiveNetwork();
                if (active != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                    if (caps != null) {
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "Wi‑Fi";
                        }
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return "行動網路";
                        }
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return "有線";
                        }
                        // "其他" is returned only when the default network has capabilities but none
                        // of the three transports.
                        return "其他";
                    }
                }
            }
        } catch (Exception ignore) {}

        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                // A network id of -1 means not associated, so only an associated connection with a
                // real SSID or a completed supplicant counts as Wi‑Fi.
                if (wi != null && wi.getNetworkId() != -1) {
                    String ssid = wi.getSSID();
                    if (ssid != null) {
                        ssid = ssid.replace("\"", "");
                        if (!ssid.isEmpty() && !"<unknown ssid>".equalsIgnoreCase(ssid)) {
                            return "Wi‑Fi";
                        }
                    }
                    if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
                        return "Wi‑Fi";
                    }
                }
            }
        } catch (Exception ignore) {}

        return "—";
    }

    private static String formatChannelWidth(int code) {
        // Any code other than the ScanResult CHANNEL_WIDTH constants gives "—".
        if (code == ScanResult.CHANNEL_WIDTH_20MHZ) return "20 MHz";
        if (code == ScanResult.CHANNEL_WIDTH_40MHZ) return "40 MHz";
        if (code == ScanResult.CHANNEL_WIDTH_80MHZ) return "80 MHz";
        if (code == ScanResult.CHANNEL_WIDTH_160MHZ) return "160 MHz";
        if (code == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ) return "80+80 MHz";
        if (code == ScanResult.CHANNEL_WIDTH_320MHZ) return "320 MHz";
        return "—";
    }
}
