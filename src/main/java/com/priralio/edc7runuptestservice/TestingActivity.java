/*
 * Runs a six-cylinder idle test through KwpDiagService and shows one scaled reading per cylinder.
 * The start button disables itself and runs testingTask on a new thread. That task enters a
 * session, starts the test and waits about ten seconds, then reads six local identifiers, stops
 * the test and reports the outcome. The worker reaches the screen only by posting Message codes to
 * handler, which updates the text views on the main thread. The six double fields are written by
 * the worker and read by setValue only after MSG_TEST_OK arrives.
 */
package com.priralio.edc7runuptestservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.diagcom.management.DiagServiceComProtocol;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

public class TestingActivity extends BaseActivity implements OnChartValueSelectedListener {

	DiagServiceComProtocol   mComProtocol = null;

	int[] mColors =  ColorTemplate.VORDIPLOM_COLORS;

	private View mViewError;

	/**
	 * Readings already scaled by 0.5. They keep their last values after a failed run, but
	 * initValue hides them behind dashes.
	 */
	private double mRpmCylinder1;
	private double mRpmCylinder2;
	private double mRpmCylinder3;
	private double mRpmCylinder4;
	private double mRpmCylinder5;
	private double mRpmCylinder6;

	private Button mBtnStartTest;

	private TextView mTxtErrorInfo;
	
	private TextView mTxtRpmCylinder1;
	private TextView mTxtRpmCylinder2;
	private TextView mTxtRpmCylinder3;
	private TextView mTxtRpmCylinder4;
	private TextView mTxtRpmCylinder5;
	private TextView mTxtRpmCylinder6;

	/**
	 * Codes that testingTask posts to handler. Each error code handled below resets the readings
	 * to dashes, shows its own text and re-enables the start button.
	 */
	private static final int MSG_TEST_OK			= 0;
	private static final int MSG_REQUEST_ERROR		= 1;
	private static final int MSG_RESULT_ERROR		= 2;
	private static final int MSG_STOP_ERROR			= 3;
	private static final int MSG_TEST_GOING			= 4;
	private static final int MSG_FINISH_ERROR		= 5;
	private static final int MSG_FINISH_TIMEOUT_ERROR = 6;
	private static final int MSG_ACCESS_ERROR		= 7;
	private static final int MSG_FINISH_FLAG_ERROR	= 8;

	/**
	 * Number of dots for the next progress text. It runs 0 to 9 and then wraps, so the first
	 * progress message shows no dots and the tenth shows nine.
	 */
	private int mCnt = 0;
	/**
	 * A Handler built with no Looper binds to the thread that builds the activity, the main
	 * thread, so handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TEST_OK) {
				setValue();
				mTxtErrorInfo.setText("测试成功，请查看测试结果！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_REQUEST_ERROR) {
				initValue();
				mTxtErrorInfo.setText("请求测试失败，确认测试条件满足！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_RESULT_ERROR) {
				initValue();
				mTxtErrorInfo.setText("请求结果失败，确认通信正常！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_STOP_ERROR) {
				initValue();
				mTxtErrorInfo.setText("终止测试失败，确认通信正常！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_FINISH_ERROR) {
				initValue();
				mTxtErrorInfo.setText("请求测试结果状态失败，确认ECU通信正常！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_FINISH_TIMEOUT_ERROR) {
				initValue();
				mTxtErrorInfo.setText("请求测试结果状态超时，确认ECU是否支持该测试！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_ACCESS_ERROR) {
				initValue();
				mTxtErrorInfo.setText("进入安全算法错误，请尝试重新进入！");
				mBtnStartTest.setEnabled(true);
			} else if (msg.what == MSG_TEST_GOING) {
				String strInfo = "正在测试，请稍候";
				for (int i = 0; i < mCnt; i++)
					strInfo += ".";
				mTxtErrorInfo.setText(strInfo);
				mCnt++;
				if (mCnt >= 10)
					mCnt = 0;
			}

			// MSG_TEST_GOING leaves the button disabled, since the test is still running.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testing);

		mViewError = findViewById(R.id.view_test_dll_error_info);
		mTxtErrorInfo = findViewById(R.id.view_test_dll_error_txt);

		mTxtRpmCylinder1 = findViewById(R.id.cylinderRpm1);
		mTxtRpmCylinder2 = findViewById(R.id.cylinderRpm2);
		mTxtRpmCylinder3 = findViewById(R.id.cylinderRpm3);
		mTxtRpmCylinder4 = findViewById(R.id.cylinderRpm4);
		mTxtRpmCylinder5 = findViewById(R.id.cylinderRpm5);
		mTxtRpmCylinder6 = findViewById(R.id.cylinderRpm6);


		mBtnStartTest = findViewById(R.id.btn_test_dll_start_test);
		mBtnStartTest.setOnClickListener(startTestListener);

		mRpmCylinder1 = 0;
		mRpmCylinder2 = 0;
		mRpmCylinder3 = 0;
		mRpmCylinder4 = 0;
		mRpmCylinder5 = 0;
		mRpmCylinder6 = 0;
		mTxtErrorInfo.setText("点击【开始测试】按钮。");

		// Shows dashes until the first successful run.
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemClock.sleep(1000);
	}

	@Override
	public int SetTestServiceComObj(DiagServiceComProtocol comProtocol) {
		mComProtocol = comProtocol;
		KwpDiagService.instance().setComProtocol(comProtocol);
		return 0;
	}

	View.OnClickListener startTestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    initValue();
			// Blocks a second concurrent run. Every return path of testingTask posts a code that
			// enables the button again.
			mBtnStartTest.setEnabled(false);

			//start thread
			new Thread(testingTask).start();
		}
	};

	Runnable testingTask = new Runnable() {
		@Override
		public void run() {
			KwpDiagService diagService = KwpDiagService.instance();
			// One buffer is shared by all six reads. Each read overwrites it, and only its first
			// two bytes are decoded.
			KwpDiagServiceMacro.ParaInOutBuf pTestPara = new KwpDiagServiceMacro.ParaInOutBuf();
			// A sent Message is owned by the queue, so each later post builds a new one.
			Message msg = new Message();

			int nData = 0;
			msg.what = MSG_TEST_GOING;
			handler.sendMessage(msg);

			//access security 9,10,0x86
			int nRet = diagService.enterSession(0x09, 0x0A, 0x86);
			// Any non-zero return counts as failure, and the test has not started yet, so there is
			// nothing to stop.
			if (nRet != 0) {
				msg = new Message();
				msg.what = MSG_ACCESS_ERROR;
				handler.sendMessage(msg);
				return;
			}

			nRet = diagService.idleStart();
			if (nRet != 0) {
				msg = new Message();
				msg.what = MSG_REQUEST_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				//测试进行中
				int nSendRequestTimes = 10;
				// Ten progress posts, one second apart, give the test about ten seconds before the
				// results are read.
				for (int j = 0; j < nSendRequestTimes; j++) {
					Message msgGoing = new Message();
					msgGoing.what = MSG_TEST_GOING;
					handler.sendMessage(msgGoing);
					SystemClock.sleep(1*1000);
				}
			}

			//1
			nRet = diagService.readDataByLocalId(0xD1, pTestPara);
			if (nRet != 0) {
				// The test is stopped before the failure is reported. The stop result is ignored
				// here.
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				// Big-endian 16-bit value. Masking each byte with 0xFF avoids sign extension, so
				// bytes 0x07, 0xD0 give 0x07D0 = 2000, and 2000 * 0.5 = 1000.0.
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				// The identifiers are read in the order D1, D5, D3, D6, D2, D4 and stored into
				// fields 1 to 6 in that sequence.
				mRpmCylinder1 = nData * 0.5;
			}

			//5
			nRet = diagService.readDataByLocalId(0xD5, pTestPara);
			if (nRet != 0) {
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				mRpmCylinder2 = nData * 0.5;
			}

			//3
			nRet = diagService.readDataByLocalId(0xD3, pTestPara);
			if (nRet != 0) {
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				mRpmCylinder3 = nData * 0.5;
			}
			//6
			nRet = diagService.readDataByLocalId(0xD6, pTestPara);
			if (nRet != 0) {
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				mRpmCylinder4 = nData * 0.5;
			}
			//2
			nRet = diagService.readDataByLocalId(0xD2, pTestPara);
			if (nRet != 0) {
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				mRpmCylinder5 = nData * 0.5;
			}
			//4
			nRet = diagService.readDataByLocalId(0xD4, pTestPara);
			if (nRet != 0) {
				diagService.idleStop();
				msg = new Message();
				msg.what = MSG_RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			} else {
				nData = ((pTestPara.inOutBuf[0] & 0xFF) << 8) & 0xFF00 | (pTestPara.inOutBuf[1] & 0xFF);
				mRpmCylinder6 = nData * 0.5;
			}


			//terminate request
			nRet = diagService.idleStop();
			// A failed stop reports MSG_STOP_ERROR, and the handler then shows dashes even though
			// all six readings were taken.
			if (nRet != 0) {
				msg = new Message();
				msg.what = MSG_STOP_ERROR;
				handler.sendMessage(msg);
				return;
			}

			//测试成功
			msg = new Message();
			// handler then calls setValue, which displays the readings on the main thread.
			msg.what = MSG_TEST_OK;
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onValueSelected(Entry e, Highlight h) {
	}

	@Override
	public void onNothingSelected() {
	}

	public void setValue()
	{
		// Every value is a multiple of 0.5, so one decimal place shows it exactly. The decimal
		// separator follows the default locale.
		mTxtRpmCylinder1.setText(String.format("%.1f", mRpmCylinder1));
		mTxtRpmCylinder2.setText(String.format("%.1f", mRpmCylinder2));
		mTxtRpmCylinder3.setText(String.format("%.1f", mRpmCylinder3));
		mTxtRpmCylinder4.setText(String.format("%.1f", mRpmCylinder4));
		mTxtRpmCylinder5.setText(String.format("%.1f", mRpmCylinder5));
		mTxtRpmCylinder6.setText(String.format("%.1f", mRpmCylinder6));
	}

	public void initValue() {

		// Clears only the displayed text. The stored readings keep their values until the next
		// successful read.
		mTxtRpmCylinder1.setText("--");
		mTxtRpmCylinder2.setText("--");

		mTxtRpmCylinder3.setText("--");
		mTxtRpmCylinder4.setText("--");

		mTxtRpmCylinder5.setText("--");
		mTxtRpmCylinder6.setText("--");
	}
}
