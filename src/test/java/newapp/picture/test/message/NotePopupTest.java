/*
 * Drives the note-sending dialog from MessagePopup and the charge screen under Robolectric against
 * the stub servers, checking toasts, the server's note list, point balances and the saved draft.
 * Each test logs in through login, which builds MainActivity and blocks until AppState.loginStatus
 * changes from empty. It then calls send, which fills the dialog's message field, presses the
 * positive button and drains the main looper. Notes, the draft and user records are shared static
 * state, so setUp clears notes and draft before every test and fetches the recipient user that
 * send addresses.
 */
package newapp.picture.test.message;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.brabelor.lib.AdsyncDetail;

import billing.Billing;
import kr.dorvidex.adcast.ui.ListActivity;
import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.data.AppState;
import newapp.picture.test.message.popup.MessagePopup;
import newapp.picture.test.ui.ChargeActivity;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.NoteRoutes;

/** The note dialogs (MessagePopup) and the charge screen. */
@RunWith(RobolectricTestRunner.class)
public class NotePopupTest {

	/**
	 * Recipient of every note sent by send; its userId starts the last argument passed to the
	 * dialog.
	 */
	private AppServer.User to;

	@Before
	public void setUp() throws Exception {
		startServers();
		// Notes persist in static state across tests, so they are cleared here; otherwise an
		// earlier test's note would break the isEmpty and get(0) checks.
		NoteRoutes.get().notes.clear();
		// The long-message case expects the refused text kept in draftMessage and a successful
		// send to clear it, so each test must start from an empty draft.
		AppState.draftMessage = "";
		to = loginAs("popup-to", "나래", "남");
	}

	/**
	 * loginStatus is emptied before the activity is built so that waitFor only ends on a value
	 * written by this login, not one left over from an earlier test.
	 */
	static MainActivity login(String device, String nickname, String gender) throws Exception {
		loginAs(device, nickname, gender);
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		return main;
	}

	private void send(MainActivity main, String text) {
		// The last argument begins with the recipient's userId followed by more fields split by
		// ///; the other strings are fixed display values.
		MessagePopup.showSendDialog(main, "나래 (남26세)", "Around", "가영", "me///가영///여///26", to.userId + "///나래///M///26///3km");
		// showSendDialog opens an AlertDialog, so the newest one Robolectric recorded is this
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so an immediate validation toast is visible to the
		// caller; server replies can come later, which is why the tests use waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsNoteAndRefusesEmptyAndLong() throws Exception {
		MainActivity main = login("popup-from", "가영", "여");
		AppServer.User from = AppServer.get().userByDevice("popup-from");
		// With 100 points the later deduction can be checked as 100 - pointCost.
		from.point = 100;
		// Whitespace-only text counts as empty and is refused before any request is made.
		send(main, "  ");
		assertEquals("메세지를 입력해주세요.", ShadowToast.getTextOfLatestToast());
		// 501 characters is one over the limit; the refusal keeps the text as the draft and sends
		// nothing.
		send(main, "가".repeat(501));
		assertEquals("쪽지는 500자 이내로 쓸 수 있습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("가".repeat(501), AppState.draftMessage);
		assertTrue(NoteRoutes.get().notes.isEmpty());

		send(main, "안녕하세요");
		// Sending is asynchronous, so the success toast is awaited before the server's note list
		// is read.
		waitFor(() -> "쪽지를 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
		NoteRoutes.Note note = NoteRoutes.get().notes.get(0);
		assertEquals(from.userId + ">" + to.userId + " 안녕하세요", note.from + ">" + note.to + " " + note.msg);
		// With pointCost at 10, for example, the sender goes from 100 to 90 on the server, and
		// AppState.point must show the same value.
		assertEquals(100 - AppConfig.pointCost, from.point);
		assertEquals(from.point, AppState.point);
		assertEquals("", AppState.draftMessage);
	}

	@Test
	public void restrictedAndLoggedOutUsersCannotSend() throws Exception {
		MainActivity main = login("popup-noe", "다솜", "여");
		AppServer.User user = AppServer.get().userByDevice("popup-noe");
		// The restricted status is set on the server record and picked up by logging in again,
		// which rebuilds MainActivity.
		user.status = "noe";
		user.limitUntil = "2030-01-01";
		main = login("popup-noe", "다솜", "여");
		send(main, "안녕");
		assertEquals("일시적으로 이용이 제한되었습니다.(2030-01-01까지)", ShadowToast.getTextOfLatestToast());
		user.status = "nok";
		main = login("popup-noe", "다솜", "여");
		send(main, "안녕");
		// Once the status is set to nok, the send is refused as not logged in.
		assertEquals("로그인 되지 않았습니다.", ShadowToast.getTextOfLatestToast());
		// Gives any stray send request time to reach the server before asserting nothing was
		// stored.
		Thread.sleep(200);
		assertTrue(NoteRoutes.get().notes.isEmpty());
	}

	@Test
	public void noPointsOpensChargeWhichAddsOnlyPaidPoints() throws Exception {
		MainActivity main = login("popup-poor", "라희", "여");
		AppServer.User user = AppServer.get().userByDevice("popup-poor");
		// One point short of a note's cost, so the send ends in a popup with a popup_title view
		// instead of a success toast.
		user.point = AppConfig.pointCost - 1;
		send(main, "안녕");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_title) != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(NoteRoutes.get().notes.isEmpty());
		// The popup's positive button starts ChargeActivity, seen through the next started intent.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChargeActivity.class.getName(), intent.getComponent().getClassName());

		// The charge screen is built from that same intent.
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
		charge.findViewById(R.id.charge_1000).performClick();
		// While Billing is not marked paid, a purchase reports failure and leaves the points
		// unchanged on both server and app.
		waitFor(() -> "결제되지 않았습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(AppConfig.pointCost - 1, user.point);
		assertEquals(AppConfig.pointCost - 1, AppState.point);
		// setPaid is static, so the finally block resets it even if the wait fails, keeping later
		// tests unpaid.
		Billing.setPaid(true);
		try {
			charge.findViewById(R.id.charge_1000).performClick();
			waitFor(() -> "포인트가 충전되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Billing.setPaid(false);
		}
		// charge_1000 adds 1000 points: with pointCost 10, 9 becomes 1009, and the charge_point
		// label shows that total.
		assertEquals(AppConfig.pointCost - 1 + 1000, user.point);
		assertEquals("현재포인트: " + user.point + "P", ((TextView) charge.findViewById(R.id.charge_point)).getText().toString());
		// The two remaining buttons open the ad offer screens; only the started intents are
		// checked.
		charge.findViewById(R.id.charge_adsync).performClick();
		assertEquals(AdsyncDetail.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
		charge.findViewById(R.id.charge_adcast).performClick();
		assertEquals(ListActivity.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
	}
}
