/*
 * The start example, not a test: it runs MainActivity in its host, Robolectric. It does the host's
 * part and no more (a fresh process, BLE feature and adapter on, LeService bound), powers two beacon
 * stand-ins with different values, launches MainActivity, taps scan and prints each listed row's
 * texts. Only the README's command runs it: mvn -B test -Dtest=BeaconAppStart
 */
package com.dranevik.beacon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevik.beacon.R;
import com.dranevik.beacon.configuration.v104.LeService;
import com.dranevik.beacon.configuration.v104.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BeaconAppStart {

	/** The host's part, then MainActivity as the launcher starts it. */
	public static MainActivity launchMainActivity() throws Exception {
		// A new process: LocalBroadcastManager keeps its one instance in a static field.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LeService.class),
				Robolectric.setupService(LeService.class).onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The texts of one listed row, as the list shows them. */
	public static String rowTexts(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.devicesList);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof TextView)
				texts.append(i == 0 ? "" : " | ").append(((TextView) child).getText());
		}
		return texts.toString();
	}

	@Test
	public void start() throws Exception {
		BeaconStandIn office = new BeaconStandIn("C4:BE:84:10:00:01");
		BeaconStandIn hall = new BeaconStandIn("C4:BE:84:10:00:02");
		hall.name = "HallBeacon";
		hall.uuid = "0112233445566778899AABBCCDDEEFF0";
		hall.major = 7;
		hall.minor = 65000;
		hall.msdpwr = -70;
		hall.txpwr = 4;
		hall.interval = 500;
		hall.battery = 64;

		MainActivity main = launchMainActivity();
		main.findViewById(R.id.scanner_text_id).performClick();
		office.advertise(-48);
		hall.advertise(-81);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) main.findViewById(R.id.devicesList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(rowTexts(main, i));
	}
}
