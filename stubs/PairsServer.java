// Stand-in for the server of command/reply pairs: java stubs/PairsServer.java FILE PORT answers
// every request on 127.0.0.1:PORT with status 200 and the bytes of FILE, read anew each time.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PairsServer {

    public static void main(String[] args) throws Exception {
        HttpServer mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        mServer.createContext("/", exchange -> {
            byte[] mBody = Files.readAllBytes(Paths.get(args[0]));
            exchange.sendResponseHeaders(200, mBody.length);
            exchange.getResponseBody().write(mBody);
            exchange.close();
        });
        mServer.start();
    }

}
