/*
 * Stand-in for the game's score server, which is not part of this project: a small HTTP server on
 * this machine that keeps the names and scores it receives in memory. GET /scores answers the six
 * best as name@score/name*score~name^score(name)score!name#score%name&score, with "-" and 0 for
 * empty places. POST /scores, with the name and the score on two lines, records them and answers
 * the same list followed by $ and a message that gives the rank the score reached.
 * Start: java -cp target/classes ScoreServer [port], port 8765 by default as in GenghisKhan_N60.jad.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ScoreServer {
    final HttpServer server;
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scores", exchange -> {
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
                reply = record(lines[0], Integer.parseInt(lines[1].trim()));
            } else {
                reply = list();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Keeps the score in order and answers the list with the rank it reached. */
    synchronized String record(String name, int score) {
        int rank = 0;
        while (rank < scores.size() && scores.get(rank) >= score) {
            rank++;
        }
        names.add(rank, name);
        scores.add(rank, score);
        return list() + "$" + name + ", your score " + score + " is ranked " + (rank + 1) + " of " + scores.size() + ".";
    }

    synchronized String list() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            list.append(i < names.size() ? names.get(i) : "-").append("@*^)#&".charAt(i));
            list.append(i < scores.size() ? scores.get(i) : 0);
            if (i < 5) {
                list.append("/~(!%".charAt(i));
            }
        }
        return list.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ScoreServer(port);
        System.out.println("Score server on 127.0.0.1:" + port + "/scores");
    }
}
