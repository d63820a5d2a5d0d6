/*
 * Supplies XA transaction ids with format id 0 and equal 16-byte global and branch parts. The int
 * constructor repeats the low byte of each argument, so 300 fills every byte with 44. The
 * no-argument constructor copies the 16 decimal digits of a shared counter while holding a static
 * lock.
 */
import javax.transaction.xa.Xid;

class XidImpl implements Xid {
	public byte[] globalTransactionId;
	public byte[] branchQualifier;
	int idLength = 16;

	static Integer lock = new Integer(0);
	static long issueCounter = 1234567890123456L;
	static boolean unseeded = true;

	@Override
	public int getFormatId() {
		return 0;
	}

	public XidImpl(int gt, int bq) {
		globalTransactionId = new byte[idLength];
		branchQualifier = new byte[idLength];
		for (int i = 0; i < idLength; i++) {
			globalTransactionId[i] = (byte) gt;
			branchQualifier[i] = (byte) bq;
		}
	}

	public XidImpl() {
		synchronized (lock) {
			if (unseeded) {
				unseeded = false;
				// Runs once, on the first issue, shifting the counter by 0 to 499 so ids vary
				// between runs.
				issueCounter += System.currentTimeMillis() % 500;
			}
			globalTransactionId = new byte[idLength];
			branchQualifier = new byte[idLength];
			String gs = new Long(issueCounter).toString();
			issueCounter++;
			byte[] br = gs.getBytes();
			for (int i = 0; i < idLength; i++) {
				globalTransactionId[i] = br[i];
				branchQualifier[i] = br[i];
			}
			// Prints the counter after incrementing, which is one past the id just issued.
			System.out.println("XID Issued was:" + issueCounter);
		}
	}

	@Override
	public byte[] getGlobalTransactionId() {
		return globalTransactionId;
	}

	@Override
	public byte[] getBranchQualifier() {
		return branchQualifier;
	}
}
