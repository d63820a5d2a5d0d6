/*
 * Builds Xid values for XA tests. Each new instance takes the next number from a shared counter
 * and uses its 16 decimal digits as the global transaction ID, with a two-byte branch qualifier.
 * createBranch returns an instance with a fixed 11-byte global ID and a one-byte qualifier. The
 * counter and its one-time seed are static and guarded by lock, so constructed IDs differ within
 * one run.
 */
import javax.transaction.xa.Xid;

class XaTransactionId implements Xid
{
  public byte [] globalTransactionId;
  public byte [] branchQualifier;
  int globalIdLength = 16;
  static Integer lock = new Integer(0);
  /**
   * Increased by 3 on each createBranch call on this instance and printed; only its low byte is
   * written into the first qualifier.
   */
  int branchCounter = 0;
  // the first ID is offset once by the clock
  static long idSequence = 1234567890123456L;
  static boolean unseeded = true;

  /**
   * Every instance reports format ID 0.
   */
  public int getFormatId()
  {
    return 0;
  }


  /**
   * Builds an instance without touching the counter; createBranch fills in its fields.
   */
  private XaTransactionId(int dummy)
  {

  }

  public XaTransactionId()
  {
    synchronized (lock)
    {
      if (unseeded)
      {
        unseeded = false;
        // The seed adds 0 to 499 from the clock, once per run. The sum still has 16 digits, so the
        // string holds globalIdLength bytes to copy.
        idSequence += (System.currentTimeMillis() % 500);
      }
      globalTransactionId = new byte[globalIdLength];
      branchQualifier = new byte[2];
      String idString = new Long(idSequence).toString();
      idSequence ++;
      // just a test id:
      byte [] buff = idString.getBytes();
      for (int i= 0;i < globalIdLength;i++)
      {
        globalTransactionId[i] = buff[i];
      }
    }
  }

  public XaTransactionId createBranch()
  {
    branchCounter+=3;
    System.out.println("Issued branch:"+branchCounter);
    XaTransactionId branch = new XaTransactionId(0);
    branch.globalTransactionId = globalTransactionId;
    branch.branchQualifier = new byte[2];
    branch.branchQualifier[0] = (byte)branchCounter;
    branch.branchQualifier[1] = (byte)branchCounter;
    System.out.println("Issued branch ID:"+branchCounter);

    // The returned branch carries the fixed 11-byte global ID and the one-byte qualifier set
    // below.
    branch.globalTransactionId = new byte [11];
    int i=0;
    branch.globalTransactionId[i++]='c';
    branch.globalTransactionId[i++]='o';
    branch.globalTransactionId[i++]='m';
    branch.globalTransactionId[i++]='p';
    branch.globalTransactionId[i++]='a';
    branch.globalTransactionId[i++]='q';
    branch.globalTransactionId[i++]='0';
    branch.globalTransactionId[i++]='1';
    branch.globalTransactionId[i++]='/';
    branch.globalTransactionId[i++]='/';
    branch.globalTransactionId[i++]='1';


    branch.branchQualifier = new byte[1];
    branch.branchQualifier[0] = '1';




    return branch;
  }




  public byte [] getGlobalTransactionId()
  {
    // Returns the field's array itself, so a caller shares it and can change it.
    return globalTransactionId;
  }

  public byte [] getBranchQualifier()
  {
    return branchQualifier;
  }
}
