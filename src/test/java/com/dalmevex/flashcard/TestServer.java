package com.dalmevex.flashcard;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the replacement card + TTS server of stubs/server once per test JVM, on a free port of
 * 127.0.0.1 with a fresh data folder, and points the app's two base URL settings at it.
 */
public final class TestServer {
    private TestServer() {}

    public static synchronized String start() throws Exception {
        String url = System.getProperty("cardserver.url");
        if (url != null && url.startsWith("http://127.0.0.1")) {
            return url;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File data = Files.createTempDirectory("cardserver").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/server/CardServer.java", String.valueOf(port), data.getPath())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                url = "http://127.0.0.1:" + port + "/";
                System.setProperty("cardserver.url", url);
                System.setProperty("ttsserver.url", url);
                return url;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the replacement server did not start");
    }
}
