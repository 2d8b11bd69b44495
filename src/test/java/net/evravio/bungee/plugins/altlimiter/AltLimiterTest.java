/*
 * Tests the built plug-in jar end to end. One StandInVpnService process is started before all
 * tests and destroyed after them, and its printed address reaches each StandInProxy run through
 * the altlimiter.vpnService property. Each test gets a fresh temporary plugins folder, copies the
 * jar in, may seed AltLimiter/config.yml, and feeds logins as lines of standard input. It then
 * compares the kick lines the proxy prints. The reload test instead drives AltLimiterConfig
 * directly with a mocked Plugin whose data folder is the temporary folder.
 */
package net.evravio.bungee.plugins.altlimiter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.evravio.api.config.Config;
import net.md_5.bungee.api.plugin.Plugin;

/** Runs the built jar in the stand-in proxy beside the stand-in VPN service, which flags 198.51.100.9. */
class AltLimiterTest {

    /**
     * The running JVM's java executable, so both child processes use the same Java; orElseThrow
     * fails class setup if the platform reports no command.
     */
    private static final String JAVA = ProcessHandle.current().info().command().orElseThrow();
    private static Process vpnService;
    private static String vpnServiceAddress;

    @TempDir
    Path plugins;

    @BeforeAll
    static void startVpnService() throws Exception {
        // Port 0 lets the service pick any free port.
        vpnService = new ProcessBuilder(JAVA, "stubs/StandInVpnService.java", "0", "198.51.100.9").start();
        vpnServiceAddress = new Scanner(vpnService.getInputStream()).nextLine().replaceAll(".* ", "");
    }

    @AfterAll
    static void stopVpnService() {
        vpnService.destroy();
    }

    /** Returns what the stand-in proxy prints for these logins by the time it exits. */
    private String proxy(String logins) throws Exception {
        Files.copy(Path.of("target/AltLimiter-1.0.jar"), plugins.resolve("AltLimiter.jar"));
        // The plug-in's classes must come from its jar alone, so the class folders are left out.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.endsWith(".jar")).collect(Collectors.joining(File.pathSeparator));
        // Standard error is inherited so stack traces show in the test output, while standard
        // output is captured as the result; the encoding property keeps the section sign in kick
        // messages intact.
        Process proxy = new ProcessBuilder(JAVA, "-Daltlimiter.vpnService=" + vpnServiceAddress, "-Dsun.stdout.encoding=UTF-8",
                "-cp", classPath, "stubs/StandInProxy.java", plugins.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the stream gives the login loop its end of input; without it the proxy would
        // keep reading and never exit.
        try (OutputStream input = proxy.getOutputStream()) {
            input.write(logins.getBytes(UTF_8));
        }
        // readAllBytes returns only when the proxy exits, after pending lookup threads finish, so
        // late kicks are included.
        return new String(proxy.getInputStream().readAllBytes(), UTF_8);
    }

    private Path configFile(String config) throws Exception {
        Path file = Files.createDirectories(plugins.resolve("AltLimiter")).resolve("config.yml");
        // With null only the path is returned, for reading what the plug-in wrote; otherwise the
        // text is written before proxy() starts the plug-in.
        return config == null ? file : Files.writeString(file, config);
    }

    @Test
    void enableWritesTheBundledConfig() throws Exception {
        proxy("");
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8), Files.readString(configFile(null)));
    }

    @Test
    void editedValueIsUsedAndMissingKeysWrittenBack() throws Exception {
        Path file = configFile("limit: 2\n");
        // With limit 2, the third account on one IP is the first one kicked.
        assertEquals("c kicked: \u00a7cYou cannot bypass the alt limit\n", proxy("a 203.0.113.5\nb 203.0.113.5\nc 203.0.113.5\n"));
        // Keys absent from the edited file, here the nested permissions section, are written back.
        assertTrue(Files.readString(file).contains("permissions:\n  bypassPermission: altlimiter.bypass\n"));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        Plugin plugin = mock(Plugin.class);
        when(plugin.getDataFolder()).thenReturn(plugins.toFile());
        // The Plugin mock's data folder is the temporary folder itself, so the file sits at its
        // root.
        Files.writeString(plugins.resolve("config.yml"), "limit: 3\n");
        Config config = new AltLimiterConfig(plugin);
        Files.writeString(plugins.resolve("config.yml"), "limit: 4\n");
        config.reload();
        // altLimit is static, so this reads what the last reload stored.
        assertEquals(4, AltLimiterConfig.altLimit);
        // A config path that cannot be read keeps the values loaded before.
        Files.delete(plugins.resolve("config.yml"));
        Files.createDirectory(plugins.resolve("config.yml"));
        config.reload();
        assertEquals(4, AltLimiterConfig.altLimit);
    }

    @Test
    void accountOverTheLimitOnOneIpIsKicked() throws Exception {
        assertEquals("bob kicked: \u00a7cYou cannot bypass the alt limit\n", proxy("alice 203.0.113.5\nbob 203.0.113.5\ndave 198.51.100.20\n"));
    }

    @Test
    void bypassPermissionSkipsAltAndVpnChecks() throws Exception {
        // The permission lets carol pass the alt check and vic pass the VPN check despite his
        // flagged IP.
        assertEquals("", proxy("alice 203.0.113.5\ncarol 203.0.113.5 altlimiter.bypass\nvic 198.51.100.9 altlimiter.bypass\n"));
    }

    @Test
    void ipFlaggedByTheVpnServiceIsKicked() throws Exception {
        assertEquals("vince kicked: \u00a7cNo VPNS!\n", proxy("vince 198.51.100.9\ndave 198.51.100.20\n"));
    }

    @Test
    void flaggedIpStaysWhenVpnBlockIsOff() throws Exception {
        // Only blockVPNS is written, so no kick follows for the flagged IP.
        configFile("blockVPNS: false\n");
        assertEquals("", proxy("vince 198.51.100.9\n"));
    }
}
