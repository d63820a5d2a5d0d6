// Stand-in for the SQL Server Browser service (no SQL Server can run on these machines): it answers
// the driver's UDP lookup of a named instance (JSQLConnection.resolveNamedInstancePort) with the
// TCP port of the stand-in that serves that instance.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class InstanceResolver {

    /** The port the driver always asks. */
    static final int PORT = 1434;
    private static final int CLNT_UCAST_INST = 0x04, SVR_RESP = 0x05;

    private final DatagramSocket socket;
    private final String instance;
    private final int tcpPort;

    /** Listens on UDP 127.0.0.1:1434 for lookups of the named instance, answering with tcpPort. */
    public InstanceResolver(String instance, int tcpPort) throws IOException {
        this.instance = instance;
        this.tcpPort = tcpPort;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread t = new Thread(this::serve, "standin-browser");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
    }

    /** A CLNT_UCAST_INST request (0x04 and the instance name in the client's charset) for this
     *  instance gets a SVR_RESP: 0x05, the USHORT length, then the instance's properties ending
     *  ";;". A request for another instance, or of another kind, gets no reply, as from the real
     *  service. */
    private void serve() {
        byte[] in = new byte[4096];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(in, in.length);
                socket.receive(p);
                if (p.getLength() < 1 || in[0] != CLNT_UCAST_INST) continue;
                String name = new String(in, 1, p.getLength() - 1, Charset.defaultCharset()).replace("\0", "");
                if (!name.equalsIgnoreCase(instance)) continue;
                byte[] data = ("ServerName;" + StandInServer.SERVER + ";InstanceName;" + instance
                    + ";IsClustered;No;Version;8.00.194;tcp;" + tcpPort + ";;").getBytes(StandardCharsets.US_ASCII);
                byte[] out = new byte[data.length + 3];
                out[0] = SVR_RESP;
                out[1] = (byte) data.length;
                out[2] = (byte) (data.length >> 8);
                System.arraycopy(data, 0, out, 3, data.length);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            }
        } catch (IOException e) {
            // the socket was closed
        }
    }
}
