// Stand-in for the game's portal server, which can't be had: a small HTTP server on 127.0.0.1 that
// answers POST /pg/miext with RequestTask's framing (5 5 5, int length, XTEA-encrypted body, the
// cipher of Mid). It keeps stats and best scores per user in memory, signs in any non-empty name and
// password with a token it derives, and answers the high-score table from what it holds.
// Start: java -cp target/classes:target/microemulator.jar portal.PortalServer <port>
package portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import z.playw.bubbles.Mid;

public class PortalServer {
    // per user: {uploads, seconds, statA, statB, statC}
    public final Map<String, long[]> stats = new HashMap<String, long[]>();
    public final Map<String, Integer> bestScores = new HashMap<String, Integer>();
    private final HttpServer server;

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pg/miext", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new PortalServer(Integer.parseInt(args[0]));
        System.out.println("portal stand-in on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readFully(new byte[3]);
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        DataInputStream request = new DataInputStream(new ByteArrayInputStream(Mid.decryptBytes(body)));
        request.readInt();
        short command = request.readShort();
        request.readShort();
        request.readByte();
        String zedId = Mid.readString(request);
        String userId = Mid.readString(request);
        String token = Mid.readString(request);
        request.readLong();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int result = answer(command, userId.length() > 0 ? userId : zedId, token, request, new DataOutputStream(reply));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(reply.size() + 1);
        out.writeByte(result);
        out.write(reply.toByteArray());
        byte[] encrypted = Mid.encryptBytes(plain.toByteArray());
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        out = new DataOutputStream(framed);
        out.write(new byte[]{5, 5, 5});
        out.writeInt(encrypted.length);
        out.write(encrypted);
        exchange.sendResponseHeaders(200, framed.size());
        OutputStream response = exchange.getResponseBody();
        response.write(framed.toByteArray());
        response.close();
    }

    private static String tokenOf(String user) {
        return Mid.toHexString(Mid.encryptBytes(("token " + user).getBytes()), false);
    }

    // result 0 with the reply's body, or 1 with an error byte
    private synchronized int answer(short command, String user, String token, DataInputStream request, DataOutputStream out) throws IOException {
        switch (command) {
            case 112: {
                request.readByte();
                request.readByte();
                long[] kept = stats.computeIfAbsent(user, k -> new long[5]);
                kept[0]++;
                kept[1] += request.readLong();
                kept[2] += request.readInt();
                kept[3] += request.readInt();
                kept[4] += request.readInt();
                return 0;
            }
            case 1: {
                String name = Mid.readString(request);
                String password = Mid.readString(request);
                if (name.length() == 0 || password.length() == 0) {
                    out.writeByte(-2);
                    return 1;
                }
                out.write(Mid.toLengthPrefixed(name));
                out.write(Mid.toLengthPrefixed(tokenOf(name)));
                return 0;
            }
            case 3: {
                if (!token.equals(tokenOf(user))) {
                    out.writeByte(-1);
                    return 1;
                }
                bestScores.merge(user, Math.max(request.readInt(), 0), Math::max);
                List<String> users = new ArrayList<String>(bestScores.keySet());
                users.sort((a, b) -> bestScores.get(b) - bestScores.get(a));
                List<String> rows = new ArrayList<String>(users.subList(0, Math.min(5, users.size())));
                if (!rows.contains(user)) {
                    rows.add(user);
                }
                out.writeByte(rows.size());
                for (String row : rows) {
                    out.write(Mid.toLengthPrefixed(row));
                    out.writeInt(bestScores.get(row));
                }
                return 0;
            }
            default:
                out.writeByte(-4);
                return 1;
        }
    }
}
