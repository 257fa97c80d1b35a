package app.update;

import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Probes one resolved address of the diagnostics host: TLS to port 443 on the given network, with
 * the host name as SNI and for certificate checks, then the health request. A failure becomes a
 * probe result of its own rather than an exception.
 */
public final class AddressProbeTask implements Callable<List<JSONObject>> {
    public final Network network;
    public final InetAddress address;
    public final String phase;
    public final long startedAt;

    public AddressProbeTask(Network network, InetAddress address, String phase, long startedAt) {
        this.network = network;
        this.address = address;
        this.phase = phase;
        this.startedAt = startedAt;
    }

    @Override
    public List<JSONObject> call() throws Exception {
        long startedRealtime = SystemClock.elapsedRealtime();
        long at = WifiDiagnostic.clampDeadline(startedAt);
        int family = address instanceof Inet4Address ? 4 : 6;
        // Raised to http_failure once TLS is up, so a broken answer is told from a refused connect.
        String result = "connect_failure";
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(address, 443), 3000);
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, "diagnostics.example", 443, false);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setServerNames(
                Collections.singletonList(new SNIHostName("diagnostics.example")));
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.setSoTimeout(3000);
            tls.startHandshake();
            result = "http_failure";
            OutputStream output = tls.getOutputStream();
            output.write(WifiDiagnostic.healthRequest);
            output.flush();
            return Collections.singletonList(
                WifiDiagnostic.readHealthResponse(tls, phase, at, startedRealtime, family));
        } catch (SocketTimeoutException timeout) {
            result = "timeout";
        } catch (SSLException handshake) {
            result = "tls_failure";
        } catch (IOException failed) {
            // result already names the step that failed.
        }
        return Collections.singletonList(
            WifiDiagnostic.buildProbeResult(phase, "https", result, at, startedRealtime, family));
    }
}
