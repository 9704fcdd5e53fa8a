/*
 * Stand-in for the Mobile Space hiscore server, which can't be reached here: a small working
 * server on 127.0.0.1 for the two pages that MainCanvas posts to. submitscore keeps each posted
 * score per game under its subid; topscores answers that game's ten best, best first, as
 * "name score" lines. Scores live in memory. The game reaches it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the URLs in MainCanvas stay as they are.
 */
package hovr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HovrServer implements HttpHandler {
    public final int port;

    /** Per game id, its scores as {name, score} in the order they came. */
    private final Map<String, List<Object[]>> games = new HashMap<String, List<Object[]>>();

    /** Starts the server on 127.0.0.1 at port, or at a free port for 0. */
    public HovrServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Phone/submitscore.asp", this);
        server.createContext("/Phone/topscores.asp", this);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Starts the server at http.proxyPort, then runs the main class args[0] with the other args. */
    public static void main(String[] args) throws Exception {
        new HovrServer(Integer.parseInt(System.getProperty("http.proxyPort")));
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String answer;
        if (exchange.getRequestURI().getPath().endsWith("/submitscore.asp")) {
            submitScore(form.get("gameID"), form.get("subid"), Integer.parseInt(form.get("score")));
            answer = "OK";
        } else {
            answer = topScores(form.get("game_id"));
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public synchronized void submitScore(String gameId, String name, int score) {
        List<Object[]> scores = games.get(gameId);
        if (scores == null) {
            scores = new ArrayList<Object[]>();
            games.put(gameId, scores);
        }
        scores.add(new Object[] {name, Integer.valueOf(score)});
    }

    /** The game's ten best scores, best first, one "name score" line each. */
    public synchronized String topScores(String gameId) {
        List<Object[]> best = new ArrayList<Object[]>();
        if (games.containsKey(gameId)) {
            best.addAll(games.get(gameId));
        }
        best.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < best.size() && i < 10; i++) {
            answer.append(best.get(i)[0]).append(' ').append(best.get(i)[1]).append('\n');
        }
        return answer.toString();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            bytes.write(ch);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
