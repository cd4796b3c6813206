/*
 * Drives the account screens end to end against the in-process backend. Text is typed into real
 * activities, buttons are clicked, and the main looper is run until the server's answer appears.
 * Assertions check what the user sees, namely the latest alert's message and the next started
 * activity. They also check what was stored: the static Get_userinfo.usercode, the user remembered
 * in SQLite, and the backend store's user record. Small helpers wrap Robolectric's dialog and
 * click shadows so each test reads as a sequence of user steps.
 */
package com.dradeza.sdx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.sqlite.SQLiteEngine;
import com.dradeza.sdx.ui.List_user_info;
import com.dradeza.sdx.ui.User_Login;
import com.dradeza.sdx.ui.User_Main;
import com.dradeza.sdx.ui.User_Reguser;
import com.dradeza.sdx.ui.findpwd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/** Login, register, edit profile, find password, own profile and log out. */
public class AccountTest extends AppTestBase {

	/**
	 * Returns the message of whichever AlertDialog was shown last, or null before any dialog has
	 * appeared.
	 */
	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Clicks OK on the latest dialog, then drains the main looper so work posted by the button,
	 * such as finishing the screen, is done before the next assertion.
	 */
	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Logs in as a user would. The wait is needed because the server's answer arrives from a
	 * worker thread. Afterwards the login screen must have started User_Main.
	 */
	static void loginThroughScreen(String usercode, String password) {
		User_Login login = open(User_Login.class, new Intent());
		enter(login, R.id.User_Login_Usercode, usercode);
		enter(login, R.id.User_Login_Userpwd, password);
		click(login, R.id.User_Login_Submit);
		waitFor(() -> usercode.equals(Get_userinfo.usercode));
		assertEquals(User_Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndRemembersTheUser() {
		User_Login login = open(User_Login.class, new Intent());
		click(login, R.id.User_Login_Submit);
		// Empty fields are refused locally with an immediate dialog, so no wait is needed. The
		// wrong password goes to the server and must be awaited.
		assertEquals("帐号不能为空", shownMessage());
		enter(login, R.id.User_Login_Usercode, "test");
		click(login, R.id.User_Login_Submit);
		assertEquals("密码不能为空", shownMessage());
		enter(login, R.id.User_Login_Userpwd, "wrong");
		click(login, R.id.User_Login_Submit);
		waitFor(() -> "密码错误".equals(shownMessage()));
		// A failed login leaves the static user empty.
		assertEquals("", Get_userinfo.usercode);
		loginThroughScreen("test", "123456");
		assertEquals("test", Get_userinfo.Getusercode(login));
		// The user is also kept in the SQLite table under the key usercode, not only in memory.
		assertEquals("test", SQLiteEngine.RefreshTimeDataAction("usercode", "", "get"));
	}

	@Test
	public void registerRefusesMismatchedPasswordThenLogsInAndEditsProfile() {
		// nanoTime makes the code unique, so this registration cannot clash with one from an
		// earlier test against the same store.
		String usercode = "u" + System.nanoTime();
		User_Reguser register = open(User_Reguser.class, new Intent());
		enter(register, R.id.User_reguser_usercode, usercode);
		enter(register, R.id.User_reguser_username, "新人");
		// The + in the email and the +, & in the password check that these characters reach the
		// store unchanged; both are asserted later.
		enter(register, R.id.User_reguser_email, usercode + "+x@example.com");
		enter(register, R.id.User_reguser_School, "理学院");
		enter(register, R.id.User_reguser_Specialty, "数学");
		enter(register, R.id.User_reguser_userpwd1, "a+b&c1");
		enter(register, R.id.User_reguser_userpwd2, "pw2");
		click(register, R.id.User_reguser_regbutton);
		assertEquals("两次输入的密码不一致", shownMessage());
		enter(register, R.id.User_reguser_userpwd2, "a+b&c1");
		click(register, R.id.User_reguser_regbutton);
		waitFor(() -> "注册成功".equals(shownMessage()));
		assertEquals(usercode + "+x@example.com", BackendServer.store.user(usercode).get("email"));
		loginThroughScreen(usercode, "a+b&c1");
		// Written straight into the store so the check at the end shows the profile edit leaves
		// this field alone.
		BackendServer.store.user(usercode).f.put("birthday", "1996-06-06");

		List_user_info profile = open(List_user_info.class, new Intent().putExtra("usercode", usercode));
		waitFor(() -> profile.findViewById(R.id.topbar_button).getVisibility() == View.VISIBLE);
		click(profile, R.id.topbar_button);
		// Built from the intent the profile screen started, and kept as a controller so its
		// lifecycle can be driven below.
		ActivityController<User_Reguser> editing = Robolectric.buildActivity(User_Reguser.class, shadowOf(profile).getNextStartedActivity()).setup();
		User_Reguser edit = editing.get();
		enter(edit, R.id.User_reguser_username, "改名");
		// picking an avatar leaves for the album and comes back
		editing.pause().stop().restart().start().resume();
		enter(edit, R.id.User_reguser_userpwd1, "new1");
		enter(edit, R.id.User_reguser_userpwd2, "new2");
		click(edit, R.id.User_reguser_regbutton);
		assertEquals("两次输入的密码不一致", shownMessage());
		// With both password fields empty the stored password stays as it was, which the userpwd
		// assertion confirms.
		enter(edit, R.id.User_reguser_userpwd1, "");
		enter(edit, R.id.User_reguser_userpwd2, "");
		click(edit, R.id.User_reguser_regbutton);
		waitFor(() -> "修改成功".equals(shownMessage()));
		assertEquals("改名", BackendServer.store.user(usercode).get("username"));
		assertEquals("a+b&c1", BackendServer.store.user(usercode).get("userpwd"));
		assertEquals("1996-06-06", BackendServer.store.user(usercode).get("birthday"));
	}

	@Test
	public void findPasswordTellsWrongPairFromMatchingPair() {
		findpwd find = open(findpwd.class, new Intent());
		enter(find, R.id.User_Login_Usercode, "test");
		enter(find, R.id.User_Login_email, "demo@example.com");
		click(find, R.id.User_Login_Submit);
		// After OK, a mismatched account and email keeps the screen open, while a matching pair
		// finishes it.
		waitFor(() -> "帐号与邮箱不符".equals(shownMessage()));
		pressOk();
		assertFalse(find.isFinishing());
		enter(find, R.id.User_Login_email, "test@example.com");
		click(find, R.id.User_Login_Submit);
		waitFor(() -> "帐号与邮箱核对无误".equals(shownMessage()));
		pressOk();
		assertTrue(find.isFinishing());
	}

	@Test
	public void ownProfileShowsEditAndLogOutForgetsTheUser() {
		// Only writes the remembered user to SQLite, skipping the login screen.
		login("test");
		List_user_info profile = open(List_user_info.class, new Intent().putExtra("usercode", "test"));
		TextView name = profile.findViewById(R.id.user_info_username);
		waitFor(() -> name.getText().toString().equals("小明"));
		TextView edit = profile.findViewById(R.id.topbar_button);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.relogin).getVisibility());
		// Logging out must clear both the static user and the stored row, open the login screen
		// and finish the profile.
		click(profile, R.id.relogin);
		assertEquals("", Get_userinfo.Getusercode(profile));
		assertEquals("", SQLiteEngine.RefreshTimeDataAction("usercode", "", "get"));
		assertEquals(User_Login.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(profile.isFinishing());
	}
}
