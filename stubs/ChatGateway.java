/*
 * Stand-in for the chat server and the WAP gateway in front of it, which can't be had here.
 * Written from what the client posts and parses: every command is a POST of
 * "VER=…&CMD=…&SEQ=…&UIN=…&…" and the reply is the same kind of line.
 * Run: java stubs/ChatGateway.java PORT ACCOUNTS-FILE   (listens on 127.0.0.1)
 * Account file lines: number password nickname friend,friend
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatGateway {
    static final Map<String, String> passwords = new HashMap<>(), nicknames = new HashMap<>();
    static final Map<String, Set<String>> friends = new HashMap<>();
    static final Map<String, String> status = new HashMap<>(); // logged-in accounts: 10 online, 20 offline, 30 busy
    static final Map<String, List<String[]>> queues = new HashMap<>(); // number -> {type, sender, text}

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 3) continue;
            passwords.put(f[0], f[1]);
            nicknames.put(f[0], f[2]);
            friends.put(f[0], new LinkedHashSet<>(f.length > 3 ? List.of(f[3].split(",")) : List.of()));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ChatGateway::handle);
        server.start();
        System.out.println("ChatGateway listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestHeaders().getFirst("X-Online-Host") + " " + body);
        byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    static synchronized String answer(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String cmd = p.getOrDefault("CMD", ""), uin = p.getOrDefault("UIN", ""), un = p.getOrDefault("UN", "");
        String head = "VER=1.1&CMD=" + cmd + "&SEQ=" + p.getOrDefault("SEQ", "") + "&UIN=" + uin + "&RES=";
        if (cmd.equals("Login")) {
            boolean right = passwords.containsKey(uin) && md5(passwords.get(uin)).equals(p.get("PS"));
            if (right) setStatus(uin, "10");
            return head + "0&RS=" + (right ? "0" : "1");
        }
        if (!status.containsKey(uin)) return head + "20";
        Set<String> mine = friends.get(uin);
        switch (cmd) {
            case "List":
                return head + "0&UN=" + String.join(",", mine);
            case "Query_Stat": {
                List<String> on = new ArrayList<>(), names = new ArrayList<>();
                for (String f : mine) {
                    if (online(f)) {
                        on.add(f);
                        names.add(nicknames.get(f));
                    }
                }
                return head + "0&UN=" + String.join(",", on) + "&NK=" + String.join(",", names);
            }
            case "GetInfo":
                return head + "0&UN=" + un + "&NK=" + nicknames.getOrDefault(un, "");
            case "CLTMSG":
                queues.computeIfAbsent(un, k -> new ArrayList<>()).add(new String[] { "9", uin, p.getOrDefault("MG", "") });
                return head + "0";
            case "GetMsgEx": {
                List<String[]> q = queues.remove(uin);
                if (q == null) return head + "0";
                List<String> types = new ArrayList<>(), from = new ArrayList<>(), texts = new ArrayList<>();
                for (String[] m : q) {
                    types.add(m[0]);
                    from.add(m[1]);
                    texts.add(m[2].replace(",", "%2c"));
                }
                return head + "0&MT=" + String.join(",", types) + "&UN=" + String.join(",", from) + "&MG=" + String.join(",", texts);
            }
            case "AddToList":
                mine.add(un);
                return head + "0";
            case "DelFromList":
                mine.remove(un);
                return head + "0";
            case "Change_Stat":
                setStatus(uin, p.getOrDefault("ST", ""));
                return head + "0";
            case "Logout":
                setStatus(uin, "20");
                status.remove(uin);
                return head + "0";
            default:
                return head + "1";
        }
    }

    static boolean online(String number) {
        return status.containsKey(number) && !status.get(number).equals("20");
    }

    /** Sets the status and queues a notice (type 99, the status as text) for each online account that lists it. */
    static void setStatus(String uin, String st) {
        status.put(uin, st);
        for (Map.Entry<String, Set<String>> e : friends.entrySet()) {
            if (e.getValue().contains(uin) && !e.getKey().equals(uin) && online(e.getKey())) {
                queues.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(new String[] { "99", uin, st });
            }
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
