/*
 * Keeps one shared instance around the platform link, and setComProtocol must come first, since
 * with no link every request gives -1. Each public call goes through request, which sends the int
 * arguments as bytes and keeps the reply in mAnswer. enterSession and readDataByLocalId then read
 * that reply's bytes before any later request overwrites it.
 */
package com.priralio.edc7runuptestservice;

import com.priralio.diagcom.management.DiagServiceComProtocol;

import static com.priralio.edc7runuptestservice.KwpDiagServiceMacro.*;

/**
 * Speaks KWP2000 to the engine ECU through the link that the diagnostic platform handed in. Each
 * call returns 0 on the positive answer, the negative response code on a 0x7F answer, and -1 on no
 * answer or an answer to another service.
 */
public class KwpDiagService {

	private static KwpDiagService mInstance = null;

	private DiagServiceComProtocol mComProtocol = null;

	private byte[] mAnswer = null;

	public static synchronized KwpDiagService instance() {
		if (mInstance == null)
			mInstance = new KwpDiagService();
		return mInstance;
	}

	public void setComProtocol(DiagServiceComProtocol comProtocol) {
		mComProtocol = comProtocol;
	}

	/**
	 * The key that the ECU expects for a 16-bit seed. The real ECU's rule is not known here, so
	 * this is a rule of this program's own.
	 */
	public static int computeKey(int seed) {
		// Rotates the seed left by three bits within 16 and XORs 0x4D2E, so seed 0x0001 gives
		// 0x0008 ^ 0x4D2E = 0x4D26.
		return ((seed << 3 | seed >>> 13) ^ 0x4D2E) & 0xFFFF;
	}

	public int enterSession(int seedLevel, int keyLevel, int session) {
		int nRet = request(SID_START_DIAGNOSTIC_SESSION, session);
		if (nRet != 0)
			return nRet;
		nRet = request(SID_SECURITY_ACCESS, seedLevel);
		if (nRet != 0)
			return nRet;
		if (mAnswer.length < 4)
			return -1;
		// Seed bytes 0x12 0x34 give 0x1234, and & 0xFF keeps bytes above 0x7F from turning
		// negative.
		int nKey = computeKey((mAnswer[2] & 0xFF) << 8 | (mAnswer[3] & 0xFF));
		// The high key byte goes first, and request keeps only each int's low byte.
		return request(SID_SECURITY_ACCESS, keyLevel, nKey >> 8, nKey & 0xFF);
	}

	public int idleStart() {
		return request(SID_START_ROUTINE_BY_LOCAL_ID, ROUTINE_ID_IDLE_TEST);
	}

	public int idleStop() {
		return request(SID_STOP_ROUTINE_BY_LOCAL_ID, ROUTINE_ID_IDLE_TEST);
	}

	/** Puts the record's data bytes, those after 0x61 and the id, into buf.inOutBuf from index 0. */
	public int readDataByLocalId(int localId, KwpDiagServiceMacro.ParaInOutBuf buf) {
		int nRet = request(SID_READ_DATA_BY_LOCAL_ID, localId);
		if (nRet != 0)
			return nRet;
		// Bytes past the copied length keep their earlier contents, and the answer must stay
		// within 257 bytes to fit the 255-byte buffer.
		System.arraycopy(mAnswer, 2, buf.inOutBuf, 0, mAnswer.length - 2);
		return 0;
	}

	/** Sends one request and keeps the answer in mAnswer. */
	private int request(int... request) {
		byte[] req = new byte[request.length];
		for (int i = 0; i < req.length; i++)
			req[i] = (byte) request[i];

		mAnswer = mComProtocol == null ? null : mComProtocol.sendReceive(req);
		if (mAnswer == null || mAnswer.length < 2)
			return -1;
		if (mAnswer[0] == (byte) (request[0] + RESPONSE_OFFSET))
			return 0;
		// An answer of 0x7F 0x27 0x35 yields 53, while a 0x7F that names another service still
		// gives -1.
		if (mAnswer.length >= 3 && mAnswer[0] == SID_NEGATIVE_RESPONSE && mAnswer[1] == req[0])
			return mAnswer[2] & 0xFF;
		return -1;
	}
}
