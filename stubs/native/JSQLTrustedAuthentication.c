/*
 * Stand-in for the driver's native Windows sign-in library JSQLTrustedAuthentication, so that
 * trustedAuthentication=true can run on Linux. It signs in with no Windows credentials at all:
 * it sends a TDS 7.1 LOGIN7 with the integrated-security flag, the application and database
 * names and no user or password to the driver's proxy port, reads the reply and closes.
 * nativeConnect returns "" when the reply holds a LOGINACK, else the server's message.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <time.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int put_ucs2(unsigned char *out, const char *s)
{
    int n = (int) strlen(s);
    for (int i = 0; i < n; i++) { out[2 * i] = (unsigned char) s[i]; out[2 * i + 1] = 0; }
    return n;
}

static void put16(unsigned char *p, int v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void put32(unsigned char *p, long v) { put16(p, (int) (v & 0xffff)); put16(p + 2, (int) ((v >> 16) & 0xffff)); }

/* Connects to 127.0.0.1:port, retrying until the timeout while the proxy starts listening. */
static int connect_proxy(int port, int timeout)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    time_t end = time(NULL) + (timeout > 0 ? timeout : 15);
    for (;;) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0) return fd;
        if (fd >= 0) close(fd);
        if (time(NULL) >= end) return -1;
        usleep(50000);
    }
}

/* Reads one whole reply message (packets up to the one with the end status) into buf. */
static int read_reply(int fd, unsigned char *buf, int cap)
{
    int len = 0;
    for (;;) {
        unsigned char hdr[8];
        for (int got = 0; got < 8; ) { int r = (int) read(fd, hdr + got, 8 - got); if (r <= 0) return -1; got += r; }
        int size = ((hdr[2] << 8) | hdr[3]) - 8;
        if (size < 0 || len + size > cap) return -1;
        for (int got = 0; got < size; ) { int r = (int) read(fd, buf + len + got, size - got); if (r <= 0) return -1; got += r; }
        len += size;
        if (hdr[1] & 1) return len;
    }
}

/* "" for a reply with a LOGINACK, else the text of its first ERROR token. */
static void reply_message(const unsigned char *b, int len, char *msg, int cap)
{
    int pos = 0;
    strcpy(msg, "Connection failed, no login ack received");
    while (pos < len) {
        int token = b[pos++];
        if (token == 0xAD) { msg[0] = 0; return; }
        if (token == 0xFD || token == 0xFE || token == 0xFF) { pos += 8; continue; }
        if (pos + 2 > len) return;
        int size = b[pos] | (b[pos + 1] << 8);
        if (token == 0xAA && pos + 10 <= len) {
            int chars = b[pos + 8] | (b[pos + 9] << 8), n = 0;
            for (int i = 0; i < chars && n < cap - 1 && pos + 11 + 2 * i < len; i++) msg[n++] = (char) b[pos + 10 + 2 * i];
            msg[n] = 0;
            return;
        }
        pos += 2 + size;
    }
}

/*
 * Called as nativeConnect(host, port, database, appName, timeout, proxyPort, "", 0) by
 * JSQLConnection.authenticate; the parameter names are the Java declaration's.
 */
JNIEXPORT jstring JNICALL Java_com_zallevia_jsql_AuthenticationJNI_nativeConnect(JNIEnv *env, jclass cls,
    jstring securityMechanism, jint clientVersion, jstring application, jstring applicationVersion,
    jint ntAuthTimeout, jint convertFlags, jstring tdsServer, jint port)
{
    const char *database = (*env)->GetStringUTFChars(env, application, NULL);
    const char *appName = (*env)->GetStringUTFChars(env, applicationVersion, NULL);
    char host[256] = "localhost", msg[512];
    gethostname(host, sizeof host - 1);

    unsigned char pkt[8 + 86 + 2 * (2 * 256 + 512 + 512)];
    unsigned char *rec = pkt + 8;
    memset(pkt, 0, 8 + 86);
    int off = 86;
    int hostLen = put_ucs2(rec + off, host);
    put16(rec + 36, off); put16(rec + 38, hostLen); off += 2 * hostLen;
    put16(rec + 40, off); put16(rec + 44, off);
    int appLen = put_ucs2(rec + off, strlen(appName) < 500 ? appName : "");
    put16(rec + 48, off); put16(rec + 50, appLen); off += 2 * appLen;
    put16(rec + 52, off); put16(rec + 54, hostLen); put_ucs2(rec + off, host); off += 2 * hostLen;
    int dbLen = put_ucs2(rec + off, strlen(database) < 500 ? database : "");
    put16(rec + 68, off); put16(rec + 70, dbLen); off += 2 * dbLen;
    put16(rec + 56, off); put16(rec + 60, off); put16(rec + 64, off); put16(rec + 78, off); put16(rec + 82, off);
    put32(rec, off);
    put32(rec + 4, 0x71000000L);
    rec[24] = 0xE0;
    rec[25] = 0x03 | 0x80; /* integrated security */
    pkt[0] = 0x10; pkt[1] = 1; pkt[2] = ((off + 8) >> 8) & 0xff; pkt[3] = (off + 8) & 0xff;

    (*env)->ReleaseStringUTFChars(env, application, database);
    (*env)->ReleaseStringUTFChars(env, applicationVersion, appName);

    int fd = connect_proxy(convertFlags, ntAuthTimeout);
    if (fd < 0) {
        snprintf(msg, sizeof msg, "Cannot connect to the sign-in proxy on port %d", (int) convertFlags);
        return (*env)->NewStringUTF(env, msg);
    }
    static unsigned char reply[65536];
    int len = (write(fd, pkt, off + 8) == off + 8) ? read_reply(fd, reply, sizeof reply) : -1;
    close(fd);
    if (len < 0) strcpy(msg, "The server closed the connection during sign-in");
    else reply_message(reply, len, msg, sizeof msg);
    return (*env)->NewStringUTF(env, msg);
}
