// A stand-in for the VPN detection web service, not the real one. On 127.0.0.1 at the port given
// first (0: any free one) it answers /json/<ip> with {"proxy":true} for the IPs given after the
// port and {"proxy":false} for any other. Its first line ends with its base address.
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class StandInVpnService {

    public static void main(String[] args) throws Exception {
        List<String> flagged = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/json/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/json/".length());
            System.err.println("VPN service asked about " + ip);
            byte[] body = ("{\"proxy\":" + flagged.contains(ip) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("VPN service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
