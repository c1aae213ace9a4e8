// Stand-in for a network (Wi-Fi) receipt printer, written for this project: it listens on this machine and keeps the bytes it is sent.
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 替身网络打印机：在 127.0.0.1 的给定端口（app 连 9100）上收连接，把收到的字节按次序存起来，不回话。
 * 单独运行：java printer.WifiPrinter [端口]。
 */
public class WifiPrinter implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public WifiPrinter(int port) throws IOException {
        // Binding to loopback lets only software on this machine connect, whereas a real network
        // printer is reached by other devices at its own LAN address.
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "wifi-printer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** 到此刻为止收到的全部字节。 */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clear() {
        received.reset();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> read(s), "wifi-printer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (this) {
                    received.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
            // 连接断开
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        WifiPrinter p = new WifiPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("printer listening on " + p.getPort());
        long last = 0;
        while (true) {
            Thread.sleep(1000);
            int n = p.received().length;
            if (n != last) {
                System.out.println("received " + n + " bytes");
                last = n;
            }
        }
    }
}
