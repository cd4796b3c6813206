package com.dradeza.sdx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;
import com.dradeza.sdx.sqlite.SQLiteEngine;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * Common start for the app's tests: the server stand-in runs in-process, and the app's static state starts clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startClean() {
		BackendServer.start();
		Get_userinfo.usercode = "";
		refreshtimeTAB.result();
		Arrays.fill(Result_str.refreshICO, null);
		new SQLiteEngine(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until cond holds (the app's worker threads post their results to it). */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs in as the app itself remembers a user. */
	protected static void login(String usercode) {
		SQLiteEngine.RefreshTimeDataAction("usercode", usercode, "add");
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}
}
