/*
 * Groups one server socket with its input and output streams, host, version state and a recorded
 * exception.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ServerConnection
{
   public Socket           socket;
   public InputStream      serverInput;
   public OutputStream     serverOutput;
   public String           host;
   public ServerVersion    state;
   public Exception        error;

}
