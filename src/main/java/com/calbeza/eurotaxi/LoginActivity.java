/*
 * Runs the driver login screen. On start it clears notifications and the old server connection,
 * handles any logout action carried by the launching intent, shows the build label, restores saved
 * credentials, and asks for missing permissions and remote config. A login click collects the call
 * sign, password and a device identifier. It then authenticates on a background thread against the
 * selected city's host and ports, and stores the token and credentials on the UI thread. If the
 * server asks for a photo report, the reasons are stored and the report is opened for a result,
 * which either completes the login or logs out; otherwise login setup runs and the screen closes.
 */
package com.calbeza.eurotaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calbeza.eurotaxi.adapters.CityAdapter;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.FCMTokenMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.City;
import com.calbeza.eurotaxi.model.PhotoReportImageListResponse;
import com.calbeza.eurotaxi.model.PhotoReportReasonResponse;
import com.calbeza.eurotaxi.model.PhotoReportReasonTypeResponse;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.storage.PhotoStorage;
import com.calbeza.eurotaxi.utils.AppHolder;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxiLimon.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Registered with RestErrorHandler in initialize and removed in onDestroy, so authentication and
 * temporary error callbacks reach it only between those two points.
 */
@EActivity(R.layout.start_window_layout)
@SuppressLint("Registered")
public class LoginActivity extends Activity implements RestErrorHandler.RestErrorListener {

	/**
	 * Request code passed to startForResult in openPhotoReport and matched in onActivityResult;
	 * results with any other code only get logged.
	 */
	private static final int REQUEST_PHOTO_REPORT = 0x2;

	/**
	 * Serves both as the log tag and as the SharedPreferences file name for fallback credentials,
	 * which onLoginSuccess clears.
	 */
	private static final String TAG = LoginActivity.class.getCanonicalName();

	/**
	 * Persistent app state: call sign, password, auth and session tokens, and the logged-in and
	 * photo-request flags, written in batches through chain()...apply().
	 */
	@Inject
	AppState authStorage;

	@Inject
	RestErrorHandler listenerRegistry;

	@Inject
	NotificationHelper notificationHelper;

	@Inject
	ConnectionManager pushConnector;

	@Inject
	ServerConnector serverConnector;

	@Inject
	AuthManager authManager;

	@Inject
	TelephonyManager telephonyManager;

	@Inject
	NotificationManager notificationManager;

	@Inject
	PhotoReportStore photoReportStore;

	@Inject
	OrderRepository orderRepository;

	/**
	 * Enabled while this screen is resumed and disabled on pause, but only when a
	 * BackgroundService instance exists.
	 */
	@Inject
	OrderPopupManager orderPopupController;

	@Inject
	RemoteConfig remoteConfig;

	@ViewById(R.id.buildTime)
	TextView versionText;

	@ViewById(R.id.startWorkButton)
	TaxiButton loginButton;

	@ViewById(R.id.progressBar)
	ProgressBar progressBar;

	@ViewById(R.id.callSignEditText)
	EditText callSignInput;

	@ViewById(R.id.passwordEditText)
	EditText passwordInput;

	/**
	 * Filled by selectCity for display; performLogin takes host and ports from selectedCity, not
	 * from these fields.
	 */
	@ViewById(R.id.httpHost)
	EditText hostInput;

	@ViewById(R.id.httpPort)
	EditText tcpPortInput;

	@ViewById(R.id.udpPort)
	EditText udpPortInput;

	@ViewById(R.id.cityForNavigationEditText)
	EditText cityForNavigationInput;

	@ViewById(R.id.citySpinner)
	Spinner citySpinner;

	@StringRes(R.string.login_failed)
	String loginFailedMessage;

	@StringRes(R.string.logout_sack_message)
	String sackDriverMessage;

	@StringRes(R.string.logout_clear_imei_message)
	String clearImeiMessage;

	@StringRes(R.string.logout_rone_message)
	String rOneMessage;

	@StringRes(R.string.error_connection_timed_out)
	String connectionTimedOutMessage;

	@StringRes(R.string.status_in_place)
	String statusInPlaceMessage;

	@StringRes(R.string.status_in_place_update)
	String statusInPlaceUpdateMessage;

	@StringRes(R.string.relog_message)
	String relogMessage;

	@StringRes(R.string.update_driver_title)
	String updateTitle;

	@StringRes(R.string.update_driver_btn)
	String updateButtonText;

	@StringRes(R.string.later)
	String laterButtonText;

	@StringRes(R.string.update_driver_message)
	String updateMessage;

	@StringRes(R.string.update_driver_mandatory_message)
	String updateMandatoryMessage;

	@StringRes(R.string.token_error_message)
	String tokenErrorMessage;

	@StringRes(R.string.server_error_message)
	String serverErrorMessage;

	@StringRes(R.string.update_driver_update_field)
	String updateField;

	/**
	 * Update dialog found again by the "updating" tag in onCreate after the activity is recreated,
	 * so its buttons can be bound to the new instance.
	 */
	BaseConfirmDialogFragment updatingFragment;

	/**
	 * Set from the authentication error info and read by OpenUpdateUrlRunnable when the driver
	 * taps update.
	 */
	String updateUrl;

	String callSign;

	String password;

	/**
	 * Resolved on the first login attempt and reused by later attempts of this activity instance.
	 */
	String imei;

	String languageCode;

	/**
	 * Filled from the package info in initialize only while still null, and sent with each
	 * DriverInfoMessage.
	 */
	String versionName = null;

	PackageInfo packageInfo;

	private CityAdapter cityAdapter;

	/**
	 * Set only by selectCity; it supplies the host, TCP port and UDP port for performLogin.
	 */
	private City selectedCity;

	@AfterViews
	void initialize() {
		// The server fields and the city spinner start hidden.
		setFieldsVisibility(View.GONE);
		citySpinner.setVisibility(View.GONE);

		// Drops any earlier notifications and connection before the screen reconnects further
		// down.
		notificationManager.cancelAll();
		serverConnector.disconnect();
		Intent intent = getIntent();
		String action = intent.getAction();
		// Clearing the action means a later pass through initialize with the same intent shows no
		// logout message again.
		intent.setAction(null);
		handleIntentAction(action);
		listenerRegistry.addListener(this);
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A value already held in versionName is kept; only null is replaced by the package's
			// version name.
			if (versionName == null) {
				versionName = packageInfo.versionName;
			}
			versionText.setText("release cityCab " + versionName + "\r\n" + new SimpleDateFormat
					("yyyy-MM-dd HH:mm").format(BuildConfig.BUILD_TIME));
		} catch (Exception e) {
			Logger.log(TAG, "Failed to receive info about package", e);
		}
		serverConnector.connect();
		restoreCredentials();
		authManager.requestMissingPermissions(this);
		remoteConfig.fetchRemoteConfig();

		// Reasons left in photoReportStore from an earlier login reopen the photo report straight
		// away.
		openPhotoReportIfPending();
	}

	public void setFieldsVisibility(int visibility) {
		hostInput.setVisibility(visibility);
		tcpPortInput.setVisibility(visibility);
		udpPortInput.setVisibility(visibility);
		cityForNavigationInput.setVisibility(visibility);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updatingFragment = (BaseConfirmDialogFragment) getFragmentManager()
				.findFragmentByTag("updating");

		if (updatingFragment != null) {
			// Rebinds the recovered dialog to this instance. Update opens updateUrl, while cancel
			// only shows the mandatory-update toast and, unlike onAuthenticationError, never
			// retries the login.
			updatingFragment.setOnUpdate(new OpenUpdateUrlRunnable());
			updatingFragment.setOnCancel(new Runnable() {
				public void run() {
					showToast(updateMandatoryMessage);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A zero-delay post on the main looper runs fetchConfig after onStart returns; its
		// completion callback does nothing.
		new Handler().postDelayed(() -> remoteConfig.fetchConfig(() -> {
		}), 0);
	}

	public class OpenUpdateUrlRunnable implements Runnable {
		@Override
		public void run() {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
		}
	}

	/**
	 * Rebuilds the spinner adapter from remote config and selects the first city; with an empty
	 * list, selectedCity keeps its previous value.
	 */
	public void loadCities() {
		ArrayList<City> cities = remoteConfig.getCities();
		cityAdapter = new CityAdapter(this, cities);
		citySpinner.setAdapter(cityAdapter);
		if (cities.size() > 0) {
			selectCity(cities.get(0));
		}
	}

	/**
	 * Fills host and both ports from the city; the city-for-navigation field is left untouched.
	 */
	private void selectCity(City city) {
		selectedCity = city;
		citySpinner.setSelection(cityAdapter.findCityPosition(city));

		hostInput.setText(city.getHost());
		tcpPortInput.setText(String.valueOf(city.getTcpPort()));
		udpPortInput.setText(String.valueOf(city.getUdpPort()));
	}

	/**
	 * Prefers the values in authStorage. If either the call sign or the password is empty there,
	 * both are read from the TAG preferences, defaulting to "". For example, a stored call sign
	 * "12" with an empty password takes both values from the preferences.
	 */
	void restoreCredentials() {
		String callSign = authStorage.callSign().get();
		String password = authStorage.password().get();
		if (TextUtils.isEmpty(callSign) || TextUtils.isEmpty(password)) {
			SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
			callSign = prefs.getString("callSign", "");
			password = prefs.getString("password", "");
		}
		callSignInput.setText(callSign);
		passwordInput.setText(password);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Popups are cleared before being re-enabled, so none left over from before the pause stay
		// on screen.
		if (BackgroundService.getInstance() != null) {
			orderPopupController.removeAllPopups();
			orderPopupController.enabled = true;
		}
		Logger.log(TAG + ".lifecycle", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (BackgroundService.getInstance() != null) {
			orderPopupController.enabled = false;
		}
		Logger.log(TAG + ".lifecycle", "onPause");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The progress bar shows and the form locks for either outcome of the photo report.
		if (requestCode == REQUEST_PHOTO_REPORT) {
			progressBar.setVisibility(View.VISIBLE);
			setLoginEnabled(false);
			// On success the photo-request flag is cleared, local session data are wiped, then
			// login setup runs and the screen closes. Otherwise the connection drops, and logout
			// clears the token before enableLoginForm unlocks the form and hides the progress bar.
			if (resultCode == RESULT_OK) {
				authStorage.chain().photoRequest().put(false).apply();
				clearSession(() -> {
					onLoginSuccess();
					closeLoginScreen();
				});
			} else {
				serverConnector.disconnect();
				logout(() -> enableLoginForm());
			}
		}
		Logger.log(TAG + ".lifecycle", "onActivityResult");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log(TAG + ".lifecycle", "onSaveInstanceState");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listenerRegistry.removeListener(this);
		Logger.log(TAG + ".lifecycle", "onDestroy");
	}

	/**
	 * Back is swallowed, so the driver cannot leave this way; the screen closes only through
	 * handleBack.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	/**
	 * Each known action shows its message through logoutWithMessage; a null or unknown action is
	 * only logged.
	 */
	void handleIntentAction(String action) {

		Logger.log(TAG, "Showing logout message. Action = " + action);
		if ("SACK_DRIVER".equals(action)) {
			logoutWithMessage(sackDriverMessage);
		}
		if ("CLEAR_IMEI".equals(action)) {
			logoutWithMessage(clearImeiMessage);
		}
		if ("CONNECTION_TIMED_OUT".equals(action)) {
			logoutWithMessage(connectionTimedOutMessage);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log(TAG + ".lifecycle", "onNewIntent");
		super.onNewIntent(intent);
		handleIntentAction(intent.getAction());
	}

	/**
	 * Clears the auth token before wiping session data; the callback runs synchronously once
	 * clearSession returns.
	 */
	protected void logout(Runnable callback) {
		authStorage.chain().authToken()
				.put(null)
				.apply();
		clearSession(null);
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Wipes the photo report reasons, the saved photo path map (the one storePhotoReportReasons
	 * reads local paths from), the photo files and the Glide caches, then runs the callback.
	 */
	protected void clearSession(Runnable callback) {
		photoReportStore.clear();
		AppHolder.getInstance().preferenceStore.save(new ArrayMap<>());
		clearPhotoReportImages();
		clearImageCache();
		if (callback != null) {
			callback.run();
		}
	}

	protected void clearPhotoReportImages() {
		PhotoStorage.forType(PhotoStorage.PhotoStorageType.photoReportImages)
				.clear(this);
		PhotoStorage.forType(PhotoStorage.PhotoStorageType.temp_images).clear(this);
	}

	protected void clearImageCache() {
		// the memory cache has to be cleared on the main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Glide.get(getApplicationContext()).clearMemory();
			}
		});
		Glide.get(getApplicationContext()).clearDiskCache();
	}

	protected void enableLoginForm() {
		setLoginEnabled(true);
	}

	/**
	 * Disabling leaves the progress bar as it is, so callers show it themselves; enabling also
	 * hides it.
	 */
	void setLoginEnabled(boolean enable) {
		if (enable) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		loginButton.setEnabled(enable);
		callSignInput.setEnabled(enable);
		passwordInput.setEnabled(enable);
	}

	@Click(R.id.startWorkButton)
	public void startLogin() {
		performLogin(false);
	}

	@SuppressLint("HardwareIds")
	private void performLogin(boolean forceRelog) {
		// A new login is only started when no required permission is missing; otherwise they are
		// asked for again.
		if (authManager.getMissingPermissions().length == 0) {
			setLoginEnabled(false);
			// The connection is switched to the selected city's host and TCP port before
			// authenticating.
			serverConnector.connectTo(selectedCity.getHost(), selectedCity.getTcpPort());
			progressBar.setVisibility(View.VISIBLE);
			callSign = callSignInput.getText().toString();
			password = passwordInput.getText().toString();

			@SuppressLint("HardwareIds")
			String deviceId = null;

			// The telephony device id comes first; the Android ID is used when that id is null or
			// a SecurityException is thrown, and the finally block covers the exception path.
			if (imei == null) {
				try {
					deviceId = telephonyManager.getDeviceId();
					if (deviceId != null) {
						imei = deviceId;
					} else {
						imei = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
				} catch (SecurityException e) {
					Logger.error(TAG, "Could not obtain Device Id (IMEI)", e);
				} finally {
					// fall back to the Android ID when no IMEI is available
					if (imei == null) {
						imei = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
				}
			}
			AnalyticsData data = buildAnalyticsData();
			// The language comes from the current locale, for example "en"; forceRelog is true
			// only on the retry from the update dialog.
			sendDriverInfo(new DriverInfoMessage(callSign, password, imei, versionName,
							getBaseContext().getResources().getConfiguration().locale.getLanguage(),
							"cityCab", forceRelog, data),
					selectedCity.getHost(), selectedCity.getTcpPort(), selectedCity.getUdpPort());
			// Order popups need the overlay permission; without it the driver is sent to grant it.
			if (!authManager.hasOverlayPermission()) {
				requestOverlayPermissionIfMissing();
			}
		} else {
			showToast(relogMessage);
			authManager.requestMissingPermissions(this);
		}
	}

	/**
	 * The analytics payload always carries an empty array.
	 */
	private AnalyticsData buildAnalyticsData() {
		return new AnalyticsData(new String[0]);
	}

	/**
	 * Calls the framework's back handling directly, bypassing the override that ignores Back; any
	 * exception becomes the login-failed toast.
	 */
	void handleBack() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
			Logger.error(TAG, "Exception when login", e);
			showToast(loginFailedMessage);
		}
	}

	@SuppressWarnings("unchecked")
	@Background
	void sendDriverInfo(DriverInfoMessage info, String host, int port, int udpPort) {
		AuthenticationInfo data =
				serverConnector.authClient.authenticate(info);
		onAuthenticated(info, data, host, port, udpPort);
	}

	@UiThread
	void onAuthenticated(DriverInfoMessage info, AuthenticationInfo data, String host,
						 int port, int udpPort) {
		// The form is unlocked and the progress bar hidden before the result is checked, so both
		// failure and success leave the form usable.
		setLoginEnabled(true);
		// A null result records only a failed login event; nothing is stored.
		if (data == null) {
			Answers.getInstance().logLogin(new LoginEvent()
					.putSuccess(false));
			return;
		}
		serverConnector.setAuthToken(data.authToken);
		pushConnector.setUdpPort(udpPort);
		authStorage.chain()
				.callSign().put(info.callSign)
				.password().put(info.password)
				.authToken().put(data.authToken)
				.loggedIn().put(true)
				.apply();

		// For example, code "photoRequest" stores true and opens the photo report; any other code,
		// including null, stores false and finishes the login.
		boolean requestPhotoReport = "photoRequest".equals(data.code);
		authStorage.chain().photoRequest().put(requestPhotoReport).apply();
		if (requestPhotoReport) {
			storePhotoReportReasons(data.reasonList);
			openPhotoReport();
		} else {
			// On this path closeLoginScreen only runs handleBack, so the screen closes right after
			// the login setup.
			onLoginSuccess();
			closeLoginScreen();
		}

	}

	@UiThread
	@Background
	protected void onLoginSuccess() {
		Logger.log(TAG, "Logging in");
		serverConnector.setLoggingIn(true);
		pushConnector.sessionToken = authStorage.sessionToken().get();
		// The order channel logs in anew; the server's answer is onLoggedIn, which starts the service.
		pushConnector.login = authStorage.callSign().get();
		pushConnector.stop();
		pushConnector.start();
		Crashlytics.getInstance().core.setUserIdentifier("callSign:" + callSign);

		// The token is sent only when the instance-id task succeeds; a failed task sends nothing.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (task.isSuccessful()) {
					String newToken = task.getResult().getToken();
					sendFcmToken(newToken);
				}
			}
		});

		// Removes the fallback credentials that restoreCredentials would read, since authStorage
		// now holds them.
		getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().clear().apply();

		remoteConfig.setAnalyticsUser(
				authStorage.callSign().get(),
				"com.example.citycab");

		Answers.getInstance().logLogin(new LoginEvent()
				.putSuccess(true));
	}

	/**
	 * Turns each reason into a ReportReason whose photo types share one timestamp, overlays the
	 * review data of each image onto its type, and appends the reason to photoReportStore.
	 */
	private void storePhotoReportReasons(List<PhotoReportReasonResponse> reasonList) {
		Date now = new Date();
		for (PhotoReportReasonResponse reasonResponse : reasonList) {
			ReportReason reason = new ReportReason();
			reason.setId(reasonResponse.id);
			reason.setLastUpdateDate(now);
			reason.setName(reasonResponse.name);
			reason.setStatus(reasonResponse.status);
			List<String> photoTypeIds = new ArrayList<>();
			for (PhotoReportReasonTypeResponse typeResponse : reasonResponse.typeList) {
				PhotoType type = new PhotoType();
				type.setId(typeResponse.id);
				type.setLastUpdateDate(now);
				type.setName(typeResponse.name);
				// The local path is looked up by type id in the saved photo path map.
				type.setLocalPath(AppHolder.getInstance().preferenceStore.load().get(typeResponse.id));
				photoTypeIds.add(type.getId());
				reason.getPhotoTypeList().add(type);
			}
			for (PhotoReportImageListResponse imageResponse : reasonResponse.imageList) {
				// Images whose id matches none of this reason's types are skipped, so the search
				// below always finds a type.
				if (!photoTypeIds.contains(imageResponse.id)) {
					continue;
				}
				PhotoType targetPhotoType = null;
				for (PhotoType photoType : reason.getPhotoTypeList()) {
					if (photoType.getId().equals(imageResponse.id)) {
						targetPhotoType = photoType;
						break;
					}
				}
				targetPhotoType.setComment(imageResponse.comment);
				targetPhotoType.setAccepted(imageResponse.accepted);
				targetPhotoType.setRemotePath(imageResponse.remotePath);
				// A non-empty remote path replaces the local one by setting the local path to
				// null; an empty or null remote path keeps the local path.
				if (imageResponse.remotePath != null && imageResponse.remotePath.length() != 0) {
					targetPhotoType.setLocalPath(null);
				}
			}
			photoReportStore.getReasons().add(reason);
		}
	}

	protected void openPhotoReportIfPending() {
		if (!photoReportStore.getReasons().isEmpty()) {
			openPhotoReport();
		}
	}

	/**
	 * Started from a background thread; the result comes back to onActivityResult under
	 * REQUEST_PHOTO_REPORT.
	 */
	@Background
	protected void openPhotoReport() {
		PhotoReportActivity_.intent(this).startForResult(REQUEST_PHOTO_REPORT);
	}

	@UiThread
	protected void closeLoginScreen() {
		handleBack();
	}

	public void sendFcmToken(String newToken) {
		serverConnector.authClient.sendToken(new FCMTokenMessage(newToken));
	}

	@Override
	public void onAuthenticationError(final AuthenticationInfo info) {
		updateUrl = info.url;
		ConfirmDialogFragment.newBuilder()
				.withDismissButtonText(laterButtonText)
				.withConfirmButtonText(updateButtonText)
				.withMainText(updateMessage)
				.build()
				.setOnUpdate(new OpenUpdateUrlRunnable())
				.setOnCancel(new Runnable() {
					public void run() {
						if (info.isUpdateMandatory()) {
							showToast(updateMandatoryMessage);
						} else {
							performLogin(true);
						}
					}
				}).show(getFragmentManager(), "updating");
	}

	/**
	 * Cancels notifications, disconnects and shows the message as a popup; the stored auth token
	 * is left unchanged.
	 */
	private void logoutWithMessage(String message) {
		notificationManager.cancelAll();
		serverConnector.disconnect();
		notificationHelper.showPopupMessage(message, false);
	}

	@Override
	public void onTemporaryError(String reason) {
		showToast(serverErrorMessage);
	}

	/**
	 * Shows the overlay permission message and opens its settings when the permission is missing.
	 */
	private void requestOverlayPermissionIfMissing() {
		if (!authManager.hasOverlayPermission()) {
			showToast(tokenErrorMessage);
			authManager.requestOverlayPermission();
		}
	}

	void showToast(String message) {
		// Every toast uses the long duration and the context returned by App.getContext rather
		// than this activity.
		Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
	}
}
