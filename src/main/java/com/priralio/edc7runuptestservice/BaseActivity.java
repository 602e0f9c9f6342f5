/*
 * Lets the platform treat every screen alike: each subclass must accept a DiagServiceComProtocol
 * and answer with an int.
 */
package com.priralio.edc7runuptestservice;

import android.app.Activity;

import com.priralio.diagcom.management.DiagServiceComProtocol;

/**
 * Base of the test service's screens. The diagnostic platform hands each screen its link to the
 * ECU through SetTestServiceComObj.
 */
public abstract class BaseActivity extends Activity {

	public abstract int SetTestServiceComObj(DiagServiceComProtocol comProtocol);
}
