package com.priralio.edc7runuptestservice;

import com.priralio.diagcom.management.DiagServiceComProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.priralio.edc7runuptestservice.DiagHostExample.runTest;
import static com.priralio.edc7runuptestservice.DiagHostExample.text;
import static com.priralio.edc7runuptestservice.DiagHostExample.values;
import static com.priralio.edc7runuptestservice.KwpDiagServiceMacro.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TestingActivityTest {

	private static final String NO_VALUES = "-- -- -- -- -- --";

	/**
	 * A field initializer, so JUnit's new instance per test gives each test a fresh screen.
	 */
	private final TestingActivity mActivity = Robolectric.setupActivity(TestingActivity.class);

	/** An ECU that gives answer, or none when it is null, to every request for the service sid. */
	private static DiagServiceComProtocol refusing(int sid, byte[] answer) {
		return new DiagServiceComProtocol(800, 802, 804, 806, 808, 810) {
			@Override
			public byte[] sendReceive(byte[] req) {
				return req[0] == sid ? answer : super.sendReceive(req);
			}
		};
	}

	private void assertShown(String message, String values) {
		assertEquals(message, text(mActivity, R.id.view_test_dll_error_txt));
		assertEquals(values, values(mActivity));
	}

	@Test
	public void opensWithPromptAndNoValues() {
		assertShown("点击【开始测试】按钮。", NO_VALUES);
	}

	@Test
	public void idleTestShowsCylindersInLocalIdOrder() throws InterruptedException {
		runTest(mActivity, new DiagServiceComProtocol(800, 802, 804, 0xFFFF, 808, 810));
		// Shown values are the raw values halved: 800 at 0xD1 is 400.0 for cylinder 1, and 0xFFFF
		// at 0xD4, read unsigned, is 32767.5 for cylinder 6. The fields follow 0xD1, 0xD5, 0xD3,
		// 0xD6, 0xD2, 0xD4.
		assertShown("测试成功，请查看测试结果！", "400.0 404.0 402.0 405.0 401.0 32767.5");
	}

	@Test
	public void failedStepShowsItsMessageAndNoValues() throws InterruptedException {
		StringBuilder sids = new StringBuilder();
		runTest(mActivity, new DiagServiceComProtocol(800, 802, 804, 806, 808) {
			@Override
			public byte[] sendReceive(byte[] req) {
				sids.append(Integer.toHexString(req[0])).append(' ');
				return super.sendReceive(req);
			}
		});
		assertShown("请求结果失败，确认通信正常！", NO_VALUES);
		// The idle test that was started is stopped again after the failed read.
		assertEquals("10 27 27 31 21 21 21 21 32 ", sids.toString());

		// Seed and key requests both get this answer, so the first 0x27 request already fails.
		runTest(mActivity, refusing(SID_SECURITY_ACCESS, new byte[] {SID_NEGATIVE_RESPONSE, SID_SECURITY_ACCESS, 0x35}));
		assertShown("进入安全算法错误，请尝试重新进入！", NO_VALUES);

		runTest(mActivity, refusing(SID_START_ROUTINE_BY_LOCAL_ID, null));
		assertShown("请求测试失败，确认测试条件满足！", NO_VALUES);

		// 0x71 answers 0x31, not 0x32, so request sees another service and returns -1 at the last
		// step, after the reads.
		runTest(mActivity, refusing(SID_STOP_ROUTINE_BY_LOCAL_ID, new byte[] {0x71, ROUTINE_ID_IDLE_TEST}));
		assertShown("终止测试失败，确认通信正常！", NO_VALUES);
	}
}
