package com.calvilio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/**
 * Starts the stand-in server with the plug-in on a temporary data folder, as the console does,
 * and drives it with console lines.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path folder;
    protected Server server;

    /** Files written here before the start take the place of the jar's copies. */
    protected void configure() throws IOException {
    }

    protected boolean withVault() {
        return true;
    }

    protected boolean withShop() {
        return true;
    }

    @BeforeEach
    void startServer() throws Exception {
        // Must come before start so the plugin loads these files instead of the jar's copies.
        configure();
        // Server output goes nowhere; tests read only what run() returns.
        server = new Server(folder.toFile(), withVault(), withShop(), new PrintStream(OutputStream.nullOutputStream()));
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Files written after the start count only after "/calvilio reload" or a restart.
     */
    protected void writeConfig(String name, String yaml) throws IOException {
        Files.writeString(folder.resolve(name), yaml);
    }

    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        // Output of all lines, kept in order.
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    protected CalviLioPlugin plugin() {
        return (CalviLioPlugin) server.getPlugin();
    }

    protected Player player(String name) {
        return server.player(name);
    }

    protected File dataFile(String name) {
        return folder.resolve(name).toFile();
    }
}
