/*
 * Tests BaseActivity under Robolectric against a local HTTP server that the class setup starts in
 * a child JVM, with the checkApp.url system property pointed at it. Each test launches the
 * activity, then releases the paused AsyncTask executor and idles the main looper before
 * asserting. The server's standard output is kept as one line reader shared by all tests, so each
 * posted form can be read back in order. The tests also cover the exit dialog, the network toasts,
 * the no-network alert and rotation locking.
 */
package kr.co.beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * These stay static because the server is started once for the whole class, and serverUrl lets
	 * a test restore the property after redirecting it.
	 */
	private static Process server;
	private static BufferedReader serverOut;
	private static String serverUrl;
	private PausedExecutorService checkTask;

	// 앱 확인 서버의 대역(stubs/CheckAppServer.java)을 띄우고 checkApp.url을 그쪽으로 돌린다.
	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		// Uses the java launcher of the JVM running the tests to run the server source file,
		// resolved against the working directory, with the chosen port as its only argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CheckAppServer.java", "" + port).start();
		serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		// Blocks until the server prints its first line, which happens only after start(), so no
		// check posts before the server accepts connections.
		assertTrue(serverOut.readLine().contains("listening"));
		serverUrl = "http://127.0.0.1:" + port + "/checkApp/server.php";
		System.setProperty("checkApp.url", serverUrl);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Binding port 0 lets the OS pick a free port, and closing the socket frees it again, although
	 * another process could take it before it is used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// 앱 확인은 테스트가 풀어 줄 때까지 응답을 기다린다.
	@Before
	public void holdCheck() {
		// A new executor for each test means a check queued by one test never runs in another.
		checkTask = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(checkTask);
	}

	private BaseActivity launch() {
		return Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appCheckPostsPackageAndVersionAndFinishesWhenRefused() throws Exception {
		BaseActivity activity = launch();
		// runAll runs the queued check on this thread, and idle then delivers the result it posts
		// to the main looper.
		checkTask.runAll();
		idle();
		// ready() shows the server has already printed the form line, so the readLine below cannot
		// block.
		assertTrue(serverOut.ready());
		assertEquals("form: packageName=kr.co.beldelix&version=0.2.1", serverOut.readLine());
		assertTrue(activity.isFinishing());
		assertFalse(BaseActivity.isAppChecked);
	}

	@Test
	public void appCheckFinishesWhenServerCannotBeReached() throws Exception {
		// No process listens on a freshly freed port, so the connection fails; the finally block
		// restores the server URL for the later tests.
		System.setProperty("checkApp.url", "http://127.0.0.1:" + freePort() + "/checkApp/server.php");
		try {
			BaseActivity activity = launch();
			checkTask.runAll();
			idle();
			assertTrue(activity.isFinishing());
		} finally {
			System.setProperty("checkApp.url", serverUrl);
		}
	}

	@Test
	public void finishDialogClosesAppOnlyOnConfirm() {
		BaseActivity activity = launch();
		activity.finishDialog(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("종료 하시겠습니까?", shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses the dialog, and the activity keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.finishDialog(activity);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// ShadowProcess records a kill of this process instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private void setNetworks(BaseActivity activity, State wifi, State mobile) {
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Each network is reported as available with the given state, and checkNetWork reads these
		// values.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
	}

	@Test
	public void checkNetWorkToastsTheNetworkInUse() {
		BaseActivity activity = launch();
		// With both networks connected, the toast names Wi-Fi.
		setNetworks(activity, State.CONNECTED, State.CONNECTED);
		assertTrue(activity.checkNetWork(false));
		assertEquals("Wi-Fi망에 접속중입니다.", ShadowToast.getTextOfLatestToast());

		setNetworks(activity, State.DISCONNECTED, State.CONNECTED);
		assertTrue(activity.checkNetWork(false));
		assertEquals("3G망에 접속중입니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.checkNetWork(true));
		// The count stays at 2 after checkNetWork(true), so passing true returns the result
		// without showing a toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void checkNetWorkWithoutNetworkAlertsAndFinishesOnClose() {
		BaseActivity activity = launch();
		setNetworks(activity, State.DISCONNECTED, State.DISCONNECTED);
		assertFalse(activity.checkNetWork(false));
		// With neither network connected, no toast is shown, and the activity finishes only when
		// the alert's positive button is pressed.
		assertEquals(0, ShadowToast.shownToastCount());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("알림", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockScreenRotationLocksPortraitAndUnlocks() {
		BaseActivity activity = launch();
		activity.mLockScreenRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		activity.unLockScreenRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void lockScreenRotationLocksLandscape() {
		BaseActivity activity = launch();
		activity.mLockScreenRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
