package com.linecorp.selfiecon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import standin.server.Servers;

/**
 * Starts the stand-ins for the app's servers (stubs/standin/server) for the tests and the start
 * command: in their own JVM on this JVM's class path, serving stubs/standin/data with the
 * certificate in target/standin/keystore.p12 (made by stubs/standin/make-keystore.sh), their output
 * in target/standin/servers.log. It waits until their ports answer and stops them when this JVM
 * exits. When the servers answer already, it does nothing.
 */
public final class StandInServers {

    private static final String DATA = "stubs/standin/data";
    private static final String KEYSTORE = "target/standin/keystore.p12";
    private static final String LOG = "target/standin/servers.log";
    private static final long START_TIMEOUT_MILLIS = 30 * 1000;

    private StandInServers() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (answering()) {
            return;
        }
        File log = new File(LOG);
        log.getParentFile().mkdirs();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process servers = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Servers.class.getName(), DATA, KEYSTORE)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));

        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (!answering()) {
            if (!servers.isAlive()) {
                throw new IllegalStateException("the stand-in servers stopped; see " + LOG);
            }
            if (System.currentTimeMillis() > deadline) {
                servers.destroy();
                throw new IllegalStateException("the stand-in servers did not answer; see " + LOG);
            }
            Thread.sleep(100);
        }
    }

    private static boolean answering() {
        return answers(Servers.HTTP_PORT) && answers(Servers.HTTPS_PORT);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
