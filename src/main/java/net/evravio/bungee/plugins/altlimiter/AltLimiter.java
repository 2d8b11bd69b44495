/*
 * Kicks players on login when too many online accounts share their IP, and optionally when
 * VPNChecker flags their address. onEnable loads AltLimiterConfig first, so the static limit and
 * messages are filled before the listener is registered. onLogin skips both checks for holders of
 * the bypass permission. Otherwise each check reports through a callback that calls kickPlayer
 * with the matching message list.
 */
package net.evravio.bungee.plugins.altlimiter;

import java.util.List;
import java.util.stream.Collectors;

import net.evravio.api.commons.Callback;
import net.evravio.api.commons.VPNChecker;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class AltLimiter extends Plugin implements Listener {

    private VPNChecker vpnChecker;

    @Override
    public void onEnable() {
        new AltLimiterConfig(this);
        getProxy().getPluginManager().registerListener(this, this);
        vpnChecker = new VPNChecker();
    }

    @Override
    public void onDisable() {

    }

    @EventHandler
    public void onLogin(PostLoginEvent event) {
        if (event.getPlayer().hasPermission(AltLimiterConfig.bypassPermission)) return;
        // The IP is compared in InetAddress.toString form, the same form isPlayerAllowedToJoin
        // builds for every online player.
        isPlayerAllowedToJoin(event.getPlayer().getAddress().getAddress().toString(), result -> {
            if (!result) {

                kickPlayer(event.getPlayer(), AltLimiterConfig.kickMessageStringList);
            }

        });

        if (AltLimiterConfig.blockVPNS) {
            // The VPN check gets the numeric address from getHostAddress instead.
            vpnChecker.check(event.getPlayer().getAddress().getAddress().getHostAddress(), result -> {
                if (result) {
                    kickPlayer(event.getPlayer(), AltLimiterConfig.kickVPNMessageStringList);
                }
            });
        }

    }

    private void kickPlayer(ProxiedPlayer player, List<String> messageStringList) {
        if (player == null) return;
        TextComponent[] kickMessages = new TextComponent[messageStringList.size()];
        // Each configured line becomes one component, with & colour codes such as &c turned into
        // chat colours.
        for (int i = 0; i < kickMessages.length; i++) {
            kickMessages[i] = new TextComponent(ChatColor.translateAlternateColorCodes('&', messageStringList.get(i)));
        }
        player.disconnect(kickMessages);
    }

    // The joining player is already online, so one match is subtracted to count only the other accounts on this IP
    private void isPlayerAllowedToJoin(String ip, Callback<Boolean> result) {
        // With altLimit 1, a lone account gives 1 match, and 1 - 1 = 0 < 1, so it is allowed; a
        // second account on that IP gives 2 - 1 = 1, which is not below 1, so it is kicked.
        result.call(getProxy()
                .getPlayers()
                .stream()
                .filter(proxiedPlayer -> proxiedPlayer.getAddress()
                        .getAddress()
                        .toString()
                        .equals(ip)).collect(Collectors.toList()).size() - 1 < AltLimiterConfig.altLimit);
    }
}
