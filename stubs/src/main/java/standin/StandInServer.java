// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is the listener and the sessions: it accepts TDS 7.1 connections on
// 127.0.0.1, answers LOGIN7 (or the TDS 4.2 login record, and then speaks 4.2), reads SQL
// batches, RPCs and attentions, keeps master.dbo.sysprocesses listing the open sessions, and
// hands each request to the session's SqlSession.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    private static final int BATCH = 1, LOGIN42 = 2, RPC = 3, ATTENTION = 6, LOGIN7 = 0x10;
    static final String SERVER = "localhost";
    private static final AtomicInteger SPIDS = new AtomicInteger(51);

    private final ServerSocket listener;
    private final Connection admin;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;

    /** Starts listening on 127.0.0.1; port 0 takes a free port (see getPort). */
    public StandInServer(int port) throws IOException, SQLException {
        admin = DriverManager.getConnection(SqlSession.URL);
        SqlSession.initDatabase(admin);
        SqlSession system = new SqlSession(new TokenWriter(), SERVER);
        system.batch("CREATE TABLE sysprocesses (spid smallint NOT NULL, dbid smallint NOT NULL,"
            + " login_time datetime NOT NULL, hostname nchar(128) NOT NULL, program_name nchar(128) NOT NULL,"
            + " loginame nchar(128) NOT NULL)");
        system.close();
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "standin-listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening and ends every session. */
    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        // Each session leaves sysprocesses and closes its H2 connection before admin closes, so
        // the in-memory store goes with the last of them and a new server starts with an empty one.
        List<Session> open = new ArrayList<>(sessions);
        for (Session s : open) s.closeSocket();
        for (Session s : open) s.join();
        try {
            admin.close();
        } catch (SQLException e) {
            // already closed
        }
    }

    /** Usage: StandInServer [port [instance]]; the port is 1433 unless given. With an instance
     *  name, UDP port 1434 answers the driver's lookup of that named instance with this port. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.getPort());
        if (args.length > 1) {
            new InstanceResolver(args[1], server.getPort());
            System.out.println("Instance " + args[1] + " resolved on UDP 127.0.0.1:" + InstanceResolver.PORT);
        }
        server.acceptor.join();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = listener.accept();
                s.setTcpNoDelay(true);
                // The driver reads with a 4 KB socket receive buffer (DBComms); the smallest send
                // buffer keeps each queued segment within that window, so large replies are not
                // held back by zero-window probes.
                s.setSendBufferSize(1);
                Session session = new Session(s);
                sessions.add(session);
                session.reader.setDaemon(true);
                session.reader.start();
            }
        } catch (IOException e) {
            // the listener was closed
        }
    }

    /** One client message: the type of its packets and their bodies joined. */
    private static final class Request {
        final int type;
        final byte[] body;
        Request(int type, byte[] body) { this.type = type; this.body = body; }
    }

    private static final Request CLOSE = new Request(-1, null);

    /** One client connection: this thread reads its messages, another runs them, so that an
     *  attention can stop a running request. */
    private final class Session implements Runnable {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final BlockingQueue<Request> queue = new LinkedBlockingQueue<>();
        private final TokenWriter tokens = new TokenWriter();
        private final Thread reader = new Thread(this, "standin-reader");
        private SqlSession sql;
        private Thread executor;
        private int spid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                Request login = read();
                if (login == null || (login.type != LOGIN7 && login.type != LOGIN42)) return;
                tokens.tds42 = login.type == LOGIN42;
                if (!login(login.body)) return;
                executor = new Thread(this::execute, "standin-spid-" + spid);
                executor.setDaemon(true);
                executor.start();
                for (Request r; (r = read()) != null; ) {
                    if (r.type == ATTENTION) sql.cancel();
                    queue.add(r);
                }
            } catch (IOException | RuntimeException e) {
                // the connection is gone
            } finally {
                end();
            }
        }

        /** Reads packets up to the one with the end-of-message status bit; null at end of stream. */
        private Request read() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            try {
                while (true) {
                    in.readFully(header);
                    int len = (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8;
                    if (len < 0) throw new IOException("packet length below 8");
                    byte[] data = new byte[len];
                    in.readFully(data);
                    body.write(data);
                    if ((header[1] & 1) != 0) return new Request(header[0] & 0xFF, body.toByteArray());
                }
            } catch (EOFException e) {
                return null;
            }
        }

        /** LOGIN7: opens the session in the database the login names. Every database name shares
         *  the one store. The 4.2 login record names no database: the client sends 'use'. */
        private boolean login(byte[] p) throws IOException {
            boolean old = tokens.tds42;
            String host = old ? text42(p, 0, 30) : text(p, 36), user = old ? text42(p, 31, 61) : text(p, 40);
            String app = old ? text42(p, 140, 170) : text(p, 48), db = old ? "" : text(p, 68);
            // An integrated-security login (OptionFlags2 bit 0x80) signs in as this machine's user.
            if (!old && (p[25] & 0x80) != 0) user = System.getProperty("user.name");
            if (db.isEmpty()) db = SqlSession.DATABASE;
            // A client that closes a session and at once opens the next can get here before the
            // closed session's reader has seen its end of stream: a moment's pause lets that end
            // land first, so that sysprocesses lists only the sessions really open.
            if (sessions.size() > 1) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            spid = SPIDS.getAndIncrement();
            try {
                sql = new SqlSession(tokens, SERVER);
                sql.database = db;
                synchronized (admin) {
                    try (PreparedStatement ps = admin.prepareStatement("INSERT INTO sysprocesses"
                            + " (spid, dbid, login_time, hostname, program_name, loginame) VALUES (?, 1, ?, ?, ?, ?)")) {
                        ps.setInt(1, spid);
                        ps.setObject(2, LocalDateTime.now());
                        ps.setString(3, host);
                        ps.setString(4, app);
                        ps.setString(5, user);
                        ps.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                tokens.message(true, e.getErrorCode(), 1, 14, e.getMessage(), SERVER, 1);
                tokens.done(TokenWriter.DONE, TokenWriter.ERROR, 0, 0);
                TokenWriter.send(out, tokens.finish(), packet());
                return false;
            }
            tokens.envChange(1, db, SqlSession.DATABASE);
            tokens.loginAck("Microsoft SQL Server", 8, 0, 194);
            tokens.done(TokenWriter.DONE, 0, 0, 0);
            TokenWriter.send(out, tokens.finish(), packet());
            return true;
        }

        /** Runs the requests in order and sends each reply. An attention is answered with a
         *  DONE carrying the ATTN bit, as a message of its own after the stopped request's reply. */
        private void execute() {
            try {
                for (Request r; (r = queue.take()) != CLOSE; ) {
                    if (r.type == ATTENTION) {
                        // A pause, so the acknowledgement is not taken for the end of the reply
                        // that the client is still reading.
                        Thread.sleep(50);
                        sql.attention = false;
                        tokens.done(TokenWriter.DONE, TokenWriter.ATTN, 0, 0);
                    } else if (r.type == BATCH) {
                        sql.batch(new String(r.body, tokens.tds42 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE));
                    } else if (r.type == RPC) {
                        rpc(ByteBuffer.wrap(r.body).order(ByteOrder.LITTLE_ENDIAN));
                    } else {
                        tokens.message(true, 50000, 1, 16, "Requests of type " + r.type + " are not supported.", SERVER, 1);
                        tokens.done(TokenWriter.DONE, TokenWriter.ERROR, 0, 0);
                    }
                    TokenWriter.send(out, tokens.finish(), packet());
                }
            } catch (InterruptedException | IOException e) {
                // the connection is gone
            } finally {
                sql.close();
                closeSocket();
            }
        }

        /** Called when the client has gone: the session leaves sysprocesses at once. */
        private void end() {
            sessions.remove(this);
            if (sql == null) {
                closeSocket();
                return;
            }
            synchronized (admin) {
                try (PreparedStatement ps = admin.prepareStatement("DELETE FROM sysprocesses WHERE spid = ?")) {
                    ps.setInt(1, spid);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // the database is closing
                }
            }
            sql.cancel();
            if (executor != null) {
                queue.add(CLOSE);
            } else {
                sql.close();
                closeSocket();
            }
        }

        private int packet() {
            return tokens.tds42 ? TokenWriter.PACKET42 : TokenWriter.PACKET;
        }

        /** Waits until the session has ended: out of sysprocesses, its H2 connection closed. */
        void join() {
            try {
                reader.join();
                if (executor != null) executor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void rpc(ByteBuffer b) {
            boolean old = tokens.tds42;
            int len = old ? b.get() & 0xFF : b.getShort() & 0xFFFF;
            String name = len == 0xFFFF ? "#" + (b.getShort() & 0xFFFF) : chars(b, len, old);
            b.getShort();                               // option flags
            List<SqlSession.Param> params = new ArrayList<>();
            while (b.hasRemaining()) params.add(param(b, old));
            sql.rpc(name, params);
        }
    }

    /** A LOGIN7 string: UCS-2 at the offset and character count stored at off. */
    private static String text(byte[] p, int off) {
        int at = (p[off] & 0xFF) | (p[off + 1] & 0xFF) << 8;
        int cch = (p[off + 2] & 0xFF) | (p[off + 3] & 0xFF) << 8;
        return cch == 0 ? "" : new String(p, at, 2 * cch, StandardCharsets.UTF_16LE);
    }

    /** A 4.2 login record string: the field at off, its length in the byte at lenAt. */
    private static String text42(byte[] p, int off, int lenAt) {
        return new String(p, off, Math.min(30, p[lenAt] & 0xFF), StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    /** UCS-2 characters, or 1-byte ones (the low byte of each character) under 4.2. */
    private static String chars(ByteBuffer b, int count, boolean tds42) {
        byte[] s = new byte[tds42 ? count : 2 * count];
        b.get(s);
        return new String(s, tds42 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
    }

    /** One RPC parameter: name, status, TYPE_INFO and value, decoded to Java. Under 4.2 names
     *  are 1-byte characters and no type carries a collation. */
    static SqlSession.Param param(ByteBuffer b, boolean tds42) {
        SqlSession.Param p = new SqlSession.Param();
        p.name = chars(b, b.get() & 0xFF, tds42);
        p.output = (b.get() & 1) != 0;
        TokenWriter.Col c = new TokenWriter.Col();
        c.type = b.get() & 0xFF;
        p.type = c;
        int len = TokenWriter.fixedLength(c.type);
        if (len == 0) {
            if (c.isText()) {
                c.maxLen = b.getInt();
                if (c.hasCollation() && !tds42) b.position(b.position() + 5);
                len = b.getInt();
            } else if (c.isVar()) {
                c.maxLen = b.getShort() & 0xFFFF;
                if (c.hasCollation() && !tds42) b.position(b.position() + 5);
                len = b.getShort() & 0xFFFF;
                if (len == 0xFFFF) len = -1;
            } else {
                c.maxLen = b.get() & 0xFF;
                if (c.type == 0x6A || c.type == 0x6C) {
                    c.prec = b.get() & 0xFF;
                    c.scale = b.get() & 0xFF;
                }
                len = b.get() & 0xFF;
                if (len == 0) len = -1;
            }
        }
        if (len < 0) return p;
        byte[] v = new byte[len];
        b.get(v);
        ByteBuffer d = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (c.type) {
            case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26:
                p.value = len == 1 ? (long) (v[0] & 0xFF) : len == 2 ? d.getShort() : len == 4 ? d.getInt() : d.getLong();
                break;
            case 0x32: case 0x68: p.value = v[0] != 0; break;
            case 0x3B: case 0x3E: case 0x6D: p.value = len == 4 ? (double) d.getFloat() : d.getDouble(); break;
            case 0x3C: case 0x7A: case 0x6E:
                p.value = BigDecimal.valueOf(len == 4 ? d.getInt() : ((long) d.getInt() << 32) | (d.getInt() & 0xFFFFFFFFL), 4);
                break;
            case 0x3D: case 0x3A: case 0x6F:
                if (len == 4) {
                    p.value = TokenWriter.EPOCH.plusDays(d.getShort() & 0xFFFF).atStartOfDay().plusMinutes(d.getShort() & 0xFFFF);
                } else {
                    long days = d.getInt(), ticks = d.getInt();
                    p.value = TokenWriter.EPOCH.plusDays(days).atStartOfDay().plusNanos((ticks * 10 + 1) / 3 * 1_000_000);
                }
                break;
            case 0x6A: case 0x6C:
                byte[] mag = new byte[len - 1];
                for (int k = 1; k < len; k++) mag[len - 1 - k] = v[k];
                BigInteger u = new BigInteger(1, mag);
                p.value = new BigDecimal(v[0] == 0 ? u.negate() : u, c.scale);
                break;
            case 0x24: p.value = TokenWriter.guid(v); break;
            case 0xE7: case 0xEF: case 0x63: p.value = new String(v, StandardCharsets.UTF_16LE); break;
            case 0xA7: case 0xAF: case 0x23: p.value = new String(v, TokenWriter.SINGLE); break;
            case 0xA5: case 0xAD: case 0x22: case 0x25: case 0x2D: p.value = v; break;
            case 0x27: case 0x2F: p.value = new String(v, StandardCharsets.ISO_8859_1); break;
            default: throw new IllegalArgumentException("type " + c.type);
        }
        return p;
    }
}
