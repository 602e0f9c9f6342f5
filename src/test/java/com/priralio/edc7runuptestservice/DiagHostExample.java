package com.priralio.edc7runuptestservice;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.diagcom.management.DiagServiceComProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the diagnostic platform's part, which is not here: starts the screen, hands it a link to an
 * ECU that holds the raw values of -Decu under 0xD1, 0xD2, ..., presses 开始测试 and prints the
 * message line and the six value fields as the screen shows them.
 * mvn -q test -Dtest=DiagHostExample -Decu=800,802,804,806,808,810
 */
@RunWith(RobolectricTestRunner.class)
public class DiagHostExample {

	@Test
	public void run() throws InterruptedException {
		// Without -Decu, the split gives one empty string and parseInt throws
		// NumberFormatException.
		String[] ecu = System.getProperty("ecu", "").split(",");
		int[] values = new int[ecu.length];
		for (int i = 0; i < ecu.length; i++)
			values[i] = Integer.parseInt(ecu[i].trim());

		// setupActivity takes the screen through create, start and resume, so its views exist
		// before runTest uses them.
		TestingActivity activity = Robolectric.setupActivity(TestingActivity.class);
		runTest(activity, new DiagServiceComProtocol(values));
		System.out.println(text(activity, R.id.view_test_dll_error_txt));
		System.out.println(values(activity));
	}

	/**
	 * Hands the screen its link, presses 开始测试 and runs the main looper until the test ends, or
	 * for ten seconds at most.
	 */
	static void runTest(TestingActivity activity, DiagServiceComProtocol link) throws InterruptedException {
		activity.SetTestServiceComObj(link);
		Button btnStart = activity.findViewById(R.id.btn_test_dll_start_test);
		btnStart.performClick();
		// A disabled start button is read as a run still in progress. Each idle runs the work
		// queued on the main looper, so anything the screen posted there runs between sleeps.
		for (int i = 0; i < 1000 && !btnStart.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(TestingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The six value fields, cylinder 1 to 6, separated by spaces. */
	static String values(TestingActivity activity) {
		int[] ids = {R.id.cylinderRpm1, R.id.cylinderRpm2, R.id.cylinderRpm3,
				R.id.cylinderRpm4, R.id.cylinderRpm5, R.id.cylinderRpm6};
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() == 0 ? "" : " ").append(text(activity, id));
		return sb.toString();
	}
}
