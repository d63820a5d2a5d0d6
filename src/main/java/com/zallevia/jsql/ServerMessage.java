package com.zallevia.jsql;

public final class ServerMessage implements Marker {
  public int flags = DBComms.TOKEN_ERROR;
  public int number;
  public int state;
  public int severity;
  private String message = "";

  public final String getMessage() {
    return message;
  }

  /**
   * Layout: 4-byte number, 1-byte state, 1-byte severity, 2-byte message length in characters, then
   * the message. Each character takes 2 bytes from protocol 112 on and 1 byte before. A 3-character
   * message therefore takes 6 or 3 bytes.
   */
  public ServerMessage(byte[] msg, int protocol) {
    int j = 0;
    number = DataTypes.readInt(msg, j);
    j += 4;
    // Masking reads state and severity as unsigned, 0 to 255.
    state = msg[j] & 0xff;
    j++;
    severity = msg[j] & 0xff;
    j++;
    short len = DataTypes.readShort(msg, j);
    j += 2;
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < len; i++) {
      char ch;
      if (protocol >= 112) {
          // two-byte characters from protocol 112 on
          ch = (char)(DataTypes.readShort(msg, j));
          j+=2;
      } else {
          /* get 1 byte ASCII. */
          ch = (char)(msg[j]);
          j++;
      }
      text.append(ch);
    }
    message = new String(text);
  }
}
