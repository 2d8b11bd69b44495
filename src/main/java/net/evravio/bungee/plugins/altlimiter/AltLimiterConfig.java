/*
 * Declares the alt limiter's settings as static fields that EvravioConfig fills from config.yml,
 * writing these initial values back as defaults for any missing key.
 */
package net.evravio.bungee.plugins.altlimiter;

import java.util.Arrays;
import java.util.List;

import net.evravio.api.config.EvravioConfig;
import net.evravio.api.config.SerializedName;
import net.md_5.bungee.api.plugin.Plugin;

public class AltLimiterConfig extends EvravioConfig {


    @SerializedName("limit")
    public static Integer altLimit = 1;

    @SerializedName("blockVPNS")
    public static Boolean blockVPNS = true;

    @SerializedName("kickMessage")
    public static List<String> kickMessageStringList = Arrays.asList("&cYou cannot bypass the alt limit");

    @SerializedName("vpnKicKMessage")
    public static List<String> kickVPNMessageStringList = Arrays.asList("&cNo VPNS!");


    /**
     * The dotted key is stored as bypassPermission under a permissions section in the YAML.
     */
    @SerializedName("permissions.bypassPermission")
    public static String bypassPermission = "altlimiter.bypass";

    public AltLimiterConfig(Plugin plugin) {
        super("config.yml", plugin);
    }
}
