package com.priralio.edc7runuptestservice;

/**
 * KWP2000 service ids and the idle test's routine id, and the buffer that hands data out.
 */
public class KwpDiagServiceMacro {

	public static final int SID_START_DIAGNOSTIC_SESSION	= 0x10;
	public static final int SID_READ_DATA_BY_LOCAL_ID		= 0x21;
	public static final int SID_SECURITY_ACCESS				= 0x27;
	public static final int SID_START_ROUTINE_BY_LOCAL_ID	= 0x31;
	public static final int SID_STOP_ROUTINE_BY_LOCAL_ID	= 0x32;
	public static final int SID_NEGATIVE_RESPONSE			= 0x7F;
	/**
	 * Added to a service id to give the first byte of its positive answer, so 0x27 comes back as
	 * 0x67.
	 */
	public static final int RESPONSE_OFFSET					= 0x40;

	public static final int ROUTINE_ID_IDLE_TEST			= 0x30;

	public static class ParaInOutBuf {
		public byte[] inOutBuf = new byte[255];
	}
}
