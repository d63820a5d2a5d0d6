package com.zallevia.jsql;

/**
 * A reply token that IOBuffer.processPackets waits for. The request bytes themselves are built in
 * the IOBuffer; this only describes how the reply is read.
 */
public final class ExpectedToken
{
  /** The expected token, as a signed byte value. */
  public int token;
  /** False means processing stops in front of the token and leaves it unread. */
  public boolean consume = true;
  /** Set by processPackets when an expected token that is not consumed stopped it. */
  public boolean reached;
  /** Makes processPackets return at this DONE or DONEINPROC token even without a count. */
  public boolean returnDone;

  public ExpectedToken() {}

  public ExpectedToken( byte token) {expect( token);}

  public void expect( byte token) {expect( token, true);}

  public void expect( byte token, boolean consume)
  {
    this.token = token; this.consume = consume; reached = false;
  }

  public void setType( byte token) {expect( token);}
}
