package com.dranevik.beacon.configuration.v104;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevik.beacon.R;
import com.dranevik.beacon.stubs.BeaconAppStart;
import com.dranevik.beacon.stubs.BeaconStandIn;
import com.netwidget.WheelView;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Drives the app as a person would against one beacon stand-in: MainActivity, scan, a tap on the
 * row, ConfigActivity, login, and the screens it opens.
 */
class BeaconSession {
	static final String ADDRESS = "C4:BE:84:20:00:01";
	final BeaconStandIn beacon = new BeaconStandIn(ADDRESS);
	final MainActivity main;
	ConfigActivity config;

	BeaconSession() throws Exception {
		main = BeaconAppStart.launchMainActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	ListView devices() {
		return (ListView) main.findViewById(R.id.devicesList);
	}

	void scan() {
		main.findViewById(R.id.scanner_text_id).performClick();
		beacon.advertise(-50);
		idle();
	}

	/** Taps the beacon's row; ConfigActivity connects and the beacon asks for the password. */
	ConfigActivity connect() {
		scan();
		devices().performItemClick(null, 0, 0);
		config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return config;
	}

	ConfigActivity loggedIn() {
		connect();
		login(BeaconCmdSend.DEF_PASSWORD);
		return config;
	}

	/** Answers the password prompt that the beacon's '*' opened. */
	void login(String password) {
		RequriedPasswordActivity prompt = started(config, RequriedPasswordActivity.class);
		((EditText) prompt.findViewById(R.id.ConfirmPWEditText)).setText(password);
		prompt.findViewById(R.id.ConfirmPWButton).performClick();
		handBack(config, prompt);
	}

	/** The next activity of that type that `from` started for a result, built as the system does. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivityForResult().intent) != null) {
			if (intent.getComponent().getClassName().equals(type.getName()))
				return Robolectric.buildActivity(type, intent).setup().get();
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Taps a row of ConfigActivity's list and builds the screen it opens. */
	<T extends Activity> T open(int position, Class<T> type) {
		ListView list = (ListView) config.findViewById(R.id.beaconInfoList);
		list.performItemClick(null, position, position);
		return started(config, type);
	}

	/** Closes a screen with its back control and hands its result to the one that started it. */
	static void handBack(Activity to, Activity from) {
		if (!from.isFinishing())
			from.findViewById(R.id.common_backTv).performClick();
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** A reply as LeService hands it on, for replies that the beacon would not give here. */
	void reply(char code) {
		Intent intent = new Intent(LeService.ACTION_NOTIFICATION);
		intent.putExtra(LeService.EXTRA_DATA, new byte[] {'$', (byte) code, 0, '\r', '\n'});
		LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
		idle();
	}

	String configValue(int position) {
		ListView list = (ListView) config.findViewById(R.id.beaconInfoList);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.infoValue)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Scrolls a wheel as a finger does, until the row of that item sits in its middle. The id is
	 * the one the screen gave the wheel with setId.
	 */
	static void scrollWheel(Activity activity, int id, int item) {
		WheelView wheel = (WheelView) activity.findViewById(id);
		wheel.scrollTo(0, item * wheel.getHeight() / 3);
	}

	static File record(String name) {
		return new File(Environment.getExternalStorageDirectory(), "DranevikBeaconRecord/" + name);
	}

	static String readRecord(String name) throws Exception {
		return new String(Files.readAllBytes(record(name).toPath()), "UTF-8");
	}

	static void writeRecord(String name, String text) throws Exception {
		record(name).getParentFile().mkdirs();
		Files.write(record(name).toPath(), text.getBytes("UTF-8"));
	}
}
