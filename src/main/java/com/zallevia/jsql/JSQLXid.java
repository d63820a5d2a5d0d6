/*
 * Holds the format number, global transaction id and branch qualifier of an XA transaction
 * identifier, keeping the given arrays as passed and returning them unchanged.
 */
package com.zallevia.jsql;

import javax.transaction.xa.Xid;

class JSQLXid implements Xid {
  protected int formatId;
  protected byte[] globalTransactionId;
  protected byte[] branchQualifier;

  public JSQLXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId;
    this.branchQualifier = branchQualifier;
  }

  /**
   * Returns the stored array itself, so changing its bytes changes this identifier.
   */
  public byte[] getGlobalTransactionId() {
    return globalTransactionId;
  }

  public byte[] getBranchQualifier() {
    return branchQualifier;
  }

  public int getFormatId() {
    return formatId;
  }
}
