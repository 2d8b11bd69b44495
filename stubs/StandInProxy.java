// A stand-in for the BungeeCord proxy, not the real one. It loads the plugins folder given as its
// argument through the API's real PluginManager, then logs in one player a line of standard input:
// name ip [permission ...]. A kicked player is printed and goes offline. Its ProxyServer, an
// abstract class, is made by Mockito and answers only the members that the PluginManager and the
// plug-in call.
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

    private static final Collection<ProxiedPlayer> players = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        when(proxy.getPluginsFolder()).thenReturn(new File(args[0]));
        when(proxy.getPlayers()).thenReturn(players);
        PluginManager pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        ProxyServer.setInstance(proxy);
        pluginManager.detectPlugins(proxy.getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) continue;
            ProxiedPlayer player = player(words[0], InetAddress.getByName(words[1]), Arrays.asList(words).subList(2, words.length));
            players.add(player);
            pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        }
        // Lookups still running on other threads keep the JVM, and their kicks, alive.
    }

    private static ProxiedPlayer player(String name, InetAddress address, List<String> permissions) {
        InetSocketAddress socketAddress = new InetSocketAddress(address, 25565);
        return (ProxiedPlayer) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{ProxiedPlayer.class}, (self, method, args) -> {
            switch (method.getName()) {
                case "getAddress": return socketAddress;
                case "hasPermission": return permissions.contains(args[0]);
                case "equals": return self == args[0];
                case "disconnect":
                    players.remove(self);
                    System.out.println(name + " kicked: " + BaseComponent.toPlainText((BaseComponent[]) args[0]));
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
