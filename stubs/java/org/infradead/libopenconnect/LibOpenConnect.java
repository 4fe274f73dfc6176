// Stand-in for the native OpenConnect client library and the tunnel device, with only what
// OpenVpnService calls. It speaks a small line protocol over TCP to the stand-in gateway
// (stubs/server): "LOGIN user pass" answered "OK" or "ERR reason", then "PING"/"PONG" each second.
package org.infradead.libopenconnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LibOpenConnect {
    public static class VPNStats {
        public long txBytes, rxBytes;
    }

    private final Socket socket = new Socket();
    private final VPNStats stats = new VPNStats();
    private BufferedReader in;
    private PrintWriter out;

    // Connects and logs in: null when the gateway accepts, else its reason.
    public String connect(String host, int port, String user, String pass) {
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String answer = exchange("LOGIN " + user + " " + pass);
            return "OK".equals(answer) ? null : answer == null ? "Connection closed" : answer.replaceFirst("^ERR ", "");
        } catch (Exception e) {
            disconnect();
            return e.getMessage();
        }
    }

    // Keeps the connection alive until disconnect() or until the gateway stops answering.
    public void mainloop() {
        try {
            while (!socket.isClosed()) {
                Thread.sleep(1000);
                if (!"PONG".equals(exchange("PING"))) break;
            }
        } catch (Exception ignored) {
        }
        disconnect();
    }

    public VPNStats getStats() {
        VPNStats copy = new VPNStats();
        synchronized (stats) {
            copy.txBytes = stats.txBytes;
            copy.rxBytes = stats.rxBytes;
        }
        return copy;
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    private String exchange(String line) throws Exception {
        out.println(line);
        String answer = in.readLine();
        synchronized (stats) {
            stats.txBytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
            if (answer != null) stats.rxBytes += answer.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return answer;
    }
}
