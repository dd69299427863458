// Stand-in for the game's server, not the real one: answers the app's update check and serves the APK.
// java stubs/GameServer.java APK VERSION_CODE VERSION_NAME NOTES; listens on 127.0.0.1:18080, the app's update_server.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class GameServer {

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/checkUpdate", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean newer = Integer.parseInt(query.substring(query.indexOf("versionCode=") + 12)) < Integer.parseInt(args[1]);
            send(exchange, 200, (newer ? "{\"config\":{\"versionName\":\"" + args[2] + "\",\"content\":\"" + args[3]
                    + "\",\"downloadUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/game.apk\"}}" : "{}").getBytes());
        });
        server.createContext("/game.apk", exchange -> {
            boolean found = Files.exists(apk);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(apk) : new byte[0]);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Length", "" + body.length);
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
