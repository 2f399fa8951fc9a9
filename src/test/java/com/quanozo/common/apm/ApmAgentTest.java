package com.quanozo.common.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.b.r;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.fragment.FragmentMain;
import com.quanozo.masses.R;

import org.junit.Test;

public class ApmAgentTest extends AppTest {

	@Test
	public void startRegistersAndLicenceIsRefused() throws Exception {
		ActivityMain main = login();
		assertTrue(waitFor(() -> NBSAppAgent.getError() != null));
		assertFalse(NBSAppAgent.getAgent().c());
		assertTrue(NBSAppAgent.getError() instanceof r);
		assertEquals("Missing or invalid data token", NBSAppAgent.getError().getMessage());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentMain);
	}
}
