/*
 * Answers DnsResolver.query by resolving the domain with InetAddress.getAllByName, so names come
 * from this machine's hosts setting, and reports the addresses, or an ERROR_SYSTEM DnsException,
 * to the callback on the caller's executor; the network, flags and cancellation signal are not
 * used.
 */
package cn.lormetix.duty;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The system resolver, which Robolectric lacks: answers from the hosts setting. */
@Implements(DnsResolver.class)
public class HostsDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                // Rcode 0 is DNS NOERROR.
                callback.onAnswer(Arrays.asList(InetAddress.getAllByName(domain)), 0);
            } catch (UnknownHostException unknown) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, unknown));
            }
        });
    }
}
