/*
 * Finds a relay on the current Wi-Fi LAN and reports through resultCallback whether one is in use.
 * The constructor loads an optional configured site-local address and registers a default-network
 * callback. refreshNetwork rebuilds a LinkSnapshot and, on change, aborts the pending attempt and
 * clears any proxy override. scheduleDiscovery starts an attempt with a delayed timeout and a
 * worker task on a single-thread executor, and completeAttempt applies only the attempt still
 * pending. findRelay tries the configured address, then UDP broadcast, and confirms each candidate
 * with an HTTPS health check that uses the candidate as an HTTP proxy.
 */
package app.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import callbacks.BridgeState;
import callbacks.FeatureFlags;
import callbacks.MainThreadTask;
import webbridge.FeatureSupport;

public final class RelayDiscovery {
    /**
     * Port used both for UDP discovery, where replies must come from it, and for the HTTP proxy on
     * the relay.
     */
    static final int PROTOCOL_PORT = 43110;
    /**
     * A request is this prefix plus a random nonce; a valid reply is RELAY_PREFIX plus the same
     * nonce, byte for byte.
     */
    private static final String DISCOVERY_PREFIX = "TA310-DISCOVER-1 ";
    private static final String RELAY_PREFIX = "TA310-RELAY-1 ";
    /**
     * Host for both the HTTPS health check and the DNS reachability probe.
     */
    private static final String HEALTH_HOST = "relay-health.example";

    public final Consumer<Boolean> resultCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AppExecutor mainThreadPoster = new AppExecutor(mainHandler, 0);
    /**
     * Single worker thread, so discovery tasks run one after another; completeAttempt interrupts
     * the running one through its future.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ConnectivityManager connectivityManager;
    public final NetworkWatcher networkCallback = new NetworkWatcher(this, 0);
    public final Inet4Address lanAddress;
    /**
     * Relay in use: set by completeAttempt on success, nulled by clearProxy, and passed as the
     * previous relay to each new worker task.
     */
    public volatile RelayTarget relay;
    /**
     * Null when the active network is not a usable Wi-Fi link; refreshNetwork replaces it only
     * when it changes.
     */
    public LinkSnapshot currentSnapshot;
    /**
     * Only this attempt's result is applied; a newer scheduleDiscovery replaces it, which turns
     * older completions into no-ops.
     */
    public ConnectAttempt pendingAttempt;
    /**
     * When true, resultCallback and completion callbacks are suppressed.
     */
    public boolean stopped;
    public boolean callbackRegistered;
    public boolean proxyOverrideEnabled;
    public boolean proxyClearPending;
    public boolean relayChecked;

    public RelayDiscovery(Context context, Consumer<Boolean> resultCallback) {
        connectivityManager =
                context.getApplicationContext().getSystemService(ConnectivityManager.class);
        this.resultCallback = resultCallback;

        Inet4Address configuredAddress = null;
        try (InputStream input = context.getAssets().open("ta310-lan-relay-address.txt")) {
            // At most 32 bytes are read; a dotted IPv4 string needs at most 15 characters, leaving
            // room for surrounding whitespace.
            byte[] data = new byte[32];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            // A file that fills the whole buffer is treated as invalid.
            if (offset < data.length) {
                String text = new String(data, 0, offset, StandardCharsets.US_ASCII).trim();
                // Limit -1 keeps trailing empty strings, so "10.0.0.1." yields five parts and is
                // rejected.
                String[] parts = text.split("\\.", -1);
                if (parts.length == 4) {
                    byte[] bytes = new byte[4];
                    boolean valid = true;
                    for (int index = 0; index < parts.length; index++) {
                        // Decimal with no leading zeros and one to three digits: "007" fails here,
                        // while "256" passes and is caught by the range check below.
                        if (!parts[index].matches("0|[1-9][0-9]{0,2}")) {
                            valid = false;
                            break;
                        }
                        int part = Integer.parseInt(parts[index]);
                        if (part > 255) {
                            valid = false;
                            break;
                        }
                        bytes[index] = (byte) part;
                    }
                    if (valid) {
                        InetAddress address = InetAddress.getByAddress(bytes);
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            configuredAddress = (Inet4Address) address;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            // Without a bundled address only broadcast discovery is used.
        }
        lanAddress = configuredAddress;

        if (connectivityManager != null) {
            try {
                // Network callbacks are delivered on the main looper through mainHandler.
                connectivityManager.registerDefaultNetworkCallback(
                        networkCallback, mainHandler);
                callbackRegistered = true;
            } catch (RuntimeException ignored) {
                // Network changes are then not observed.
            }
        }
    }

    public final void scheduleDiscovery(int mode, Runnable onComplete) {
        // The attempt captures the snapshot that is current when it is scheduled.
        ConnectAttempt attempt = new ConnectAttempt(currentSnapshot, mode, onComplete);
        RelayTarget oldRelay = relay;
        pendingAttempt = attempt;
        // Timeout task posted 5200 ms out; completeAttempt removes it if the attempt finishes
        // first.
        MainThreadTask timeout = attempt.timeout = new MainThreadTask(this, attempt, 2);
        mainHandler.postDelayed(timeout, 5200L);
        // The future is kept so that completeAttempt can cancel the task with interruption.
        attempt.future = executor.submit(new WebTask(this, mode, attempt, oldRelay));
    }

    public final void clearProxy(Runnable onCleared) {
        // False is reported only if a relay was in use, so repeated calls do not repeat the
        // callback.
        boolean hadRelay = relay != null;
        relay = null;
        if (hadRelay && !stopped) {
            resultCallback.accept(Boolean.FALSE);
        }
        // With no override active, onCleared runs synchronously and the call ends here.
        if (!proxyOverrideEnabled) {
            if (onCleared != null && !stopped) {
                onCleared.run();
            }
            return;
        }
        proxyOverrideEnabled = false;
        // The same runnable is both posted with a 350 ms delay and handed to clearProxyOverride as
        // its completion, so onCleared is reached even if the WebView never calls back.
        OnceRunnable cleared = new OnceRunnable(this, onCleared);
        if (onCleared != null) {
            mainHandler.postDelayed(cleared, 350L);
        }
        // Both the WebView feature check and the framework check must pass; any RuntimeException,
        // including the two thrown here, runs cleared at once.
        try {
            if (!FeatureSupport.isFeatureSupported("PROXY_OVERRIDE")) {
                throw new UnsupportedOperationException("Proxy override not supported");
            }
            BridgeState controller = FeatureSupport.shared;
            if (!FeatureFlags.proxyOverride.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            controller.controller().clearProxyOverride(cleared, mainThreadPoster);
        } catch (RuntimeException ignored) {
            cleared.run();
        }
    }

    public final void completeAttempt(ConnectAttempt attempt, RelayTarget found) {
        // The identity check discards results from timed-out or superseded attempts.
        if (pendingAttempt != attempt) return;
        pendingAttempt = null;
        mainHandler.removeCallbacks(attempt.timeout);
        Future<?> future = attempt.future;
        if (future != null) {
            // Interrupts the worker if it is still running; findRelay and hasInternetReachability
            // check the interrupt flag between steps.
            future.cancel(true);
        }
        // When stopped, the attempt is still torn down above, but nothing is reported.
        if (stopped) return;
        if (found != null) {
            relay = found;
            resultCallback.accept(Boolean.TRUE);
            // cleanup, when set, takes the place of callback.
            Runnable next = attempt.cleanup;
            if (next == null) {
                next = attempt.callback;
            }
            if (next != null) {
                next.run();
            }
        } else if (proxyOverrideEnabled && relay == null) {
            // Nothing found while an override is still active: clear it, and in kind 1 run
            // callback after clearing.
            clearProxy(attempt.kind == 1 ? attempt.callback : null);
        } else if (attempt.kind == 1) {
            // Kind 1 gets callback even when nothing was found.
            attempt.callback.run();
        }
    }

    public final boolean refreshNetwork() {
        if (stopped) return false;
        LinkSnapshot snapshot = null;
        if (connectivityManager != null) {
            // A snapshot exists only for an active Wi-Fi network that is not a VPN and has at
            // least one site-local IPv4 link address; anything else yields null.
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities caps =
                        connectivityManager.getNetworkCapabilities(network);
                if (caps != null
                        && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    LinkProperties properties =
                            connectivityManager.getLinkProperties(network);
                    if (properties != null) {
                        LinkedHashSet<LinkAddress> addresses = new LinkedHashSet<>();
                        for (LinkAddress address : properties.getLinkAddresses()) {
                            InetAddress ip = address.getAddress();
                            if (ip instanceof Inet4Address && ip.isSiteLocalAddress()) {
                                addresses.add(address);
                            }
                        }
                        if (!addresses.isEmpty()) {
                            snapshot = new LinkSnapshot(network, addresses);
                        }
                    }
                }
            }
        }

        // Objects.equals treats two nulls as equal, so staying off Wi-Fi reports no change.
        if (Objects.equals(currentSnapshot, snapshot)) return false;
        currentSnapshot = snapshot;
        // A new network has to be checked again.
        relayChecked = false;
        // Aborts the in-flight attempt as if nothing was found, which may already clear the
        // override.
        if (pendingAttempt != null) completeAttempt(pendingAttempt, null);
        // Checked again because completeAttempt may have cleared the override already.
        if (proxyOverrideEnabled) {
            clearProxy(null);
        }
        return true;
    }

    // Big-endian IPv4 address as an int.
    public static int ipToInt(InetAddress address) {
        byte[] bytes = address.getAddress();
        return ((bytes[0] & 255) << 24)
                | ((bytes[1] & 255) << 16)
                | ((bytes[2] & 255) << 8)
                | (bytes[3] & 255);
    }

    public static boolean isLanAddressOf(LinkSnapshot snapshot, InetAddress address) {
        if (!(address instanceof Inet4Address && address.isSiteLocalAddress())) return false;
        int value = ipToInt(address);
        for (LinkAddress link : snapshot.linkAddresses) {
            int prefix = link.getPrefixLength();
            // Prefix 0 is skipped because a Java shift by 32 acts as a shift by 0 and would give
            // an all-ones mask; a /32 has no other hosts, and the device's own address is never a
            // relay.
            if (prefix == 0 || prefix == 32 || address.equals(link.getAddress())) continue;
            int mask = 0xffffffff << (32 - prefix);
            int network = ipToInt(link.getAddress()) & mask;
            // Same subnet, excluding the network and broadcast addresses unless it is a /31.
            if ((value & mask) == network
                    && (prefix == 31 || (value != network && value != (network | ~mask)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkRelayHealth(Network network, Proxy proxy) {
        HttpURLConnection connection = null;
        try {
            // The request goes over the given network through the proxy, with TLS to HEALTH_HOST.
            connection = (HttpsURLConnection) network.openConnection(
                    new URL("https://" + HEALTH_HOST + "/health"), proxy);
            // Redirects are not followed, so only a direct 200 counts.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(1_100);
            connection.setReadTimeout(1_900);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "TA310-LAN-Check/1");
            if (connection.getResponseCode() != 200) return false;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[256];
                while (true) {
                    int read = input.read(data);
                    if (read == -1) break;
                    // A body over 2048 bytes fails the check instead of being buffered further.
                    if (output.size() + read > 2_048) return false;
                    output.write(data, 0, read);
                }
                JSONObject json = new JSONObject(output.toString("UTF-8"));
                // Healthy means a JSON object with ok true and a version starting with V; missing
                // fields give false and parse errors land in the catch.
                return json.optBoolean("ok")
                        && json.optString("version").startsWith("V");
            }
        } catch (Exception ignored) {
            // Every failure, including timeouts and bad JSON, counts as unhealthy.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public final RelayTarget findRelay(LinkSnapshot snapshot) throws IOException, InterruptedException {
        Inet4Address configured = lanAddress;
        // The configured address is tried first, and only if it lies on one of the snapshot's
        // subnets.
        if (configured != null && isLanAddressOf(snapshot, configured)) {
            RelayTarget target = new RelayTarget(snapshot.network, configured);
            if (checkRelayHealth(snapshot.network, proxyFor(target))) return target;
        }

        // The 32-hex-digit nonce ties replies to this request, so stale replies or those to other
        // requests are rejected.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        byte[] request = (DISCOVERY_PREFIX + nonce).getBytes(StandardCharsets.US_ASCII);
        byte[] reply = (RELAY_PREFIX + nonce).getBytes(StandardCharsets.US_ASCII);
        LinkedHashSet<Inet4Address> candidates = new LinkedHashSet<>();

        try (DatagramSocket socket = new DatagramSocket(null)) {
            // Tying the socket to the snapshot's network before binding it to an ephemeral port
            // keeps the broadcasts on that link.
            snapshot.network.bindSocket(socket);
            socket.bind(new InetSocketAddress(0));
            socket.setBroadcast(true);

            // Subnet broadcast addresses plus the limited broadcast address.
            LinkedHashSet<InetAddress> targets = new LinkedHashSet<>();
            for (LinkAddress link : snapshot.linkAddresses) {
                int prefix = link.getPrefixLength();
                // Only prefixes /1 to /30 have a distinct directed broadcast address.
                if (prefix <= 0 || prefix >= 31) continue;
                int value = ipToInt(link.getAddress());
                int mask = 0xffffffff << (32 - prefix);
                int broadcast = value | ~mask;
                targets.add(InetAddress.getByAddress(new byte[]{
                    (byte) (broadcast >>> 24), (byte) (broadcast >>> 16),
                    (byte) (broadcast >>> 8), (byte) broadcast
                }));
            }
            // The limited broadcast address is sent to as well, after the subnet ones.
            targets.add(InetAddress.getByAddress(new byte[]{
                (byte) 255, (byte) 255, (byte) 255, (byte) 255
            }));

            for (InetAddress target : targets) {
                try {
                    socket.send(new DatagramPacket(request, request.length, target, PROTOCOL_PORT));
                } catch (IOException ignored) {
                    // Other broadcast targets may still be reachable.
                }
            }

            // Replies are collected for at most 520 ms, stopping early at two candidates or on
            // interruption.
            long deadline = SystemClock.elapsedRealtime() + 520L;
            // One byte larger than a valid reply, so an overlong packet shows a greater length
            // instead of being truncated into a match.
            byte[] buffer = new byte[reply.length + 1];
            while (candidates.size() < 2 && !Thread.currentThread().isInterrupted()) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) break;
                // The timeout shrinks to the time left, so waiting cannot run past the deadline.
                socket.setSoTimeout((int) remaining);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    break;
                }
                // A reply must come from PROTOCOL_PORT and from an address on one of the
                // snapshot's subnets, and must equal the expected bytes exactly.
                if (packet.getPort() == PROTOCOL_PORT
                        && packet.getLength() == reply.length
                        && isLanAddressOf(snapshot, packet.getAddress())
                        && Arrays.equals(reply, Arrays.copyOf(buffer, packet.getLength()))) {
                    candidates.add((Inet4Address) packet.getAddress());
                }
            }
        }

        // Candidates are health-checked in arrival order; the configured address is skipped
        // because it either failed above or lies off every subnet.
        for (Inet4Address candidate : candidates) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (candidate.equals(lanAddress)) continue;
            RelayTarget target = new RelayTarget(snapshot.network, candidate);
            if (checkRelayHealth(snapshot.network, proxyFor(target))) return target;
        }
        // Null means no relay passed the health check.
        return null;
    }

    public static boolean hasInternetReachability(Network network) throws InterruptedException {
        CancellationSignal signal = new CancellationSignal();
        // The DNS answer is awaited through this future, which is handed to the DnsAnswerCallback.
        var answer = new CompletableFuture<List<InetAddress>>();
        DnsResolver.getInstance().query(
                network,
                HEALTH_HOST,
                DnsResolver.FLAG_EMPTY,
                new DirectExecutor(),
                signal,
                new DnsAnswerCallback(answer, 0));
        List<InetAddress> addresses;
        try {
            // Waits at most 650 ms; interruption propagates, any other failure or timeout means
            // unreachable, and the query is cancelled in every case.
            addresses = answer.get(650L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            throw error;
        } catch (Exception ignored) {
            return false;
        } finally {
            signal.cancel();
        }

        InetAddress ipv4 = null;
        InetAddress ipv6 = null;
        for (InetAddress address : addresses) {
            // Private, link-local, loopback, wildcard and multicast answers cannot show internet
            // reach, so only the first public IPv4 and the first public IPv6 address are kept.
            if (address.isAnyLocalAddress()
                    || address.isSiteLocalAddress()
                    || address.isLinkLocalAddress()
                    || address.isLoopbackAddress()
                    || address.isMulticastAddress()) continue;
            if (address instanceof Inet4Address) {
                if (ipv4 == null) ipv4 = address;
            } else if (ipv6 == null) {
                ipv6 = address;
            }
        }
        // With both families each connect gets 350 ms, otherwise the single one gets 700 ms, so
        // the total stays near 700 ms.
        int timeout = ipv4 != null && ipv6 != null ? 350 : 700;
        for (InetAddress address : new InetAddress[]{ipv4, ipv6}) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (address == null) continue;
            // A TCP connect to port 443 through the network's socket factory is the test; IPv4 is
            // tried first and the first success returns true.
            try (Socket socket = network.getSocketFactory().createSocket()) {
                socket.connect(
                        new InetSocketAddress(address, 443),
                        timeout);
                return true;
            } catch (IOException ignored) {
                // Try the next address family.
            }
        }
        return false;
    }

    public static Proxy proxyFor(RelayTarget target) {
        // The relay serves as an HTTP proxy on PROTOCOL_PORT.
        return new Proxy(
            Proxy.Type.HTTP,
            new InetSocketAddress(target.relayAddress, PROTOCOL_PORT)
        );
    }

    public static boolean isProxyOverrideSupported() {
        // Both the basic override and its reverse-bypass variant must be available.
        return FeatureSupport.isFeatureSupported("PROXY_OVERRIDE")
                && FeatureSupport.isFeatureSupported("PROXY_OVERRIDE_REVERSE_BYPASS");
    }

    /**
     * Matches only https to the page host on the default port and with no user info: the traffic
     * that the override's reverse bypass rule sends through the relay.
     */
    public static boolean isEligibleUrl(Uri url) {
        return isHttpsToHost(url, "duty.example");
    }

    public static boolean isHealthUrl(Uri url) {
        return isHttpsToHost(url, HEALTH_HOST);
    }

    private static boolean isHttpsToHost(Uri url, String host) {
        return url != null
                && "https".equalsIgnoreCase(url.getScheme())
                && host.equalsIgnoreCase(url.getHost())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }
}
