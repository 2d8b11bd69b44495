package net.evravio.api.commons;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonParser;

/**
 * Asks a VPN detection web service whether an IP is a VPN or proxy. The service's base address is
 * the system property altlimiter.vpnService, by default ip-api.
 */
public class VPNChecker {

    public void check(String ip, Callback<Boolean> result) {
        // The lookup runs on its own thread so that a login does not wait on the network.
        new Thread(() -> {
            String service = System.getProperty("altlimiter.vpnService", "http://ip-api.com");
            try (Reader reader = new InputStreamReader(new URL(service + "/json/" + ip + "?fields=proxy").openStream(), StandardCharsets.UTF_8)) {
                result.call(JsonParser.parseReader(reader).getAsJsonObject().get("proxy").getAsBoolean());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
