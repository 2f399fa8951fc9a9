/*
 * Logs in and waits for the agent's startup registration to be refused and logged as a warning
 * with a specific throwable and message. The home screen still shows its main fragment afterwards.
 */
package com.quanozo.common.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.networkbench.agent.impl.b.r;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.fragment.FragmentMain;
import com.quanozo.masses.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ApmAgentTest extends AppTest {

	/** What the agent's failed registration logged as its warning, or null. */
	private static Throwable refusal() {
		// Returns the throwable of the first warning logged under the agent's tag. Entries at
		// other levels are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NBSAgent"))
			if (item.type == Log.WARN) return item.throwable;
		return null;
	}

	@Test
	public void startRegistersAndLicenceIsRefused() throws Exception {
		ActivityMain main = login();
		assertTrue(waitFor(() -> refusal() != null));
		assertTrue(refusal() instanceof r);
		assertEquals("Missing or invalid data token", refusal().getMessage());
		// The refusal does not disturb the home screen, which still hosts FragmentMain.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentMain);
	}
}
