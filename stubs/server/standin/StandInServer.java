// Stand-in for the reseller's API server and its VPN gateway, on 127.0.0.1. It reads its accounts and
// servers from accounts.txt beside this file. The API (on the ports it is told) answers only requests
// whose "token" header is ConfigAPI.API_KEY; the gateway (on each port its server list names) speaks the
// line protocol of the engine stand-in, stubs/java/org/infradead/libopenconnect/LibOpenConnect.java.
package standin;

import app.garvatia.ConfigAPI;
import app.garvatia.McryptData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private static final ConfigAPI config = new ConfigAPI();
    private final List<String[]> accounts = new ArrayList<>(), servers = new ArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    // Serves the API on the given ports and the gateway on the ports of its server list.
    public static StandInServer start(int... apiPorts) throws Exception {
        StandInServer server = new StandInServer();
        for (String line : Files.readAllLines(Paths.get("stubs/server/standin/accounts.txt"))) {
            String[] f = line.split(" ");
            if (f[0].equals("account")) server.accounts.add(f);
            if (f[0].equals("server")) server.servers.add(f);
        }
        for (int port : apiPorts) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", server::answer);
            http.start();
            server.open.add(() -> http.stop(0));
        }
        Set<Integer> gatewayPorts = new TreeSet<>();
        for (String[] s : server.servers) gatewayPorts.add(Integer.parseInt(s[2].substring(s[2].lastIndexOf(':') + 1)));
        for (int port : gatewayPorts) {
            ServerSocket gateway = new ServerSocket();
            gateway.bind(new InetSocketAddress("127.0.0.1", port));
            server.open.add(gateway);
            new Thread(() -> server.acceptLoop(gateway)).start();
        }
        return server;
    }

    public void stop() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    private String[] account(String user, String pass) {
        for (String[] a : accounts) {
            if (a[1].equals(user) && a[2].equals(pass)) return a;
        }
        return null;
    }

    // null for a valid account, else why it is refused
    private String refusal(String user, String pass) {
        String[] a = account(user, pass);
        if (a == null) return "Unknown user or wrong password";
        return LocalDate.now().isAfter(LocalDate.parse(a[3])) ? "Account expired" : null;
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String[] path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").split("/");
        for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        int code = 200;
        String body;
        if (!config.API_KEY.equals(exchange.getRequestHeaders().getFirst("token"))) {
            code = 403;
            body = "forbidden";
        } else if (path.length == 3 && path[2].equals(config.serverList)) {
            StringBuilder data = new StringBuilder();
            for (String[] s : servers) {
                data.append(data.length() > 0 ? "," : "").append(String.format(
                        "{\"id\":%s,\"ip\":\"%s\",\"label\":\"%s\",\"country\":\"%s\"}", s[1], s[2], s[3], s[4]));
            }
            body = new McryptData(config.SECRET_KEY).encrypt("{\"data\":[" + data + "]}");
        } else if (path.length == 5 && (path[2] + "/").equals(config.userValidity)) {
            String refusal = refusal(path[3], path[4]);
            body = String.format("{\"data\":[{\"status\":\"%s\",\"message\":\"%s\"}]}",
                    refusal == null, refusal == null ? "Account valid" : refusal);
        } else if (path.length == 5 && (path[2] + "/").equals(config.duration)) {
            String[] a = account(path[3], path[4]);
            String days = a == null ? "-0" : String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(a[3])));
            body = "{\"data\":[{\"duration\":\"" + days + " days\"}]}";
        } else {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void acceptLoop(ServerSocket gateway) {
        while (!gateway.isClosed()) {
            try {
                Socket client = gateway.accept();
                open.add(client);
                new Thread(() -> serve(client)).start();
            } catch (Exception ignored) {
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String[] login = String.valueOf(in.readLine()).split(" ", 3);
            String refusal = login.length == 3 && login[0].equals("LOGIN") ? refusal(login[1], login[2]) : "Bad request";
            out.println(refusal == null ? "OK" : "ERR " + refusal);
            for (String line; refusal == null && (line = in.readLine()) != null; ) {
                out.println(line.equals("PING") ? "PONG" : "ERR Bad request");
            }
        } catch (Exception ignored) {
        }
    }
}
