/*
 * Bridges a DnsResolver lookup to a CompletableFuture, so callers can wait on or chain the
 * asynchronous answer.
 */
package app.update;

import android.net.DnsResolver;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DnsAnswerCallback implements DnsResolver.Callback<List<InetAddress>> {
    public final int mode;
    public final CompletableFuture<List<InetAddress>> future;
    public DnsAnswerCallback(CompletableFuture<List<InetAddress>> future, int mode){this.mode=mode;this.future=future;}
    @Override
    public void onAnswer(List<InetAddress> answer, int rcode) {
        switch(mode){
            case 0:
                future.complete(answer);
                return;
            default:
                // In any mode other than 0, a nonzero rcode completes with an empty list instead
                // of the raw answer.
                future.complete(rcode != 0 ? Collections.emptyList() : answer);
                return;
        }
    }

    @Override
    public void onError(DnsResolver.DnsException error) {
        // Resolver errors fail the future exceptionally, unlike an empty answer.
        future.completeExceptionally(error);
    }
}
