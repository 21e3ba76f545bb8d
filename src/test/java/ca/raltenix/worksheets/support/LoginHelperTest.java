/*
 * Tests LoginHelper against a local socket server whose replies the test queues with answer(). The
 * server thread records each request's headers and whether the app closed the connection after
 * reading the reply. Two tests log in with a username and password, and one goes through
 * AccountManager, where SingleAccountTokens supplies the token of the single added account. setUp
 * points URLPortalHelper at the server, and tearDown restores the saved base path.
 */
package ca.raltenix.worksheets.support;

import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import ca.raltenix.worksheets.dto.LoginStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Logins against a small server on 127.0.0.1 that answers each request on its own connection
 * ("Connection: close") and notes whether the app then closed that connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginHelperTest.SingleAccountTokens.class)
public class LoginHelperTest {

	/**
	 * Read when the test object is built, before setUp changes the base URL.
	 */
	private final String basePath = URLPortalHelper.getBasePath();
	/**
	 * Written by the server thread and read by the test thread, hence copy-on-write lists.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * One flag per connection, in order: true when the app closed it, false when it stayed open or
	 * the exchange failed.
	 */
	private final List<Boolean> released = new CopyOnWriteArrayList<Boolean>();
	private ServerSocket server;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; the server listens only on the loopback address, with a
		// backlog of 10.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		URLPortalHelper.setBaseUrl("http://127.0.0.1:" + server.getLocalPort());
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		URLPortalHelper.setBaseUrl(basePath);
	}

	@Test
	public void anEmptyAnswerIsNotLoggedIn() {
		// A 200 with an empty body gives a not-logged-in status that still reports code 200.
		answer(reply("200 OK", ""));
		LoginStatus status = LoginHelper.doLogin("user1", "pass1");
		assertFalse(status.isLoggedIn());
		assertEquals(200, status.getResultCode());
	}

	@Test
	public void aRefusedLoginReleasesItsConnection() {
		answer(reply("401 Unauthorized", "Unauthorized"));
		assertEquals(401, LoginHelper.doLogin("user1", "wrong").getResultCode());
		// The flag is written after the reply is sent, so the test waits for it.
		waitFor(() -> released.size() == 1);
		assertEquals("[true]", released.toString());
	}

	@Test
	public void anAccountLoginChecksTheServerThenSendsThePasswordAfterTheNamePrefix() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The token is the account name, "//", then the password, and the name itself contains +
		// and @.
		Account account = new Account("a+b@example.com", AccountAuthenticator.ACCOUNT_TYPE);
		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, AccountAuthenticator.ACCOUNT_TYPE, "a+b@example.com//pass1");
		// The first reply answers the server check and the second answers the login.
		answer(reply("200 OK", "Portal"), reply("200 OK", "{\"loggedIn\":true}"));

		// Runs off the test thread; the test waits until the future is done.
		Future<LoginStatus> login = Executors.newSingleThreadExecutor().submit(() -> LoginHelper.doLogin(activity));
		waitFor(login::isDone);
		assertTrue(login.get().isLoggedIn());
		// The Basic credentials must pair the name with pass1 alone, without the name prefix of
		// the token.
		String credentials = Base64.getEncoder().encodeToString("a+b@example.com:pass1".getBytes(StandardCharsets.UTF_8));
		// The request text is the failure message, so a mismatch shows the headers actually sent.
		assertTrue(requests.get(1), requests.get(1).contains("Authorization: Basic " + credentials));
		waitFor(() -> released.size() == 2);
		assertEquals("[true, true]", released.toString());
	}

	/** The platform's getAuthTokenByFeatures with one account of the type: that account's token. */
	@Implements(AccountManager.class)
	public static class SingleAccountTokens extends ShadowAccountManager {
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
				Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
			// Needs an account of the type to have been added; the first one supplies the token.
			return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
		}
	}

	/**
	 * Content-Length counts characters, which equals the byte count for the ASCII bodies used
	 * here.
	 */
	private static String reply(String status, String body) {
		return "HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Type: application/json\r\nContent-Length: "
				+ body.length() + "\r\n\r\n" + body;
	}

	/** Answers the next connections in turn; a connection the app leaves open for two seconds counts as held. */
	private void answer(String... replies) {
		// One thread serves the replies in order, one accepted connection each; if the server
		// socket is closed while it waits, the IOException records false.
		new Thread(() -> {
			for (String reply : replies) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					StringBuilder request = new StringBuilder();
					// Reads only the request line and headers, up to the blank line.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						request.append(line).append('\n');
					}
					requests.add(request.toString());
					socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					// After the reply, a read of -1 within two seconds means the app closed the
					// connection. A timeout raises SocketTimeoutException, which the catch records
					// as false, and any further byte also counts as not released.
					socket.setSoTimeout(2000);
					released.add(in.read() == -1);
				} catch (IOException e) {
					released.add(false);
				}
			}
		}).start();
	}
}
