/*
 * Stand-in for the diagnostic platform's link to an EDC7 engine ECU, which is not here. It answers
 * each KWP2000 request as the ECU would, from the raw values that it is given.
 */
package com.priralio.diagcom.management;

import com.priralio.edc7runuptestservice.KwpDiagService;

import java.util.Random;

import static com.priralio.edc7runuptestservice.KwpDiagServiceMacro.*;

public class DiagServiceComProtocol {

	private final int[] mValues;

	private final Random mRandom = new Random();

	private int mSeed = -1;

	/** values: the raw 16-bit values that the ECU holds under local ids 0xD1, 0xD2, ... in order. */
	public DiagServiceComProtocol(int... values) {
		mValues = values;
	}

	/** Sends one request to the ECU and returns its answer. */
	public byte[] sendReceive(byte[] req) {
		int sid = req[0] & 0xFF;
		if (sid == SID_START_DIAGNOSTIC_SESSION || sid == SID_START_ROUTINE_BY_LOCAL_ID
				|| sid == SID_STOP_ROUTINE_BY_LOCAL_ID)
			return new byte[] {(byte) (sid + RESPONSE_OFFSET), req[1]};
		if (sid == SID_SECURITY_ACCESS && (req[1] & 1) == 1) {
			mSeed = mRandom.nextInt(0x10000);
			return new byte[] {0x67, req[1], (byte) (mSeed >> 8), (byte) mSeed};
		}
		if (sid == SID_SECURITY_ACCESS) {
			boolean bKeyOk = mSeed >= 0 && req.length >= 4
					&& KwpDiagService.computeKey(mSeed) == ((req[2] & 0xFF) << 8 | (req[3] & 0xFF));
			mSeed = -1;
			return bKeyOk ? new byte[] {0x67, req[1]} : new byte[] {SID_NEGATIVE_RESPONSE, SID_SECURITY_ACCESS, 0x35};
		}
		if (sid == SID_READ_DATA_BY_LOCAL_ID) {
			int i = (req[1] & 0xFF) - 0xD1;
			if (i < 0 || i >= mValues.length)
				return new byte[] {SID_NEGATIVE_RESPONSE, SID_READ_DATA_BY_LOCAL_ID, 0x31};
			return new byte[] {0x61, req[1], (byte) (mValues[i] >> 8), (byte) mValues[i]};
		}
		return new byte[] {SID_NEGATIVE_RESPONSE, req[0], 0x11};
	}
}
