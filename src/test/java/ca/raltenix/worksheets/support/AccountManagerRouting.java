/*
 * Lets Robolectric tests drive an app's own account authenticator through
 * AccountManager.addAccount and updateCredentials. Each call becomes a Call, posted to the
 * caller's handler or the main looper. There the authenticator service is found through the
 * package manager, created and bound. Its answer flows back through an
 * IAccountAuthenticatorResponse into a Result future, which wakes getResult() through a latch and
 * posts the caller's callback to the same handler. Callers get the future back before the
 * authenticator has run.
 */
package ca.raltenix.worksheets.support;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the part of Android's account manager service that Robolectric's
 * ShadowAccountManager leaves out (test side; use with @Config(shadows = ...)): addAccount and
 * updateCredentials go to the authenticator service that the manifest registers for the account
 * type (action android.accounts.AccountAuthenticator, its meta-data naming the type), through the
 * binder that the service returns; an intent in its answer is started from the calling activity,
 * and the answer that the login screen sends back when it finishes completes the future and runs
 * the callback on the main thread. Everything else stays Robolectric's.
 */
@Implements(AccountManager.class)
public class AccountManagerRouting extends ShadowAccountManager {

	/**
	 * The authenticator method a routed call makes, given the bound authenticator and the response
	 * that will carry its answer.
	 */
	private interface Call {
		void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
	}

	@Implementation
	protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
			final String[] requiredFeatures, final Bundle options, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		// A null options bundle is replaced by an empty one before it reaches the authenticator.
		return route(accountType, activity, callback, handler, (authenticator, response) -> authenticator.addAccount(
				response, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options));
	}

	@Implementation
	protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType,
			final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		return route(account.type, activity, callback, handler, (authenticator, response) -> authenticator.updateCredentials(
				response, account, authTokenType, options == null ? new Bundle() : options));
	}

	/**
	 * Only the posted task reaches the authenticator, so nothing happens until the handler's
	 * looper runs it.
	 */
	private AccountManagerFuture<Bundle> route(String accountType, final Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler, Call call) {
		// The same handler runs the authenticator call, starts any returned intent and delivers
		// the callback.
		final Handler main = handler != null ? handler : new Handler(Looper.getMainLooper());
		final Result future = new Result(callback, main);
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				// An answer holding KEY_INTENT does not complete the future: the intent is started
				// and the future waits for a later onResult. Without an activity to start it from,
				// the bundle itself completes the future.
				final Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
				if (intent != null && activity != null) {
					main.post(() -> activity.startActivity(intent));
				} else {
					future.set(result, null);
				}
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
				// Cancellation becomes OperationCanceledException and any other code becomes
				// AuthenticatorException; getResult then raises it.
				future.set(null, code == AccountManager.ERROR_CODE_CANCELED
						? new OperationCanceledException(message) : new AuthenticatorException(message));
			}
		};
		// The system starts the authenticator's service on the app's main thread.
		main.post(() -> {
			try {
				// Binding happens inside the task, so a missing authenticator or a failing call
				// completes the future with that exception instead of throwing at the caller.
				call.run(bindAuthenticator(accountType), response);
			} catch (Exception e) {
				future.set(null, e);
			}
		});
		return future;
	}

	/**
	 * Binds the service registered for the type, as the system does; the system holds
	 * ACCOUNT_MANAGER, which the authenticator's binder checks.
	 */
	private static IAccountAuthenticator bindAuthenticator(String accountType) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// Only services in the app's own package are considered.
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(application.getPackageName());
		PackageManager packageManager = application.getPackageManager();
		// GET_META_DATA is needed for loadXmlMetaData to find the authenticator XML; the first
		// service whose XML names the type wins.
		for (ResolveInfo info : packageManager.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
			XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME);
			// Advances to the first start tag, the root element that carries android:accountType.
			while (parser != null && parser.next() != XmlResourceParser.START_TAG) {
			}
			if (parser != null && accountType.equals(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
				Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
				// Creates the service through Robolectric, calls onBind with the same intent, and
				// wraps the returned binder as the authenticator interface.
				return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(type, bind).create().get().onBind(bind));
			}
		}
		// Reaches the caller as the future's error through route's catch.
		throw new AuthenticatorException("no authenticator for " + accountType);
	}

	private static class Result implements AccountManagerFuture<Bundle> {
		/**
		 * Released by set(); getResult() waits on it.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private Bundle result;
		private Exception error;

		Result(AccountManagerCallback<Bundle> callback, Handler handler) {
			this.callback = callback;
			this.handler = handler;
		}

		/**
		 * The fields are written before countDown, so a thread returning from await sees them; the
		 * callback is posted to the handler rather than run on the calling thread.
		 */
		void set(Bundle result, Exception error) {
			this.result = result;
			this.error = error;
			done.countDown();
			if (callback != null) {
				handler.post(() -> callback.run(this));
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancellation is not supported, so this and isCancelled return false.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return done.getCount() == 0;
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
			// Waits up to 30 seconds.
			return getResult(30, TimeUnit.SECONDS);
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
			try {
				// A timeout or an interrupt is reported as cancellation.
				if (!done.await(timeout, unit)) {
					throw new OperationCanceledException("timed out");
				}
			} catch (InterruptedException e) {
				throw new OperationCanceledException(e);
			}
			// A cancellation error is rethrown as it is and any other error is wrapped in
			// AuthenticatorException; with no error, the result is returned, possibly null.
			if (error instanceof OperationCanceledException) {
				throw (OperationCanceledException) error;
			}
			if (error != null) {
				throw new AuthenticatorException(error);
			}
			return result;
		}
	}
}
