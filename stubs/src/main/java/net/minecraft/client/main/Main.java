// Stand-in for the host's start (the game client's main class): loads the mods through the Fabric Loader
// stand-in, calls every `main` then every `client` entrypoint, then reads one user action a line from
// standard input (tick [n], frame, quit, ...) and prints what happened. No window, no GPU.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        long ticks = 0;
        int frames = 0;
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            switch (words[0]) {
                case "" -> { }
                case "tick" -> {
                    int count = words.length > 1 ? Integer.parseInt(words[1].trim()) : 1;
                    ticks += count;
                    out.println("ticked " + count + " (" + ticks + " in all)");
                }
                case "frame" -> out.println("frame " + (++frames) + " drew nothing");
                case "quit" -> {
                    out.println("bye");
                    return;
                }
                default -> out.println("unknown action: " + words[0]);
            }
        }
    }
}
