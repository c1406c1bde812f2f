package unnamed;

import com.alpha.alphaac.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import server.StandInServer;

/** Starts the stand-in server with the plug-in from plugin.yml for each test. */
abstract class PluginTestBase {
    @TempDir
    Path folder;
    StandInServer server;
    Main plugin;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(out, true, "UTF-8"));
        plugin = (Main) server.plugin;
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs input lines as the program reads them. */
    void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    Player player(String name) {
        return server.player(name);
    }

    String output() {
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Everything the player was sent, one entry a message, sound, kick or opened inventory. */
    String received(String name) {
        return String.join("\n", player(name).received);
    }
}
