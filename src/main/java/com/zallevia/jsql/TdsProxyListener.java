package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
    Test class that proxies the tds protocol between a client and a db server,
    forwarding each packet to the opposite endpoint and looking for the login
    acknowledgement packet returned by the server.
*/

public class TdsProxyListener implements Runnable {

    private static int connectionCount;
    private int listenPort;
    /** db server host:port **/
    private String host;
    private int port;
    /** data collected about the connection **/
    public ServerConnection session;

    public TdsProxyListener(int port, String host, int dbPort) {
	listenPort = port;
	this.host = host;
	this.port = dbPort;
    }

    public static void log(String msg) {
    }

    /**
	This will extract from a TDS V7 login packet, the ServerMessage data that
	describes the length, type and content of each variable length field
	in the login packet
    */
    public ServerMessage parseLoginPacket(byte[] packet, int tdsVersion) {
	// where the login client req data starts in the packet
        int dataOffset = DBComms.HEADER_SIZE;

	for( int j=dataOffset;j<=dataOffset;j++)
	    if( packet[j] == DBComms.TOKEN_ERROR ) {
	    try {
                int i = packet[j+1]&0xff;
                i+= (packet[j+2]&0xff)<<8;
        		byte[] atr= new byte[i];
        		System.arraycopy( packet, j+3, atr, 0, i);
        		return new ServerMessage( atr, tdsVersion);
            } catch( IndexOutOfBoundsException ex ) { /* buffer crashes at end of packet if not tds70 */}
            }
	return null;
    }


    /**
	Description: looks for the acknowledgement packet after client/server
	login handshake in the provided byte array, to be found starting anywhere
	up to nLen.

	A candidate starts with 0xad; it is accepted when its major version byte
	is 7, 0x70 or 0x71 and its minor version byte is at most 1.

	@param packet array of byte data read from server
	@param nLen valid length of server data in array. (ie, can read from [0] to [nlen])
	@param lastMsgNum client submition message position. used just for debugging.
	@return version information from the packet as a ServerVersion() object
    */
    public static ServerVersion findAckPacket(byte packet[], int nLen, int lastMsgNum) {
        log("looking for ack packet for msg:"+lastMsgNum+"..");
        for(int i=0; i< nLen; i++) {
	        if( packet[i]!=DBComms.TOKEN_LOGINACK ) continue;
	        try {
		    int tdsMajorVersionCode= packet[i+4];
		    log("ack packet candidate found at offset:"+i+". majorv="+tdsMajorVersionCode);
		    if( !(tdsMajorVersionCode==7 || tdsMajorVersionCode==0x70 || tdsMajorVersionCode==0x71) ) continue;
		    int tdsMinorVersionCode= packet[i+5];
		    log("ack packet candidate found at offset:"+i+". minorv="+tdsMinorVersionCode);
		    if( tdsMinorVersionCode>1 ) continue;
		    log("ack packet confirmed at offset:"+i+" Vers:"+tdsMajorVersionCode+"."+tdsMinorVersionCode);
		    byte rpack[]= new byte[nLen-i-3];
		    System.arraycopy(packet, i+3, rpack, 0, rpack.length );
		    return new ServerVersion(rpack);
		} catch( IndexOutOfBoundsException ex ) { /* buffer crashes at end of packet */}
        }
	return null;
    }



    /**
	Generic tds packet reader. stuffs the read data into a buffer and checks the length in
	the tds packet header (bytes 3&4) to know when the whole packet has been read.

	@param who main calling method. used just for debugging.
	@param input inputstream to read from
    */
    public static byte[] readPacket(String who, InputStream input,boolean markReadAtStart ) throws IOException {
        boolean packetDone=false;
        byte buff[] = new byte[10000];  // the max buffer size i am allowing the driver to use
        int nLen = 0;
        while( ! packetDone) {  // still going through once
            int size = 0; // expected packet size from message, compared with bytes read
            do {
		    int bytesRead=input.read( buff, nLen, buff.length-nLen);
		    if( bytesRead==-1) {
		        log(who+", stream closed after "+nLen+" bytes were previously read");
		        return null;
		    }
		    nLen += bytesRead;
		    if( nLen>=DBComms.HEADER_SIZE) {int aa= buff[2]&0xff;aa<<=8;aa+=buff[3]&0xff; size= aa;
			log(who+" packetlen:"+size+" lastpacket:"+buff[1]);
			packetDone=true;
		    }
	    } while( (size<=0 || nLen<size) );
                }
        // shrink buffer to only required size, copy into new buffer
        byte nbuff[] = new byte[nLen];
        System.arraycopy(buff, 0, nbuff, 0, nLen);
        return nbuff;
    } // readPacket()

    /**
     * logs the printable characters of the packet contents.
     */
    public static void dumpPacket( byte packet[], String context ) {
	    log("\n\n===>TDS Packet Dump follows.. Context:"+context);
            StringBuffer sb= new StringBuffer();
            if( packet != null ) {
            for(int i= 0; i<packet.length; i++ ) {
                byte b= packet[i];
                if(b>='0' && b<='z' ) sb.append((char)b);
            } // for
            } // if packet
            log("===>TDS Packet Dump StringValue:["+new String(sb)+"]");
	    log("===>TDS Packet Dump ended. Context:"+context+"\n");
    }

    /**
	This is the main processing loop for the proxy listener. ie. picks up packets bound for
	the db server connection and client connection, and forwards to the opposite endpoint.

	@param session used for storing data collected about this conversation
	@param client the socket accepted from the client
	@param dbHost ip address or dns name of db server to connect to
	@param dbPort port number to use
	@return true if the db server closed its connection after the first client message.
    */
    public boolean handleConnection(ServerConnection session,Socket client,
        String dbHost, int dbPort) throws IOException {

            boolean partialCxn=false;

	    log("Client connection accepted. Connection number:"+connectionCount);
	    log("Connecting to server:"+dbHost+" port:"+dbPort );
	    session.socket= new Socket( dbHost, dbPort );
            log("Db server openned");

            InputStream clientInput = client.getInputStream();
            OutputStream clientOutput = client.getOutputStream();
            session.serverInput = session.socket.getInputStream();
            session.serverOutput = session.socket.getOutputStream();
            int iMsgNum=0;
	    session.state=null;
            int tdsProtocolVersion=0;
	    while(true) {
                iMsgNum++;
                // clientInput is the client connection
                byte clientPacket[] = readPacket("Read client", clientInput,false);
                if (clientPacket==null) {
                    break; // client closed its connection
                }
		log("Read Client Data. Message#:"+iMsgNum+", Bytes:"+clientPacket.length+" firstByte:"+clientPacket[0]+", loginStartPacket:"+(clientPacket[0]==DBComms.TYPE_LOGIN7));
		dumpPacket( clientPacket, "Read from client. Msg#:"+iMsgNum);

		session.serverOutput.write(clientPacket,0,clientPacket.length);
		session.serverOutput.flush();
                log("wroteDB:"+clientPacket.length);
                if (iMsgNum==1) {
                    log("TDS70 set:"+(clientPacket[0]==DBComms.TYPE_LOGIN7));
                }

                log("Reading from db connection... msg:"+iMsgNum);

                byte serverPacket[] = readPacket("read db", session.serverInput,true);

                if( serverPacket != null ) {


		    dumpPacket(serverPacket, "Read from database. Msg#:"+iMsgNum);
                    if( session.state!=null) {
		        // nothing to do once the login has been acknowledged
		    }
                    ServerVersion ack= TdsProxyListener.findAckPacket( serverPacket, serverPacket.length,  iMsgNum );
		        if( ack!=null) {
		            session.state= ack;
		            log("Ack packet received on message:"+iMsgNum);
		            log("message:"+iMsgNum+" tdsVersion:"+session.state.versionCode);
		            log("message:"+iMsgNum+" sqlVersion:"+session.state.version);
		        }
		    log("Send Client Data. Message#:"+iMsgNum+", Bytes:"+serverPacket.length);

                    clientOutput.write( serverPacket, 0, serverPacket.length );
                    clientOutput.flush();
                } else {
                    if( iMsgNum==1) partialCxn=true;
                    log("db closed its connection so closing client connection");
                    break;
                }
            }
	    if( session.state!=null ) {
                log("Handing over connection..");
            } else {
                log("Stopping client conversation without a logon ACK");
            }
            clientOutput.close();
            clientInput.close();
            return partialCxn;
    }

    public void run() {
        session= new ServerConnection();
	ServerSocket server = null;
	    try {
		log("Starting listener on port:"+listenPort);
		server	= new ServerSocket(listenPort );
		Socket client = null;
		server.setSoTimeout(5000);
		boolean partialCxn=false;
		for(int i=0;i<2;i++) {
		    log("Waiting for client connect on port:"+listenPort);

		    client = server.accept();
		    partialCxn= handleConnection(session,client,host,port);
                    client.close();
		    // a second client connection is accepted only after a partial first one
		    if( partialCxn && i==0) continue;
                    break;
                }

	    } catch( IOException e1) {
		log("Proxy listener IOException:"+e1);
		session.error=e1;
	    } finally {
		if( server != null ) {
		    try {
			server.close();
		    } catch( IOException e2) { }
		}
	    }
    } // run()
}
