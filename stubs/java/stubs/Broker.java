/*
 * The MQTT broker is real: Debian's mosquitto, started on a free loopback port for whoever needs it.
 */
package stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Broker implements AutoCloseable {
    public final int port;
    private final Process process;

    /** Starts mosquitto on port, or on a free port where port is 0. */
    public Broker(int port) throws IOException, InterruptedException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        this.port = port;
        String mosquitto = new java.io.File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(mosquitto, "-p", "" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("mosquitto did not start on port " + port);
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
