/*
 * Drives a Bluetooth speaker dock from one activity. It opens an RFCOMM socket to the first bonded
 * device that has a dock name, reads replies on a background thread and parses them on the UI
 * thread through a handler, and builds byte frames from HexUtil templates to set EQ bands, bass,
 * treble, spatialization, auto connect and device order. Screens are fragments behind action bar
 * tabs or, below Honeycomb, layouts swapped with setContentView, and the static currentScreen
 * decides which views findGuiElements binds and what initializeView asks the dock for. On the home
 * screen a treble request starts a reply chain that reads bass, model, firmware and hardware
 * versions and then sends spatialization, whose ack walks the eight EQ bands one per ack. Presets
 * and alarms live behind content providers, and a background task uploads a firmware asset in
 * 128-byte packets, gated by an ack flag shared with the UI thread.
 */
package com.zalnedex.android.kickstart;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalnedex.android.kickstart.adapter.AlarmCursorAdapter;
import com.zalnedex.android.kickstart.adapter.AndroidDeviceAdapter;
import com.zalnedex.android.kickstart.fragment.AlarmFragment;
import com.zalnedex.android.kickstart.fragment.BluetoothFragment;
import com.zalnedex.android.kickstart.fragment.HomeFragment;
import com.zalnedex.android.kickstart.fragment.SettingsFragment;
import com.zalnedex.android.kickstart.fragment.SoundFragment;
import com.zalnedex.android.kickstart.model.Alarm;
import com.zalnedex.android.kickstart.model.AndroidDevice;
import com.zalnedex.android.kickstart.model.Preset;
import com.zalnedex.android.kickstart.util.AlarmUtil;
import com.zalnedex.android.kickstart.util.HexUtil;
import com.utopiaprogramming.android.widget.VerticalSeekBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loader callbacks feed the alarm list and the alarm tone spinner, and the long-click listener
 * opens the options dialog for an alarm row.
 */
public class HomeActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
	/**
	 * Read into aclConnected on every resume, with a default of true. It is written false after a
	 * firmware result, a factory reset, or when no dock can be found among the bonded devices.
	 */
	public static final String CONNECTED_PREFERENCE = "preferenceConnected";
	public static final String SHOW_DEVICE_LIST_PREFERENCE = "showDeviceListPreference";
	public static final String FIRMWARE_FILE_VERSION = "firmwareFileVersion";
	public static final String AUTO_LAUNCH_PREFERENCE = "autoLaunchPreference";
	public static final String SHOULD_PAUSE_PREFERENCE = "pausePlayPreference";
	public static final String PRESET_PREFERENCE = "presetPreference";
	public static final String NEW_FIRMWARE_VERSION_AVAILABLE = "newFirmwareVersionAvailable";
	public static final String PRESET_NAME = "presetName";
	public static final String ID = "id";
	public static final String SONG_INFORMATION_EXTRA = "songInfoExtra";
	public static final String PREFERENCE_BUNDLE = "preferenceBundle";
	/**
	 * The ACL receiver and getDockDevice react only to bonded devices whose name equals one of
	 * these four. The request methods send the "2" frames when a bonded device carries the third
	 * or fourth name.
	 */
	public static final String DOCK_NAME = "Amphitheater BT";
	public static final String DOCK_NAME2 = "Amphitheater BT2";
	public static final String DOCK_NAME3 = "iK5BTL Amphitheater";
	public static final String DOCK_NAME4 = "iK5BT2 Amphitheater";
	private static final String SPATIALIZATION_PREFERENCE = "preferenceSpatialization";
	/**
	 * Gates almost all logging. A few paths still log whatever its value is: each parsed packet,
	 * each paired device name, and Bluetooth errors.
	 */
	public static boolean debug = false;
	private final boolean testingMultipleParses = false;
	/**
	 * Set in onResume and cleared in onPause. The static reconnect reaches the live activity
	 * through it.
	 */
	public static HomeActivity theActivity;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * This UUID is used only below GINGERBREAD_MR1 and as the fallback when the reflective
	 * channel-1 socket cannot be made.
	 */
	private static final UUID theUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice theDock;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * FIRMWARE_PREFERENCE, HARDWARE_PREFERENCE and MODEL_PREFERENCE are filled from dock replies
	 * in parseDataFromDock. MODEL_PREFERENCE also picks the frame variant for every send, as well
	 * as the firmware asset and its version pattern.
	 */
	public static String FIRMWARE_PREFERENCE = "";
	public static String HARDWARE_PREFERENCE = "";
	public static String MODEL_PREFERENCE = "";
	public static String NAME_PREFERENCE = "Amphitheater BT";
	/**
	 * Static and also written by TabListener.onTabSelected, so it always names the screen whose
	 * views findGuiElements binds next.
	 */
	private static int currentScreen;
	private ListView alarmListView;
	private CheckBox playPauseCheckbox;
	private CheckBox showDeviceListCheckbox;
	private boolean trebleReceived;
	private static final int MAX_NUMBER_OF_PAIRED_DEVICES = 7;
	private static final int REQUEST_NEW_ALARM = 1;
	private static final int REQUEST_ALARM_OPTIONS = 2;
	private static final int REQUEST_PRESET_LOAD = 3;
	private static final int REQUEST_SAVE_PRESET = 4;
	private static final int REQUEST_POST_FACEBOOK = 5;
	private static final int HOME_SCREEN = 0;
	private static final int SOUND_SCREEN = 1;
	private static final int ALARM_SCREEN = 2;
	private static final int BLUETOOTH_SCREEN = 3;
	private static final int SETTINGS_SCREEN = 4;
	private static final int UPDATE_SETTINGS_SCREEN = 5;
	private static final int MESSAGE_READ = 0;
	private static final int ALARM_LOADER_ID = 0;
	private static final int AUDIO_MEDIA_LOADER_ID = 1;
	/**
	 * Records which step of the ack-driven chain the next ack should advance. -1 means no chain is
	 * running, SPATIALIZATION_COMMAND means the spatialization frame is waiting for its ack, and 1
	 * to 8 mean that EQ band is waiting.
	 */
	private int lastEqCommandSent = -1;
	private boolean busBusy = false;
	private boolean userChangedSpatialization = false;
	/**
	 * The band sliders run from 0 to 24 (set in findGuiElements), so 12 is the middle position
	 * that a reset sends for each band.
	 */
	private int default_eq_progress = 12;
	private int default_spatialization_progress = 0;

	private static final int SLEEP_AFTER_READ = 500;
	private static final int EQ_COMMAND_1 = 1;
	private static final int EQ_COMMAND_2 = 2;
	private static final int EQ_COMMAND_3 = 3;
	private static final int EQ_COMMAND_4 = 4;
	private static final int EQ_COMMAND_5 = 5;
	private static final int EQ_COMMAND_6 = 6;
	private static final int EQ_COMMAND_7 = 7;
	private static final int EQ_COMMAND_8 = 8;
	private static final int SPATIALIZATION_COMMAND = 0;
	public static boolean btStateChanged = false;
	public static boolean aclConnected = false;
	public static boolean shouldPause = false;
	public static boolean showDeviceList = true;

	private BroadcastReceiver songInformationReceiver;
	/**
	 * Index 0 holds spatialization and indexes 1 to 8 hold the bands in EQ_COMMAND order. The ack
	 * chain reads from it, so it must be filled by storeEqValuesInArray before any chain starts.
	 */
	private List<Integer> eqValues;
	private Button eqSelectionButton;
	private Button deletePresetButton;
	/**
	 * Set once the list terminator (id 0) arrives, so further device entries are dropped until a
	 * new entry with index 0 starts a fresh list.
	 */
	private boolean ignoreDevices = false;
	/**
	 * While true, ConnectedThread.write drops every packet not flagged as firmware, the back key
	 * is swallowed, and a dock disconnect is taken as a successful update.
	 */
	private boolean updatingFirmware = false;
	/**
	 * parseDataFromDock uses this as both the size of the first packet and the split point when
	 * one read holds several packets.
	 */
	public int firstPacketLength = -1;

	public View getProgressPreferenceView() {
		return progressPreferenceView;
	}

	public void setProgressPreferenceView(View progressPreferenceView) {
		this.progressPreferenceView = progressPreferenceView;
	}

	public ProgressBar getUpdateProgressBar() {
		return updateProgressBar;
	}

	public void setUpdateProgressBar(ProgressBar updateProgressBar) {
		this.updateProgressBar = updateProgressBar;
	}

	public static View currentView;
	private SeekBar bassSeekBar;
	private SeekBar trebleSeekBar;
	private SeekBar spatializationSeekBar;
	private TextView firmwareVersionTextView;
	private TextView hardwareVersionTextView;
	private TextView deviceNameTextView;
	private TextView appFirmwareVersionTextView;
	private Bundle prefValues;
	private VerticalSeekBar fiftyVerticalSeekBar;
	private VerticalSeekBar oneHundredVerticalSeekBar;
	private VerticalSeekBar twoFiftyVerticalSeekBar;
	private VerticalSeekBar fiveHundredVerticalSeekBar;
	private VerticalSeekBar oneKVerticalSeekBar;
	private VerticalSeekBar fiveKVerticalSeekBar;
	private VerticalSeekBar tenKVerticalSeekBar;
	private VerticalSeekBar sixteenKVerticalSeekBar;
	private SimpleCursorAdapter mediaCursorAdapter;
	private AlarmCursorAdapter alarmCursorAdapter;
	private long editId;
	private TextView presetNameTextView;
	/**
	 * Shared between the upload task thread and the UI thread, and only accessed through the
	 * synchronized methods near the end of the class.
	 */
	private boolean waitForAck = false;
	/**
	 * Media play and pause keys that arrive within 5000 ms of this time are swallowed by
	 * onKeyDown. reconnect resets it.
	 */
	private long startime = System.currentTimeMillis();
	private ToggleButton autoConnectToggleButton;
	private ListView deviceListView;
	private RelativeLayout notPairedRelativeLayout;
	private LinearLayout pairedLinearLayout;
	private Dialog successDialog;
	private Dialog noNetworkDialog;
	private Dialog failDialog;
	Dialog pleaseWaitDialog;
	private Dialog bluetoothDialog;
	private Dialog updateFirmwareDialog;
	private Dialog factoryResetDialog;
	public List<AndroidDevice> devices;
	private Dialog questionDialog;

	private List<BluetoothDevice> allPairedDevices;
	private boolean deviceListRecieved;
	private boolean autoConnectRecieved;
	private int connectionCheckCount;
	private boolean isBluetoothReady;
	private View progressPreferenceView;
	private ProgressBar updateProgressBar;
	/**
	 * True after each ACL connect or preset load, and false once the eighth band is acked. It
	 * decides whether a spatialization ack starts the band upload.
	 */
	private boolean shouldUpdateEQ = true;
	/**
	 * Set when the user releases any band slider, so initializeEQ stops overwriting the sliders
	 * with the stored preset.
	 */
	private boolean userMovedEQ = false;
	/**
	 * The delayed success check scheduled after an upload. A failure reply or a disconnect cancels
	 * it.
	 */
	private ScheduledFuture<?> showFailSchedule;
	/**
	 * Set before starting one of this app's own dialog activities, so onPause does not resume
	 * music for that pause. onActivityResult clears it.
	 */
	private boolean pausedBySelf = false;

	/**
	 * Runs two one-shot tasks on a throwaway executor. The first restarts the connection almost at
	 * once (a 1 microsecond delay). The second runs 10 seconds later and, if an upload is still
	 * marked running while ACL is down, reports success on the UI thread. shutdown() still lets
	 * both queued tasks run before the pool ends.
	 */
	public static void reconnect() {
		final ScheduledExecutorService workService = Executors
				.newScheduledThreadPool(5);
		workService.schedule(new Runnable() {

			@Override
			public void run() {
				if (debug)
					Log.e("HomeActivity:",
							"Initializing Connection after 5 seconds");
				// Resetting startime makes onKeyDown ignore play keys for 5 seconds after the
				// reconnect.
				theActivity.startime = System.currentTimeMillis();
				theActivity.initializeConnection();
			}
		}, 1, TimeUnit.MICROSECONDS);
		workService.schedule(new Runnable() {

			@Override
			public void run() {
				// theActivity is read into a local, because onPause may clear the static before
				// the UI runnable runs.
				final HomeActivity activity = theActivity;
				// A dock that is no longer connected while a firmware update
				// is still running is taken as a finished update.
				if (activity != null && activity.updatingFirmware && !aclConnected) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.updatingFirmware = false;
							if (activity.updateProgressBar != null) {
								activity.progressPreferenceView
										.setVisibility(View.GONE);
								activity.updateProgressBar.setProgress(0);
							}
							if (debug)
								Log.e("HomeActivity:",
										"Looks like sleep is enabled.  BT shut off should represent success.");
							activity.showFirmwareSuccessDialog();
						}
					});
				}
			}
		}, 10, TimeUnit.SECONDS);
		workService.shutdown();
	}

	/**
	 * Returns true, so the key counts as consumed, in three cases: a play or play/pause key within
	 * 5 seconds of startime, back during a firmware upload, and back on the update screen, which
	 * goes back to the settings layout. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (debug)
			Log.e("KEYDOWN:", "keyCode = " + keyCode);
		if (!((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) && (System
				.currentTimeMillis() - startime < 5000))) {
			// Back is dropped while updatingFirmware is true, so the user cannot leave the update
			// screen during an upload.
			if (!((keyCode == KeyEvent.KEYCODE_BACK) && updatingFirmware)) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (currentScreen == UPDATE_SETTINGS_SCREEN)) {
					currentScreen = SETTINGS_SCREEN;
					setContentView(R.layout.activity_settings);
					currentView = findViewById(R.id.ll_root_settings);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		} else {
			Log.e("HomeActivity:",
					"Skipped KEYCODE_MEDIA_PLAY_PAUSE because app was launched in the last 5 seconds.");
		}
		return true;
	}

	/**
	 * The receiver is built here rather than in a field initializer. It keeps the last "track by
	 * artist" text for postToFacebook, and a missing extra shows up as the text null.
	 */
	public HomeActivity() {
		super();
		songInformationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String artist = intent.getStringExtra("artist");
				String track = intent.getStringExtra("track");
				// String concatenation turns a missing artist or track into the literal "null",
				// for example "null by null".
				songInformation = track + " by " + artist;
			}
		};
	}

	private String songInformation;

	// Listens for ACL connects and disconnects of the dock
	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (debug)
				Log.e("DeviceReceiver:", "Recived a ACL broadcast");
			// equals is called on the constant, so a device with a null name matches none of the
			// four and is ignored.
			if (DOCK_NAME.equals(device.getName())
					|| DOCK_NAME2.equals(device.getName())
					|| DOCK_NAME3.equals(device.getName())
					|| DOCK_NAME4.equals(device.getName())) {
				// If we start the ACL_CONNECTED action, we should
				// give the dock a chance to start before we try and
				// connect at the bluetooth layer.
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					if (debug)
						Log.e("DeviceReceiver", "CONNECTED to dock");
					// The aclConnected guard drops duplicate connect broadcasts, so only one
					// delayed initializeView is scheduled per connection.
					if (!aclConnected) {
						aclConnected = true;
						// A fresh connection re-enables the band upload, so the next
						// spatialization ack sends all eight stored bands to the dock.
						shouldUpdateEQ = true;
						ScheduledExecutorService worker = Executors
								.newScheduledThreadPool(5);
						worker.schedule(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (debug)
											Log.e("HomeActivity:",
													"Three seconds after received connect.   Opening socket.");
										// Runs three seconds after the connect, on the UI thread,
										// because initializeView touches views and opens the
										// socket through initializeConnection.
										initializeView();
									}
								});
							}
						}, 3, TimeUnit.SECONDS);
						worker.shutdown();
					} else {
						if (debug)
							Log.e("DeviceReciever:",
									"Got an ACL Connected, when already connected.  Ignoring.");
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					if (debug)
						Log.e("DeviceReceiver", "disCONNECTED from dock");
					if (aclConnected) {
						// aclConnected is cleared before disconnect(). The reader thread tests it
						// before each read.
						aclConnected = false;
						disconnect();
					} else {
						if (debug)
							Log.e("DeviceReciever:",
									"Got an ACL DIS-Connected, when not connected.  Ignoring.");
					}
				}
			}
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debug)
			Log.e("HomeActivity:", "----------->On Create<--------------");
		// Cleared so that isFileNameNewer finds no dock version until a firmware reply arrives in
		// this session.
		FIRMWARE_PREFERENCE = "";
		// Register for ACL connect and disconnect broadcasts
		IntentFilter connectFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter disconnectFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// One receiver instance is registered twice, once per action, and onDestroy unregisters it
		// once.
		registerReceiver(deviceReceiver, connectFilter);
		registerReceiver(deviceReceiver, disconnectFilter);
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.android.music.metachanged");// com.android.music -
														// the package name of
														// the
														// MediaPlayerService -
														// metachanged - the
														// action published when
														// track changes
		iF.addAction("com.android.music.playstatechanged");
		iF.addAction("com.android.music.playbackcomplete");
		iF.addAction("com.android.music.queuechanged");
		// Track change broadcasts from the stock music player keep songInformation current.
		registerReceiver(songInformationReceiver, iF);
		currentScreen = HOME_SCREEN;
		// Defaults shown through getPrefBundle until getDockDevice stores the dock's real name.
		prefValues = new Bundle();
		prefValues.putString("pref_name", "Unknown");
		prefValues.putString("pref_version", "Unknown");
		getShouldPauseFromPreferences();
		getShowDeviceListFromPreferences();
		// From Honeycomb on, each tab's TabListener sets currentScreen and adds or attaches its
		// fragment. On older versions the home layout is set here and initializeView runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar bar = getActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.addTab(bar
					.newTab()
					.setText("Home")
					.setTabListener(
							new TabListener<HomeFragment>(this, HOME_SCREEN,
									HomeFragment.class)));
			bar.addTab(bar.newTab()
					.setText("Sound")
					.setTabListener(
							new TabListener<SoundFragment>(this, SOUND_SCREEN,
									SoundFragment.class)));
			bar.addTab(bar.newTab()
					.setText("Alarm")
					.setTabListener(
							new TabListener<AlarmFragment>(this, ALARM_SCREEN,
									AlarmFragment.class)));
			bar.addTab(bar.newTab()
					.setText("Bluetooth")
					.setTabListener(
							new TabListener<BluetoothFragment>(this,
									BLUETOOTH_SCREEN, BluetoothFragment.class)));
			bar.addTab(bar.newTab()
					.setText("Settings")
					.setTabListener(
							new TabListener<SettingsFragment>(this,
									SETTINGS_SCREEN, SettingsFragment.class)));

		} else {
			// aclConnected must be read before initializeView, which decides from it whether to
			// connect and poll.
			getAclConnectedFromPreferences();
			setContentView(R.layout.home);
			currentView = findViewById(R.id.rl_root_home);
			initializeView();
		}
	}

	/**
	 * Defaults to true, so the device list is requested until the user turns it off.
	 */
	public void getShowDeviceListFromPreferences() {
		showDeviceList = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(SHOW_DEVICE_LIST_PREFERENCE, true);
		if (debug)
			Log.e("HomeActivity:", "Read showDeviceList from Preferences: "
					+ showDeviceList);
	}

	/**
	 * Defaults to false, so music is left alone until the user turns pausing on.
	 */
	public void getShouldPauseFromPreferences() {
		shouldPause = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(SHOULD_PAUSE_PREFERENCE, false);
		if (debug)
			Log.e("HomeActivity:", "Read shouldPause from Preferences: "
					+ shouldPause);
	}

	/**
	 * Binds the current screen's views, opens a connection if ACL is up, and then either polls for
	 * the socket or fills the current screen. It runs again when a screen is chosen, three seconds
	 * after an ACL connect, and once more after polling finds the socket.
	 */
	public void initializeView() {
		if (debug)
			Log.e("HomeActivity:", "Initializing view.");
		findGuiElements();
		if (debug)
			Log.e("HomeActivity:", "Initialization Connection.");
		initializeConnection();

		// If we are supposed to be connected, but a connection hasn't
		// been established yet, keep trying.
		if (aclConnected && (connectedThread == null)) {
			connectionCheckCount = 0;
			checkForConnection();
			// Connection is good, we don't need to check for it anymore.
		} else {
			if (debug)
				Log.e("HomeActivity:",
						"Connection stuff done.   Working on view now.");
			switch (currentScreen) {
			case HOME_SCREEN:
				// initializeEQ comes before setBassAndTreble, so eqValues is filled before the
				// treble chain reaches the spatialization ack that reads it.
				initializeEQ();
				setBassAndTreble();
				updatePresetButton();
				break;
			case SOUND_SCREEN:
				setSpatialization();
				initializeEQ();
				updatePresetName();
				setDeletePresetButtonVisibility();
				break;
			case ALARM_SCREEN:
				// initLoader reuses an existing loader with the same id, so coming back to the
				// alarm screen does not restart the queries.
				getSupportLoaderManager().initLoader(ALARM_LOADER_ID, null, this);
				getSupportLoaderManager().initLoader(AUDIO_MEDIA_LOADER_ID, null, this);
				break;
			case BLUETOOTH_SCREEN:
				// A new empty list is set before the dock's entries arrive, so the adapter never
				// shows entries from an earlier request.
				devices = new ArrayList<AndroidDevice>();
				updateBluetoothDeviceList();
				determineBluetoothLayoutToDisplay();

				if (aclConnected) {
					// The auto connect request is sent only when ACL is up. Its reply then
					// requests the device list.
					setAutoConnectButton();
				}
				break;
			case SETTINGS_SCREEN:
				if (playPauseCheckbox != null) {
					playPauseCheckbox.setChecked(shouldPause);
				}
				if (showDeviceListCheckbox != null) {
					showDeviceListCheckbox.setChecked(showDeviceList);
				}
				break;
			case UPDATE_SETTINGS_SCREEN:
				// These labels are bound only on the update screen, and the version statics come
				// from the dock reply chain.
				deviceNameTextView.setText(MODEL_PREFERENCE);
				firmwareVersionTextView.setText(FIRMWARE_PREFERENCE);
				hardwareVersionTextView.setText(HARDWARE_PREFERENCE);
				appFirmwareVersionTextView.setText(getFirmwareFileVersion());
				break;
			}
		}
	}

	/**
	 * Polls once a second on the UI thread until the socket exists or ACL drops, keeping the wait
	 * dialog up meanwhile. connectionCheckCount is reset to 0 by initializeView, so call 1 sees 1,
	 * and the task scheduled by call 15 sees 15 and stops. After about 15 seconds without a
	 * socket, the Bluetooth error dialog replaces the wait dialog.
	 */
	private void checkForConnection() {
		connectionCheckCount++;
		if (debug)
			Log.e("HomeActivity:",
					String.format(
							"%d:  aclConnected is %s.  connected thread is %s.",
							connectionCheckCount, aclConnected, connectedThread));
		// If ACL went down during polling, the polling stops and only the wait dialog is
		// dismissed.
		if (!aclConnected) {
			if (debug)
				Log.e("HomeActivity:",
						"ACL Connected value changed.  Stopping the check for connection.");
			if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
				pleaseWaitDialog.dismiss();
			}
		} else if (connectedThread == null) {
			if (debug)
				Log.e("HomeActivity:",
						String.format("connectedThread was null."));
			if (pleaseWaitDialog == null || !pleaseWaitDialog.isShowing()) {
				if (debug)
					Log.e("HomeActivity:",
							String.format("Please wait was not showing...displaying now."));
				showPleaseWaitDialog();
			}
			ScheduledExecutorService worker = Executors
					.newScheduledThreadPool(5);
			// The next check runs on the UI thread, where the dialogs are shown and dismissed.
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Counts of 1 to 14 schedule another check. At 15, the wait dialog is
							// swapped for the Bluetooth error dialog, which finishes the activity
							// when the user confirms.
							if (connectionCheckCount < 15) {
								checkForConnection();
							} else {
								if (pleaseWaitDialog.isShowing()) {
									pleaseWaitDialog.dismiss();
									showBluetoothBugDialog();
								}
							}
						}
					});
				}
			}, 1, TimeUnit.SECONDS);
			worker.shutdown();
		} else {
			if (debug)
				Log.e("HomeActivity:",
						String.format("ConnectedThread was NOT null, we should be all set."));
			// Reaching this branch means polling found the socket. Dismissing the dialog and
			// running initializeView once more lets the per-screen setup run now that
			// connectedThread is set.
			if (pleaseWaitDialog.isShowing()) {
				if (debug)
					Log.e("HomeActivity:",
							String.format("Dismissing Please wait dialog."));
				pleaseWaitDialog.dismiss();
				// Update the UI one more time...
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initializeView();
					}
				});
			}
		}

	}

	/**
	 * Does something only when aclConnected is true. It finds the dock if theDock is unset and
	 * starts at most one ConnectThread, because a new one is made only while connectThread is
	 * null. ConnectThread clears connectThread after a failed connect, so a later call can try
	 * again.
	 */
	private void initializeConnection() {
		if (aclConnected) {
			if (theDock == null) {
				if (debug)
					Log.e("HomeActivity:", "Dock is null, trying to get it");
				theDock = getDockDevice();
				if (debug)
					Log.e("HomeActivity:",
							"Just tried to get theDock and the value is: "
									+ theDock);
			}
			if (theDock != null) {
				if (debug)
					Log.e("HomeActivity:",
							"Dock is not null, what about connectThread?");
				if (connectThread == null) {
					if (debug)
						Log.e("HomeActivity:",
								"connectThread was null, but dock wasn't.   Connecting now.");
					connectThread = new ConnectThread(theDock);
					connectThread.start();
				}
			} else { // This handles the error condition where we were
						// connected at the time the app was closed, but lost
						// the connection while the app was not running. (the
						// dock was shut off for example).
				if (debug)
					Log.e("HomeActivity:",
							"Acl connected must have incorrectly been set to true, changing it to false.");
				// Only the stored preference is cleared here. The aclConnected field keeps its
				// value until the next getAclConnectedFromPreferences call.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(CONNECTED_PREFERENCE, false);
				editor.commit();
			}
		}
	}

	/**
	 * Defaults to 0, the left end of the 0 to 12 spatialization slider.
	 */
	private int getSpatializationFromPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(
				SPATIALIZATION_PREFERENCE, 0);
	}

	/**
	 * Defaults to true, so on first launch the app looks for the dock at once instead of waiting
	 * for an ACL broadcast.
	 */
	private boolean getAclConnectedFromPreferences() {
		aclConnected = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(CONNECTED_PREFERENCE, true);
		if (debug)
			Log.e("HomeActivity:", "aclConnected read from preferences: "
					+ aclConnected);
		return aclConnected;
	}

	/**
	 * Sends one auto connect request per bonded device, using the "2" frame for devices with the
	 * third or fourth dock name. Every 5 seconds it sends again, from the executor thread, until a
	 * 0x92 reply sets autoConnectRecieved.
	 */
	private void setAutoConnectButton() {
		if (connectedThread != null) {
			autoConnectRecieved = false;
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_AUTO_CONNECT2);
				} else {
					connectedThread.write(HexUtil.REQUEST_AUTO_CONNECT);
				}
			}
			ScheduledExecutorService worker = Executors
					.newScheduledThreadPool(5);
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					if (!autoConnectRecieved) {
						setAutoConnectButton();
					}
				}
			}, 5, TimeUnit.SECONDS);
			worker.shutdown();
		}
	}

	/**
	 * The stored preset id defaults to 1, so doReset runs only when -1 was stored explicitly. Once
	 * the user has moved a band, the stored preset no longer overrides the sliders.
	 */
	private void initializeEQ() {
		Long id = getSelectedPresetId();
		if (id != -1) {
			if (!userMovedEQ) {
				loadPresetToUi(id);
			}
		} else {
			doReset();
		}
	}

	private void updatePresetButton() {
		eqSelectionButton.setText(getSelectedPresetName() + "     >");
	}

	/**
	 * The delete button is visible only for presets whose user_created column is non-zero, so
	 * built-in presets cannot be deleted from the UI. Nothing changes when the query finds no row.
	 */
	private void setDeletePresetButtonVisibility() {
		Cursor presetCursor = getSelectedPresetCursor();
		if (presetCursor != null) {
			if (presetCursor.moveToFirst()) {
				int user_created = presetCursor.getInt(presetCursor
						.getColumnIndex("user_created"));
				boolean shouldShow = false;
				if (user_created == 0) {
					shouldShow = false;
				} else {
					shouldShow = true;
				}
				if (shouldShow) {
					deletePresetButton.setVisibility(View.VISIBLE);
				} else {
					deletePresetButton.setVisibility(View.GONE);
				}
			}
			presetCursor.close();
		}
	}

	private void updatePresetName() {
		presetNameTextView.setText(getSelectedPresetName());
	}

	/**
	 * Returns "Default" when the stored id is -1 or no preset row exists. The cursor is closed on
	 * both paths that open one.
	 */
	private String getSelectedPresetName() {
		Cursor presetCursor = getSelectedPresetCursor();
		if (presetCursor != null) {
			if (presetCursor.moveToFirst()) {
				String name = presetCursor.getString(presetCursor
						.getColumnIndex("name"));
				presetCursor.close();
				return name;
			} else {
				presetCursor.close();
				return "Default";
			}
		} else {
			return "Default";
		}
	}

	/**
	 * Returns null only when the stored id is -1. Otherwise it queries the provider for that one
	 * preset row.
	 */
	private Cursor getSelectedPresetCursor() {
		Cursor presetCursor = null;
		if (getSelectedPresetId() != -1) {
			Uri presetUri = ContentUris.withAppendedId(Preset.CONTENT_URI,
					getSelectedPresetId());
			presetCursor = getContentResolver()
					.query(presetUri,
							new String[] { "_id", "name",
									"fifty", "one_hundred",
									"two_fifty", "five_hundred",
									"one_k", "five_k", "ten_k",
									"sixteen_k", "user_created" },
							null, null, null);
		}
		return presetCursor;
	}

	/**
	 * Defaults to 1, the id that doReset and deletePreset fall back to.
	 */
	private Long getSelectedPresetId() {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getLong(PRESET_PREFERENCE, 1l);
	}

	/**
	 * Dismisses every dialog that is still showing, so none is left attached to a window that is
	 * being destroyed.
	 */
	private void cleanupDialogs() {
		if (successDialog != null && successDialog.isShowing()) {
			successDialog.dismiss();
		}
		if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
			noNetworkDialog.dismiss();
		}
		if (failDialog != null && failDialog.isShowing()) {
			failDialog.dismiss();
		}
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}
		if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
			bluetoothDialog.dismiss();
		}
		if (questionDialog != null && questionDialog.isShowing()) {
			questionDialog.dismiss();
		}
		if (factoryResetDialog != null && factoryResetDialog.isShowing()) {
			factoryResetDialog.dismiss();
		}
		if (updateFirmwareDialog != null && updateFirmwareDialog.isShowing()) {
			updateFirmwareDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		cleanupDialogs();
		if (debug)
			Log.e("HomeActivity:",
					"----------------->On Destroy<---------------");
		// Both receivers are registered in onCreate, so each onCreate/onDestroy pair registers and
		// unregisters them once.
		unregisterReceiver(songInformationReceiver);
		unregisterReceiver(deviceReceiver);
		// disconnect() may sleep 500 ms inside ConnectedThread.cancel before closing the streams.
		disconnect();
		super.onDestroy();
	}

	/**
	 * Sends one device name request per bonded device. Every 5 seconds it asks again until the
	 * terminating 0x90 entry sets deviceListRecieved.
	 */
	private void populateDeviceList() {
		if (connectedThread != null) {
			deviceListRecieved = false;
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_DEVICE_NAMES2);
				} else {
					connectedThread.write(HexUtil.REQUEST_DEVICE_NAMES);
				}
			}
			ScheduledExecutorService worker = Executors
					.newScheduledThreadPool(5);
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					if (!deviceListRecieved) {
						populateDeviceList();
					}
				}
			}, 5, TimeUnit.SECONDS);
			worker.shutdown();
		}
	}

	/**
	 * Requests treble first, and the treble reply requests bass. This starts the reply chain that
	 * ends by sending spatialization. It asks again every 5 seconds until a treble reply sets
	 * trebleReceived.
	 */
	private void setBassAndTreble() {
		if (connectedThread != null) {
			trebleReceived = false;
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_TREBLE2);
				} else {
					connectedThread.write(HexUtil.REQUEST_TREBLE);
				}
			}
			ScheduledExecutorService worker = Executors
					.newScheduledThreadPool(5);
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					if (!trebleReceived) {
						setBassAndTreble();
					}
				}
			}, 5, TimeUnit.SECONDS);
			worker.shutdown();
		}
	}

	/**
	 * The slider is set only when the sound screen has bound it. The send goes through
	 * sendSpatializationValueToDock, which sets lastEqCommandSent, so the dock's ack can start the
	 * band upload.
	 */
	private void setSpatialization() {
		if (spatializationSeekBar != null) {
			spatializationSeekBar.setProgress(getSpatializationFromPreferences());
		}
		if (connectedThread != null) {
			sendSpatializationValueToDock(getSpatializationFromPreferences());
		}
	}

	/**
	 * Returns null when Bluetooth is off or missing, or when no bonded device has a dock name. The
	 * name of the dock it finds is stored in prefValues for the settings views.
	 */
	private BluetoothDevice getDockDevice() {
		checkBluetooth();
		if (isBluetoothReady) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				// Every bonded device name is logged on each lookup, whatever debug is set to.
				Log.e("HomeActivity:", "Paired with: " + device.getName());
				if (DOCK_NAME.equals(device.getName())
						|| DOCK_NAME2.equals(device.getName())
						|| DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					if (debug && device.getBondState() != BluetoothDevice.BOND_BONDED) {
						Log.e("RECONNECTING:",
								"We are paired with the dock, bonded state is: "
										+ device.getBondState());
						Log.e("Look above this line:",
								"**********************************************************");
					}
					// Return the first dock among the paired devices.
					for (BluetoothDevice secondDevice : getAllPairedDevices()) {
						if (DOCK_NAME.equals(secondDevice.getName())
								|| DOCK_NAME2.equals(secondDevice.getName())
								|| DOCK_NAME3.equals(secondDevice.getName())
								|| DOCK_NAME4.equals(secondDevice.getName())) {
							if (debug && secondDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
								Log.e("RECONNECTING:",
										"We are paired with the dock, bonded state is: "
												+ secondDevice.getBondState());
								Log.e("Look above this line:",
										"**********************************************************");
							}
							prefValues.putString("pref_name",
									secondDevice.getName());
							return secondDevice;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sends the toggle's new state at once. The button is set from the dock's 0x92 reply.
	 */
	public void toggleAutoConnect(View v) {
		Boolean autoConnect = autoConnectToggleButton.isChecked();
		sendAutoConnectToDock(autoConnect);
	}

	private void saveSpatializationToPreferences(int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SPATIALIZATION_PREFERENCE, value);
		editor.commit();
	}

	private void saveShouldPauseToPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOULD_PAUSE_PREFERENCE, shouldPause);
		editor.commit();
	}

	private void saveShowDeviceListToPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOW_DEVICE_LIST_PREFERENCE, showDeviceList);
		editor.commit();
	}

	/**
	 * Builds a new list from the adapter's bonded set on every call and replaces allPairedDevices.
	 * The list is empty when the device has no Bluetooth adapter.
	 */
	private List<BluetoothDevice> getAllPairedDevices() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Loop through paired devices
		allPairedDevices = new ArrayList<BluetoothDevice>();
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					allPairedDevices.add(device);
				}
			}
		}
		return allPairedDevices;
	}

	/**
	 * isBluetoothReady is reset first, so it is true only when an adapter exists and is enabled at
	 * this call.
	 */
	private void checkBluetooth() {
		isBluetoothReady = false;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) { // If the adapter is null, then
										// Bluetooth is not supported
			if (bluetoothAdapter.isEnabled()) {
				isBluetoothReady = true;
			}
		}
	}

	/**
	 * Starts from the not-paired layout and shows the paired layout only when ACL is up and both
	 * the dock and the connected socket exist.
	 */
	private void determineBluetoothLayoutToDisplay() {
		pairedLinearLayout.setVisibility(View.GONE);
		notPairedRelativeLayout.setVisibility(View.VISIBLE);
		if (aclConnected) {
			if (theDock != null && connectedThread != null) {
				pairedLinearLayout.setVisibility(View.VISIBLE);
				notPairedRelativeLayout.setVisibility(View.GONE);
				if (debug)
					Log.e("HomeActivity:", "Paired Layout should be visible");
			} else {
				if (debug)
					Log.e("HomeActivity:",
							String.format(
									"Showing not paired because either theDock: %s or connectedThread: %s was null",
									theDock, connectedThread));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result means the dialog activity has returned, so the next onPause is treated as the
		// user leaving again.
		pausedBySelf = false;
		switch (requestCode) {
		case REQUEST_NEW_ALARM:
			if (Activity.RESULT_OK == resultCode) {
				String hour = data.getStringExtra("HOURS");
				String minutes = data.getStringExtra("MINUTES");
				String am_pm = data.getStringExtra("AM_PM");
				// Converts 12-hour input to 24-hour: "12" with "AM" gives 0, "12" with "PM" stays
				// 12, and "7" with "PM" gives 19.
				int adjustedHour = Integer.parseInt(hour);

				if ("PM".equals(am_pm)) {
					if (adjustedHour != 12) {
						adjustedHour += 12;
					}
				} else {
					if (adjustedHour == 12) {
						adjustedHour = 0;
					}
				}
				ContentValues alarmValues = new ContentValues();
				alarmValues.put("hour", adjustedHour);
				// Minutes are stored as the dialog's text, not parsed like the hour.
				alarmValues.put("minute", minutes);
				alarmValues.put("name", "New Alarm");
				alarmValues.put("enabled", 1);
				// A tone of "-1" is the same value saveAlarmUpdates stores when the random tone
				// box is checked.
				alarmValues.put("tone", "-1");
				Uri alarmUri = getContentResolver().insert(
						Alarm.CONTENT_URI, alarmValues);
				// The system alarm is scheduled from the URI of the row that was just inserted, so
				// the alarm and its row share an id.
				AlarmUtil.createSystemAlarm(alarmUri, this);

			}
			break;
		case REQUEST_ALARM_OPTIONS:
			if (Activity.RESULT_OK == resultCode) {
				String command = data.getStringExtra("command");
				long id = data.getLongExtra(ID, -1);
				int position = data.getIntExtra("position", -1);
				// Only "edit" expands the row. Any other command deletes both the row and its
				// system alarm.
				if ("edit".equals(command)) {
					switchAlarmItemToEditView(id, position);
				} else {
					getContentResolver().delete(
							ContentUris.withAppendedId(
									Alarm.CONTENT_URI, id), null, null);
					AlarmUtil.removeSystemAlarm(id, this);
				}
			}
			break;
		case REQUEST_PRESET_LOAD:
			if (Activity.RESULT_OK == resultCode) {
				// Clearing both user flags and setting shouldUpdateEQ lets the stored preset drive
				// the sliders and the dock again.
				userMovedEQ = false;
				userChangedSpatialization = false;
				shouldUpdateEQ = true;
				long id = data.getLongExtra(HomeActivity.ID, -1);
				loadPresetToUi(id);
				// The preset's bands are sent one per ack: this sets the chain at EQ_COMMAND_1 and
				// sends that index of eqValues, skipping spatialization. eqValues must already hold
				// the values stored by loadPresetToUi.
				lastEqCommandSent = EQ_COMMAND_1;
				sendFiftyValueToDock(eqValues.get(EQ_COMMAND_1));
			}
			break;
		case REQUEST_SAVE_PRESET:
			if (Activity.RESULT_OK == resultCode) {
				String name = data.getStringExtra(HomeActivity.PRESET_NAME);
				savePresetToDB(name);
				setDeletePresetButtonVisibility();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the eight current slider positions as a new user-created preset, makes it the selected
	 * one, and updates both labels. The sliders must already be bound, so this is only reachable
	 * from the sound screen.
	 */
	private void savePresetToDB(String name) {
		ContentValues presetValues = new ContentValues();
		presetValues.put("name", name);
		presetValues.put("fifty", fiftyVerticalSeekBar.getProgress());
		presetValues.put("one_hundred",
				oneHundredVerticalSeekBar.getProgress());
		presetValues.put("two_fifty",
				twoFiftyVerticalSeekBar.getProgress());
		presetValues.put("five_hundred",
				fiveHundredVerticalSeekBar.getProgress());
		presetValues.put("one_k", oneKVerticalSeekBar.getProgress());
		presetValues.put("five_k", fiveKVerticalSeekBar.getProgress());
		presetValues.put("ten_k", tenKVerticalSeekBar.getProgress());
		presetValues.put("sixteen_k",
				sixteenKVerticalSeekBar.getProgress());
		presetValues.put("user_created", true);
		Uri presetUri = getContentResolver().insert(
				Preset.CONTENT_URI, presetValues);
		// The new row's id is the last path segment of the URI the provider returns, for example 7
		// from a URI ending in /7.
		updateEQUIAndPreferences(Long.parseLong(presetUri.getLastPathSegment()), name);
		Toast.makeText(this, name + " saved.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Loads one preset row into eqValues, the labels and the stored selection, and moves the
	 * sliders only on the sound screen. A missing row falls back to doReset.
	 */
	private void loadPresetToUi(long id) {
		Uri presetUri = ContentUris.withAppendedId(Preset.CONTENT_URI, id);
		String[] requestedColumns = new String[] { "_id",
				"name",
				"fifty", "one_hundred",
				"two_fifty", "five_hundred",
				"one_k", "five_k", "ten_k",
				"sixteen_k", "user_created" };
		Cursor cursor = getContentResolver().query(presetUri, requestedColumns,
				null, null, null);
		if (cursor.moveToFirst()) {
			storeEqValuesInArray(cursor);
			updateEQUIAndPreferences(cursor);
			if (currentScreen == SOUND_SCREEN) {
				setEQValuesFromCursor(cursor);
				setDeletePresetButtonVisibility();
			}
		} else {
			doReset();
		}
		cursor.close();
	}

	/**
	 * add(index, value) is called with indexes 0 to 8 in increasing order on an empty list, so
	 * each value lands at its own EQ_COMMAND index.
	 */
	private void storeEqValuesInArray(Cursor cursor) {
		eqValues = new ArrayList<Integer>();
		eqValues.add(SPATIALIZATION_COMMAND,
				Integer.valueOf(getSpatializationFromPreferences()));
		eqValues.add(EQ_COMMAND_1,
				cursor.getInt(cursor.getColumnIndex("fifty")));
		eqValues.add(EQ_COMMAND_2,
				cursor.getInt(cursor.getColumnIndex("one_hundred")));
		eqValues.add(EQ_COMMAND_3,
				cursor.getInt(cursor.getColumnIndex("two_fifty")));
		eqValues.add(EQ_COMMAND_4,
				cursor.getInt(cursor.getColumnIndex("five_hundred")));
		eqValues.add(EQ_COMMAND_5,
				cursor.getInt(cursor.getColumnIndex("one_k")));
		eqValues.add(EQ_COMMAND_6,
				cursor.getInt(cursor.getColumnIndex("five_k")));
		eqValues.add(EQ_COMMAND_7,
				cursor.getInt(cursor.getColumnIndex("ten_k")));
		eqValues.add(EQ_COMMAND_8,
				cursor.getInt(cursor.getColumnIndex("sixteen_k")));
	}

	/**
	 * Used after a save, when only the new id and name are known. The cursor overload below reads
	 * both from the row.
	 */
	private void updateEQUIAndPreferences(long id, String name) {
		if (eqSelectionButton != null) {
			eqSelectionButton.setText(name + "     >");
		}
		if (presetNameTextView != null) {
			presetNameTextView.setText(name);
		}
		// The stored selection decides what initializeEQ and getSelectedPresetName use the next
		// time.
		savePresetToPreferences(id);
	}

	private void updateEQUIAndPreferences(Cursor cursor) {
		if (eqSelectionButton != null) {
			eqSelectionButton.setText(cursor.getString(cursor
					.getColumnIndex("name")) + "     >");
		}
		if (presetNameTextView != null) {
			presetNameTextView.setText(cursor.getString(cursor
					.getColumnIndex("name")));
		}
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		savePresetToPreferences(id);
	}

	private void savePresetToPreferences(long id) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PRESET_PREFERENCE, id);
		editor.commit();
	}

	private void setEQValuesFromCursor(Cursor cursor) {
		fiftyVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("fifty")));
		oneHundredVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("one_hundred")));
		twoFiftyVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("two_fifty")));
		fiveHundredVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("five_hundred")));
		oneKVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("one_k")));
		fiveKVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("five_k")));
		tenKVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("ten_k")));
		sixteenKVerticalSeekBar.setProgress(cursor.getInt(cursor
				.getColumnIndex("sixteen_k")));
	}

	/**
	 * editId is the row that saveAlarmUpdates writes back to later, and the adapter expands only
	 * the row at this position.
	 */
	private void switchAlarmItemToEditView(long id, int position) {
		editId = id;
		alarmCursorAdapter.setExpandedPosition(position);
		alarmCursorAdapter.notifyDataSetChanged();
	}

	public void resetPressed(View v) {
		doReset();
	}

	/**
	 * The dialog's Yes button deletes the currently selected preset through
	 * positiveDialogButtonPressed.
	 */
	public void deletePressed(View v) {
		questionDialog = showQuestionDialog("Are you sure you want to delete this preset?");
		if (!isFinishing()) {
			questionDialog.show();
		}
	}

	/**
	 * Puts every band at 12 and spatialization at 0, sends all nine values, labels the preset
	 * "Defaults" and selects preset 1. The last send sets lastEqCommandSent to
	 * SPATIALIZATION_COMMAND, so the next ack parsed can still start a band upload from eqValues
	 * when shouldUpdateEQ is true.
	 */
	private void doReset() {
		// The sliders exist only after the sound screen is bound, but the values are still sent to
		// the dock without them.
		if (fiftyVerticalSeekBar != null) {
			fiftyVerticalSeekBar.setProgress(default_eq_progress);
			oneHundredVerticalSeekBar.setProgress(default_eq_progress);
			twoFiftyVerticalSeekBar.setProgress(default_eq_progress);
			fiveHundredVerticalSeekBar.setProgress(default_eq_progress);
			oneKVerticalSeekBar.setProgress(default_eq_progress);
			fiveKVerticalSeekBar.setProgress(default_eq_progress);
			tenKVerticalSeekBar.setProgress(default_eq_progress);
			sixteenKVerticalSeekBar.setProgress(default_eq_progress);
			spatializationSeekBar.setProgress(default_spatialization_progress);
		}
		sendFiftyValueToDock(default_eq_progress);
		sendOneHundredValueToDock(default_eq_progress);
		sendTwoFiftyValueToDock(default_eq_progress);
		sendFiveHundredValueToDock(default_eq_progress);
		sendOneKValueToDock(default_eq_progress);
		sendFiveKValueToDock(default_eq_progress);
		sendTenKValueToDock(default_eq_progress);
		sendSixteenKValueToDock(default_eq_progress);
		sendSpatializationValueToDock(default_spatialization_progress);
		if (presetNameTextView != null) {
			presetNameTextView.setText("Defaults");
		}
		savePresetToPreferences(1l);
	}

	public void loadPreset(View v) {
		// pausedBySelf keeps onPause from resuming music while this app's own dialog activity is
		// in front.
		pausedBySelf = true;
		Intent i = new Intent(this, PresetListDialog.class);
		startActivityForResult(i, REQUEST_PRESET_LOAD);
	}

	public void savePreset(View v) {
		pausedBySelf = true;
		Intent i = new Intent(this, SavePresetDialog.class);
		startActivityForResult(i, REQUEST_SAVE_PRESET);
	}

	/**
	 * Binds the views of the current screen and attaches their listeners. From Honeycomb on, each
	 * screen's views are looked up only while still null. Below Honeycomb they are looked up every
	 * time, because setContentView replaces the whole layout.
	 */
	@SuppressLint("NewApi")
	private void findGuiElements() {
		if (currentView != null) {
			switch (currentScreen) {
			case HOME_SCREEN:
				if (bassSeekBar == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					bassSeekBar = (SeekBar) currentView.findViewById(R.id.sb_bass);
					bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// The value is sent only when the user releases the thumb, so a drag
							// produces one frame instead of one per step.
							sendNewBassValueToDock(seekBar.getProgress());
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});
					trebleSeekBar = (SeekBar) currentView.findViewById(R.id.sb_treble);
					trebleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							sendNewTrebleValueToDock(seekBar.getProgress());
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});
					// Bass and treble run from 0 to 12 and start in the middle until the dock
					// replies with its real values.
					trebleSeekBar.setMax(12);
					trebleSeekBar.setProgress(6);
					bassSeekBar.setMax(12);
					bassSeekBar.setProgress(6);
					eqSelectionButton = (Button) currentView.findViewById(R.id.btn_eq_selection);
				}
				break;
			case SOUND_SCREEN:
				if (fiftyVerticalSeekBar == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					fiftyVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_50);
					oneHundredVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_100);
					twoFiftyVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_250);
					fiveHundredVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_500);
					oneKVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_1k);
					fiveKVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_5k);
					tenKVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_10k);
					sixteenKVerticalSeekBar = (VerticalSeekBar) currentView.findViewById(R.id.sb_16k);
					spatializationSeekBar = (SeekBar) currentView.findViewById(R.id.sb_spatialization);
					deletePresetButton = (Button) currentView.findViewById(R.id.btn_delete);
					presetNameTextView = (TextView) currentView.findViewById(R.id.tv_preset_name);
					// The bands run from 0 to 24 and spatialization from 0 to 12. doReset's
					// defaults of 12 and 0 are the band middle and the spatialization minimum.
					fiftyVerticalSeekBar.setMax(24);
					oneHundredVerticalSeekBar.setMax(24);
					twoFiftyVerticalSeekBar.setMax(24);
					fiveHundredVerticalSeekBar.setMax(24);
					oneKVerticalSeekBar.setMax(24);
					fiveKVerticalSeekBar.setMax(24);
					tenKVerticalSeekBar.setMax(24);
					sixteenKVerticalSeekBar.setMax(24);
					spatializationSeekBar.setMax(12);
					setEQListeners();
				}
				break;
			case ALARM_SCREEN:
				if (alarmListView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					alarmListView = (ListView) currentView.findViewById(R.id.lv_created_alarms);
					alarmListView.setOnItemLongClickListener(this);
					// The media adapter starts empty and is handed to the alarm adapter, so the
					// tone spinners fill once the audio loader delivers its cursor.
					mediaCursorAdapter = new SimpleCursorAdapter(this,
							android.R.layout.simple_spinner_dropdown_item, null,
							new String[] { "title" },
							new int[] { android.R.id.text1 }, 0);
					alarmCursorAdapter = new AlarmCursorAdapter(this,
							R.layout.alarm_item, null, false, mediaCursorAdapter);
					alarmListView.setAdapter(alarmCursorAdapter);
				}
				break;
			case BLUETOOTH_SCREEN:
				if (pairedLinearLayout == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					pairedLinearLayout = (LinearLayout) currentView.findViewById(R.id.ll_paired);
					notPairedRelativeLayout = (RelativeLayout) currentView.findViewById(R.id.rl_not_paired);
					autoConnectToggleButton = (ToggleButton) currentView.findViewById(R.id.tb_auto_connect);
					deviceListView = (ListView) currentView.findViewById(R.id.lv_paired_devices);
				}
				break;
			case SETTINGS_SCREEN:
				// The settings checkboxes are looked up on every call, whatever the API level.
				playPauseCheckbox = (CheckBox) currentView.findViewById(R.id.cb_play_pause);
				if (playPauseCheckbox == null) {
					Log.e("HomeActivity:", "PlayPauseCheckBox is null, and it shouldn't be.");
				}
				showDeviceListCheckbox = (CheckBox) currentView.findViewById(R.id.cb_show_device_list);
				if (showDeviceListCheckbox == null) {
					Log.e("HomeActivity:", "ShowDeviceListCheckbox is null, and it shouldn't be.");
				}
				break;
			case UPDATE_SETTINGS_SCREEN:
				if (deviceNameTextView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					deviceNameTextView = (TextView) currentView.findViewById(R.id.tv_device_name);
					firmwareVersionTextView = (TextView) currentView.findViewById(R.id.tv_version_numbers);
					hardwareVersionTextView = (TextView) currentView.findViewById(R.id.tv_hardware_version_numbers);
					appFirmwareVersionTextView = (TextView) currentView.findViewById(R.id.tv_app_firmware_version);
					progressPreferenceView = currentView.findViewById(R.id.rl_progress);
					updateProgressBar = (ProgressBar) currentView.findViewById(R.id.pb_firmware_update);
				}
				break;
			}
		}
	}

	/**
	 * Each band sends its value on release and sets userMovedEQ, so a later initializeEQ keeps the
	 * user's positions instead of reloading the preset.
	 */
	private void setEQListeners() {
		fiftyVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendFiftyValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		oneHundredVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendOneHundredValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		twoFiftyVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendTwoFiftyValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		fiveHundredVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendFiveHundredValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		oneKVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendOneKValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		fiveKVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendFiveKValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		tenKVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendTenKValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		sixteenKVerticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sendSixteenKValueToDock(seekBar.getProgress());
						userMovedEQ = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		spatializationSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The flag is set before the send, so the ack for this frame only clears
						// it and does not start a band upload.
						userChangedSpatialization = true;
						sendSpatializationValueToDock(seekBar
								.getProgress());
						// The slider value is saved so that setSpatialization and
						// storeEqValuesInArray pick it up later.
						saveSpatializationToPreferences(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}

	/**
	 * Sends the device order: one id byte per device right after the command byte, in list order.
	 * For example, three devices fill bytes 9, 10 and 11, or 12, 13 and 14 in the "2" frame.
	 */
	private void sendDeviceOrderToDock() {
		byte[] data;
		int position;
		// Models whose name contains either of these two strings use the "2" frame, whose device
		// ids start at byte 12 instead of 9.
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			data = HexUtil.getCopy(HexUtil.SEND_DEVICE_ORDER2);
			position = 12;
		} else {
			data = HexUtil.getCopy(HexUtil.SEND_DEVICE_ORDER);
			position = 9;
		}
		for (AndroidDevice device : devices) {
			data[position++] = (byte) device.getId();
		}
		// The checksum is recomputed after the ids are written, because the frame's content has
		// changed.
		data = HexUtil.setChecksum(data);
		if (connectedThread != null) {
			connectedThread.write(data);
		}
	}

	/**
	 * Copies the template, writes the level into the second-to-last byte, and recomputes the
	 * checksum with HexUtil.setChecksum. For example, level 12 goes into that byte as 12. The
	 * level is cast to a byte, and nothing is sent when no socket exists.
	 */
	private void sendValueToDock(int level, byte[] dataTemplate) {
		byte[] data = HexUtil.getCopy(dataTemplate);
		data[data.length - 2] = (byte) level;
		data = HexUtil.setChecksum(data);
		if (connectedThread != null) {
			connectedThread.write(data);
		}
	}

	private void sendAutoConnectToDock(boolean autoConnect) {
		byte[] data;
		// The auto connect byte stays as the template has it when off, and is set to 0x01 when on.
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			data = HexUtil.getCopy(HexUtil.SEND_AUTO_CONNECT2);
			if (autoConnect) {
				data[data.length - 2] = 0x01;
			}
			data = HexUtil.setChecksum(data);
			if (connectedThread != null) {
				connectedThread.write(data);
			}
		} else {
			data = HexUtil.getCopy(HexUtil.SEND_AUTO_CONNECT);
			if (autoConnect) {
				data[data.length - 2] = 0x01;
			}
			data = HexUtil.setChecksum(data);
			if (connectedThread != null) {
				connectedThread.write(data);
			}
		}
	}

	/**
	 * Every band, bass and treble sender picks its frame from MODEL_PREFERENCE. The request
	 * methods instead pick theirs from the names of the bonded devices.
	 */
	private void sendFiftyValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_FIFTY2);
		} else {
			sendValueToDock(level, HexUtil.SEND_FIFTY);
		}
	}

	private void sendOneHundredValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_ONE_HUNDRED2);
		} else {
			sendValueToDock(level, HexUtil.SEND_ONE_HUNDRED);
		}
	}

	private void sendTwoFiftyValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_TWO_FIFTY2);
		} else {
			sendValueToDock(level, HexUtil.SEND_TWO_FIFTY);
		}
	}

	private void sendFiveHundredValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_FIVE_HUNDRED2);
		} else {
			sendValueToDock(level, HexUtil.SEND_FIVE_HUNDRED);
		}
	}

	private void sendOneKValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_ONE_K2);
		} else {
			sendValueToDock(level, HexUtil.SEND_ONE_K);
		}
	}

	private void sendFiveKValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_FIVE_K2);
		} else {
			sendValueToDock(level, HexUtil.SEND_FIVE_K);
		}
	}

	private void sendTenKValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_TEN_K2);
		} else {
			sendValueToDock(level, HexUtil.SEND_TEN_K);
		}
	}

	private void sendSixteenKValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_SIXTEEN_K2);
		} else {
			sendValueToDock(level, HexUtil.SEND_SIXTEEN_K);
		}
	}

	private void sendNewBassValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_BASS2);
		} else {
			sendValueToDock(level, HexUtil.SEND_BASS);
		}
	}

	private void sendNewTrebleValueToDock(final int level) {
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_TREBLE2);
		} else {
			sendValueToDock(level, HexUtil.SEND_TREBLE);
		}
	}

	private void sendSpatializationValueToDock(final int level) {
		// Marks spatialization as the frame awaiting an ack. This is how every spatialization
		// send, including doReset's and setSpatialization's, hooks into the band upload chain.
		lastEqCommandSent = SPATIALIZATION_COMMAND;
		if (MODEL_PREFERENCE.contains("41iK5BTL") || MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			sendValueToDock(level, HexUtil.SEND_SPATIALIZATION2);
		} else {
			sendValueToDock(level, HexUtil.SEND_SPATIALIZATION);
		}
	}

	/** Swaps the content view to the screen picked from the menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// theActivity is filled here too, in case onPause cleared it.
		if (theActivity == null) {
			theActivity = this;
		}
		switch (item.getItemId()) {
		case R.id.menu_home:
			currentScreen = HOME_SCREEN;
			setContentView(R.layout.activity_home);
			currentView = findViewById(R.id.rl_root_home);
			break;
		case R.id.menu_sound:
			currentScreen = SOUND_SCREEN;
			setContentView(R.layout.activity_sound);
			currentView = findViewById(R.id.rl_root_sound);
			break;
		case R.id.menu_bluetooth:
			currentScreen = BLUETOOTH_SCREEN;
			setContentView(R.layout.activity_bluetooth);
			currentView = findViewById(R.id.rl_root_bluetooth);
			break;
		case R.id.menu_settings:
			currentScreen = SETTINGS_SCREEN;
			setContentView(R.layout.activity_settings);
			currentView = findViewById(R.id.ll_root_settings);
			break;
		}
		// There is no alarm entry in this menu, so alarm screen setup below Honeycomb comes only
		// from other paths.
		initializeView();
		return true;
	}

	/**
	 * shouldPause is forced to true for the call, so the pause or resume helper runs whatever the
	 * old setting was. The new setting is then kept and saved. Checking the box pauses music that
	 * is playing now, and unchecking it resumes paused music.
	 */
	public void playPauseClicked(View view) {
		if (debug)
			Log.e("HomeActivity:", "Play Pause Preference changed.");
		boolean newValue = playPauseCheckbox.isChecked();
		shouldPause = true;
		if (newValue) {
			if (debug)
				Log.e("HomeActivity:", "Pausing music if needed.");
			pauseMusicIfNeeded();
		} else {
			if (debug)
				Log.e("HomeActivity:", "Playing music if needed.");
			resumeMusicIfNeeded();
		}
		shouldPause = newValue;
		saveShouldPauseToPreferences();
	}

	/**
	 * Saves the setting so later 0x92 replies know whether to request the device list.
	 */
	public void showDeviceListClicked(View view) {
		if (debug)
			Log.e("HomeActivity:", "Show Device List Preference changed.");
		showDeviceList = showDeviceListCheckbox.isChecked();
		saveShowDeviceListToPreferences();
	}

	public Bundle getPrefBundle() {
		return prefValues;
	}

	/**
	 * Switches to the update layout. initializeView then fills the model, firmware, hardware and
	 * firmware-file version labels.
	 */
	public void updateClicked(View view) {
		currentScreen = UPDATE_SETTINGS_SCREEN;
		setContentView(R.layout.update_activity_settings);
		currentView = findViewById(R.id.ll_root_update_settings);
		initializeView();
	}

	/**
	 * Does nothing unless ACL is up. On OK, factoryReset either sends the reset or explains that
	 * no socket is open.
	 */
	public void factoryResetClicked(View view) {
		if (aclConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.pref_reset_warning)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									factoryReset();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							}).setTitle(R.string.pref_reset_title);
			factoryResetDialog = builder.create();
			if (!isFinishing()) {
				factoryResetDialog.show();
			}
		}
	}

	/**
	 * Offers the update only when no upload is running, ACL is up, and the bundled firmware file's
	 * version is higher than the dock's.
	 */
	public void updateNowClicked(View view) {
		if (!updatingFirmware && aclConnected && newFirmwareAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.pref_update_dialog_warning)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									updateFirmware();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog, do nothing.
								}
							}).setTitle(R.string.pref_update_dialog_title);
			updateFirmwareDialog = builder.create();
			if (!isFinishing()) {
				updateFirmwareDialog.show();
			}
		}
	}

	/**
	 * Clears the stored connection flag, because the dock's link ends after an update. The OK
	 * button closes the activity.
	 */
	private void showFirmwareSuccessDialog() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CONNECTED_PREFERENCE, false);
		editor.commit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_success_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								successDialog.dismiss();
								finish();
							}
						}).setTitle(R.string.firmware_update_success_title);
		successDialog = builder.create();
		if (!isFinishing()) {
			successDialog.show();
		}
	}

	/**
	 * Also clears the stored connection flag, and OK closes the activity.
	 */
	private void showFirmwareFailDialog() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CONNECTED_PREFERENCE, false);
		editor.commit();
		if (debug)
			Log.e("HomeActivity:", "Building failure dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_fail_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								failDialog.dismiss();
								finish();
							}
						}).setTitle(R.string.firmware_update_fail_title);
		failDialog = builder.create();
		if (!isFinishing()) {
			failDialog.show();
		}
	}

	/**
	 * Opens the support page in a browser.
	 */
	public void webHelpClicked(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://help.example/support"));
		startActivity(browserIntent);
	}

	public void addAlarm(View v) {
		// pausedBySelf keeps onPause from resuming music while the alarm dialog is open.
		pausedBySelf = true;
		Intent alarmIntent = new Intent(this, AlarmDialog.class);
		startActivityForResult(alarmIntent, REQUEST_NEW_ALARM);
	}

	/**
	 * Below Honeycomb the menu holds the screen choices. From Honeycomb on, the tabs take that
	 * role and no menu is inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.activity_main, menu);
		}
		return true;
	}

	/**
	 * Called on the ConnectThread thread once connect() succeeds. The new reader thread is what
	 * checkForConnection and the senders test for.
	 */
	private void manageConnectedSocket(BluetoothSocket socket) {
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
	}

	/**
	 * Sent once per bonded device, using the "2" frame for devices with the third or fourth dock
	 * name. The reply with byte 7 = 0xB6 continues the chain with requestFirmwareVersion.
	 */
	private void requestModelNumber() {
		if (connectedThread != null) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_MODEL_NUMBER2);
				} else {
					connectedThread.write(HexUtil.REQUEST_MODEL_NUMBER);
				}
			}
		}
	}

	/**
	 * The reply with byte 7 = 0xB4 stores the version and continues with requestHardwareVersion.
	 */
	private void requestFirmwareVersion() {
		if (connectedThread != null) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_FIRMWARE_VERSION2);
				} else {
					connectedThread.write(HexUtil.REQUEST_FIRMWARE_VERSION);
				}
			}
		}
	}

	/**
	 * The reply with byte 7 = 0xB5 stores the version and ends the chain by sending
	 * spatialization.
	 */
	private void requestHardwareVersion() {
		if (connectedThread != null) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_HARDWARE_VERSION2);
				} else {
					connectedThread.write(HexUtil.REQUEST_HARDWARE_VERSION);
				}
			}
		}
	}

	/**
	 * Opens the socket on its own thread, because connect() blocks. It hands the socket to
	 * manageConnectedSocket on success, and clears connectThread on failure so a later
	 * initializeConnection can try again.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final

			BluetoothSocket tmp = null;
			mmDevice = device;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// theUUID is the serial port profile UUID
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
					tmp = mmDevice.createRfcommSocketToServiceRecord(theUUID);
				} else {
					try {
						Method m = mmDevice.getClass().getMethod(
								"createRfcommSocket", new Class[] { int.class });
						tmp = (BluetoothSocket) m.invoke(mmDevice, 1);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						Log.e("HomeActivity:",
								"Error using reflection.  Falling back to public method.");
						tmp = mmDevice
								.createInsecureRfcommSocketToServiceRecord(theUUID);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						Log.e("HomeActivity:",
								"Error using reflection.  Falling back to public method.");
						tmp = mmDevice
								.createInsecureRfcommSocketToServiceRecord(theUUID);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						Log.e("HomeActivity:",
								"Error using reflection.  Falling back to public method.");
						tmp = mmDevice
								.createInsecureRfcommSocketToServiceRecord(theUUID);
					}
				}
				if (tmp == null) {
					if (debug)
						Log.e("HomeActivity:",
								"result from create socket was null");
				}
			} catch (IOException e) {
				Log.e("-------------->Error creating comm socket<-------------------",
						e.getMessage());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (debug)
				Log.e("HomeActivity:", "Successfully got socket: " + tmp);
			// mmSocket stays null if socket creation threw, because tmp was never assigned.
			mmSocket = tmp;
		}

		public void run() {
			// Cancel discovery because it will slow down the connection
			bluetoothAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				if (debug)
					Log.e("HomeActivity:", "About to connect to socket.");
				// Blocks until the link is up or fails.
				mmSocket.connect();
				if (debug)
					Log.e("HomeActivity:", "Connected.");
			} catch (IOException connectException) {
				if (debug)
					Log.e("Error connecting to socket:",
							connectException.getMessage());
				// Tell the user there is an error in connecting to the
				// socket, and they need to manually disconnect/connect
				if ("Service discovery failed"
						.equals(connectException.getMessage())) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBluetoothBugDialog();
						}
					});
				}
				// For these two messages the connect is tried once more on the same socket.
				// Success hands the socket over and returns, and failure shows the error dialog.
				if (connectException.getMessage().contains(
						"read failed, socket might closed or timeout, read ret")
						|| connectException.getMessage().contains(
								"Connection refused")) {
					Log.e("Trying to connect again:", "...");
					// Try the connection once more.
					try {
						mmSocket.connect();
						manageConnectedSocket(mmSocket);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showBluetoothBugDialog();
							}
						});
					}
				}
				connectException.printStackTrace();
				// The failed socket is closed and connectThread cleared, so that
				// initializeConnection can start a new attempt.
				try {
					mmSocket.close();
				} catch (IOException closeException) {
				}
				// connectThread is cleared on this thread, so initializeConnection may start a new
				// attempt.
				connectThread = null;
				return;
			}

			// Do work to manage the connection (in a separate thread)
			manageConnectedSocket(mmSocket);
		}

	}

	/**
	 * Tells the user to reconnect by hand. OK closes the activity.
	 */
	private void showBluetoothBugDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.bluetooth_bug_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						}).setTitle(R.string.bluetooth_bug_title);
		bluetoothDialog = builder.create();
		if (!isFinishing()) {
			bluetoothDialog.show();
		}

	}

	/**
	 * Asks the dock to drop the link (one request per bonded device) before the local streams and
	 * socket are closed.
	 */
	public void disconnectFromDock(View view) {
		if (connectedThread != null) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_DISCONNECT2);
				} else {
					connectedThread.write(HexUtil.REQUEST_DISCONNECT);
				}
			}
		}
		disconnect();
	}

	/**
	 * During an upload, a lost link counts as success: the pending fail check is cancelled, the
	 * progress view is reset, and the success dialog shows. Otherwise the reader is cancelled and
	 * all connection fields are cleared, so the next initializeConnection starts from scratch. The
	 * Bluetooth layout is refreshed if that screen is showing.
	 */
	public void disconnect() {
		if (updatingFirmware) {
			if (showFailSchedule != null) {
				showFailSchedule.cancel(true);
			}
			if (debug)
				Log.e("HomeActivity:",
						"Looks like dock disconnected prior to sending firmware success packet.  Assume Success.");
			if (updateProgressBar != null) {
				// Only updateProgressBar is checked, and both views are bound together in
				// findGuiElements.
				progressPreferenceView.setVisibility(View.GONE);
				updateProgressBar.setProgress(0);
			}
			updatingFirmware = false;
			showFirmwareSuccessDialog();
		} else {
			if (debug)
				Log.e("HomeActivity:",
						"Dock disconnected, cleaning up thread and connections.");
			if (connectedThread != null) {
				connectedThread.cancel();
			}
			theDock = null;
			connectThread = null;
			connectedThread = null;
			if (currentScreen == BLUETOOTH_SCREEN) {
				determineBluetoothLayoutToDisplay();
			}
		}
	}

	/**
	 * This runs on it's own thread, and all communication from here to the dock
	 * events will need to be communicated through a handler.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		/**
		 * A failed stream lookup leaves that stream null. cancel() checks for null before closing.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects because
			// member streams are final
			try {
				tmpIn = mmSocket.getInputStream();
				tmpOut = mmSocket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * Blocks on read() only while aclConnected is true. Each message sent to the handler
		 * carries its own copy of the buffer along with the byte count, so a later read cannot
		 * change a message not yet parsed. The loop ends only when the stream throws an
		 * IOException.
		 */
		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for the stream
			int bytes; // bytes returned from read()

			// Keep listening to the InputStream until an exception occurs
			while (true) {
				try {
					if (HomeActivity.aclConnected) {
						if (testingMultipleParses) {
							// Reads are only throttled while testing multiple parses.
							Thread.sleep(SLEEP_AFTER_READ);
						}
						// Read from the InputStream
						bytes = mmInStream.read(buffer);
						// Send the obtained bytes to the UI activity
						bluetoothHandler.obtainMessage(MESSAGE_READ, bytes, -1,
								buffer.clone()).sendToTarget();
					}
				} catch (IOException e) {
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/* Call this from the main activity to send data to the dock */
		public void write(byte[] bytes) {
			write(bytes, false);
		}

		/**
		 * During an upload only packets flagged as firmware go out, so EQ or request traffic
		 * cannot mix into the firmware stream.
		 */
		public void write(byte[] bytes, boolean firmwarePacket) {
			if (!updatingFirmware || firmwarePacket) {
				try {
					if (debug)
						Log.e("Sending to Dock: ",
								HexUtil.bytesToHex(bytes, bytes.length) + ":"
										+ System.currentTimeMillis());
					mmOutStream.write(bytes);
				} catch (IOException e) {
					Log.e("Kicstart write to Dock IO Exception.",
							e.getMessage());
					e.printStackTrace();
					// A write error closes this connection and clears theDock and connectThread,
					// so initializeConnection will look up the dock and open a new socket.
					cancel();
					theDock = null;
					connectThread = null;
				}
			} else {
				if (debug)
					Log.e("Firmware Update:",
							"Ignoring non-firmware packet during firmware update.");
			}
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			// Sleeps 500 ms on the calling thread, then closes the input, output and socket,
			// ignoring close errors. Closing the input stream makes the blocked read in run()
			// throw, which ends that loop.
			try {
				// Sleep a bit so there isn't any crap left in the buffer
				// when we return.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mmInStream != null) {
					mmInStream.close();
				}
				if (mmOutStream != null) {
					mmOutStream.close();
				}
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Holds the activity weakly, so queued dock messages do not keep a destroyed activity alive.
	 */
	private static class DockHandler extends Handler {
		private final WeakReference<HomeActivity> activity;

		public DockHandler(HomeActivity act) {
			this.activity = new WeakReference<HomeActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeActivity homeActivity = activity.get();
			switch (msg.what) {
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// msg.arg1 is the byte count of the read, and msg.obj is that read's private copy
				// of the buffer.
				homeActivity.parseDataFromDock(readBuf, msg.arg1);
				break;
			}
		}

	}

	/**
	 * Made during construction on the main thread, so every parse runs on the UI thread and may
	 * touch views.
	 */
	private final DockHandler bluetoothHandler = new DockHandler(this);

	/**
	 * Builds the dialog once and reuses it, so checkForConnection can test isShowing on the same
	 * instance.
	 */
	public void showPleaseWaitDialog() {
		if (pleaseWaitDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.please_wait_dialog, null);
			builder.setView(dialogView).setTitle(R.string.please_wait);
			pleaseWaitDialog = builder.create();
		}
		if (!isFinishing()) {
			pleaseWaitDialog.show();
		}
	}

	/**
	 * The row's position label gives its index in devices. Moving it up swaps it with the previous
	 * entry: moving position 2 of [A, B, C] gives [A, C, B]. The list is then renumbered, redrawn
	 * and sent to the dock. Row 0 is left alone.
	 */
	public void deviceUpClicked(View view) {
		RelativeLayout parent = (RelativeLayout) view.getParent();
		TextView positionTextView = (TextView) parent
				.findViewById(R.id.tv_device_position);
		int currentPosition = Integer.parseInt(positionTextView.getText()
				.toString());
		if (currentPosition > 0) {
			AndroidDevice mover = devices.remove(currentPosition);
			devices.add(currentPosition - 1, mover);
			updatePositions(devices);
			updateBluetoothDeviceList();
			sendDeviceOrderToDock();
		}
	}

	/**
	 * Renumbers from 0 in list order, so each device's position matches its index again after a
	 * move.
	 */
	private void updatePositions(List<AndroidDevice> devices) {
		int i = 0;
		for (AndroidDevice device : devices) {
			device.setPosition(i++);
		}
	}

	/**
	 * The last row cannot move down. Moving position 0 of [A, B, C] down gives [B, A, C].
	 */
	public void deviceDownClicked(View view) {
		RelativeLayout parent = (RelativeLayout) view.getParent();
		TextView positionTextView = (TextView) parent
				.findViewById(R.id.tv_device_position);
		int currentPosition = Integer.parseInt(positionTextView.getText()
				.toString());
		if (currentPosition < devices.size() - 1) {
			AndroidDevice mover = devices.remove(currentPosition);
			devices.add(currentPosition + 1, mover);
			updatePositions(devices);
			updateBluetoothDeviceList();
			sendDeviceOrderToDock();
		}
	}

	/**
	 * Moves the row to the front: position 2 of [A, B, C] gives [C, A, B].
	 */
	public void deviceTopClicked(View view) {
		RelativeLayout parent = (RelativeLayout) view.getParent();
		TextView positionTextView = (TextView) parent
				.findViewById(R.id.tv_device_position);
		int currentPosition = Integer.parseInt(positionTextView.getText()
				.toString());
		if (currentPosition > 0) {
			AndroidDevice mover = devices.remove(currentPosition);
			devices.add(0, mover);
			updatePositions(devices);
			updateBluetoothDeviceList();
			sendDeviceOrderToDock();
		}
	}

	/**
	 * A new adapter is set on each update. Nothing is drawn when the Bluetooth screen's list is
	 * not bound.
	 */
	public void updateBluetoothDeviceList() {
		if (debug)
			Log.e("HomeActivity:",
					"We have device list from dock.  Updating display");
		if (deviceListView != null) {
			deviceListView.setAdapter(new AndroidDeviceAdapter(this,
					R.layout.android_device_item, devices));
		}
		if (debug)
			Log.e("HomeActivity:", "Device List Updated.");
	}

	/**
	 * Handles input from the dock and updates the GUI appropriately.
	 */
	private void parseDataFromDock(byte[] data, int totalSize) {
		if (data != null) {
			// When one read holds several packets, the first is parsed with firstPacketLength as
			// its size and the rest through this same method, which parses each packet once.
			if (HexUtil.checkForMultiplePackets(data, totalSize)) {
				byte[] firstHalf = HexUtil.getFirstPacketFromData(data, totalSize);
				data = HexUtil.getRemainingPackets(data, firstPacketLength, totalSize);
				parseDataFromDock(firstHalf, firstPacketLength);
				parseDataFromDock(data, data.length);
				return;
			}
			// Frames shorter than 8 bytes are ignored, because the switch reads bytes 4, 6 and 7.
			if (data.length < 8) {
				return;
			}
			if (debug) {
				int length;
				if (totalSize > data.length) {
					length = data.length;
				} else {
					length = totalSize;
				}
			    Log.i("Parsing after multiple check:", HexUtil.bytesToHex(data, length) + ":"
		                + data[7]);
				Log.i("Processing bytes:", data[4] + " " + data[6] + " " + data[7]);
			}
			// Byte 4 selects the reply group. Only 0x41, the ack, and 0x42, the data replies, do
			// any work here.
			switch (data[4]) {
			case 0x38:
			    Log.e("Processing: ", "Made it to 0x38");
				break;
			case 0x41:
                Log.e("Processing: ", "Made it to 0x41");
				if (data[6] == 0x43) {
				    Log.e("Processing: ", "Made it to 0x43");
					// A frame with byte 6 = 0x43 and byte 7 = 0x78 is what this code treats as an
					// ack. It clears the upload gate and advances the EQ chain.
					if (data[7] == 0x78) {
						ackReceived();
						if (debug)
							Log.i("HomeActivity:",
									"ACK successfully received from dock");
						switch (lastEqCommandSent) {
						case SPATIALIZATION_COMMAND:
							lastEqCommandSent = -1;
							// A spatialization packet sent by the app starts the band upload, but
							// only while shouldUpdateEQ is true. One sent from the slider sets
							// userChangedSpatialization, so its ack only clears that flag, sends
							// no bands and leaves no upload running.
							if (!userChangedSpatialization) {
								if (debug)
									Log.i("HomeActivity:",
											"Spatialization change from app, NOT user.");
								if (shouldUpdateEQ) {
									if (debug)
										Log.i("HomeActivity:", "Updating EQ.");
									lastEqCommandSent = EQ_COMMAND_1;
									sendFiftyValueToDock(eqValues.get(EQ_COMMAND_1));
								}
							}
							userChangedSpatialization = false;
							break;
						// Each band's ack sends the next band from eqValues and records it. The
						// chain therefore runs 1 to 8 strictly in order, one frame waiting for its
						// ack at a time.
						case EQ_COMMAND_1:
							lastEqCommandSent = EQ_COMMAND_2;
							sendOneHundredValueToDock(eqValues.get(EQ_COMMAND_2));
							break;
						case EQ_COMMAND_2:
							lastEqCommandSent = EQ_COMMAND_3;
							sendTwoFiftyValueToDock(eqValues.get(EQ_COMMAND_3));
							break;
						case EQ_COMMAND_3:
							lastEqCommandSent = EQ_COMMAND_4;
							sendFiveHundredValueToDock(eqValues.get(EQ_COMMAND_4));
							break;
						case EQ_COMMAND_4:
							lastEqCommandSent = EQ_COMMAND_5;
							sendOneKValueToDock(eqValues.get(EQ_COMMAND_5));
							break;
						case EQ_COMMAND_5:
							lastEqCommandSent = EQ_COMMAND_6;
							sendFiveKValueToDock(eqValues.get(EQ_COMMAND_6));
							break;
						case EQ_COMMAND_6:
							lastEqCommandSent = EQ_COMMAND_7;
							sendTenKValueToDock(eqValues.get(EQ_COMMAND_7));
							break;
						case EQ_COMMAND_7:
							lastEqCommandSent = EQ_COMMAND_8;
							sendSixteenKValueToDock(eqValues.get(EQ_COMMAND_8));
							break;
						case EQ_COMMAND_8:
							lastEqCommandSent = -1;
							// After band 8 is acked, the chain stops, and shouldUpdateEQ stays
							// false until the next connect or preset load.
							shouldUpdateEQ = false;
							if (debug)
								Log.e("HomeActivity:",
										"Home screen should be loaded....no more stuff.");
							break;
						}
					}
				}
				break;
			case 0x42:
                Log.e("Processing: ", "Made it to 0x42");
				// Every reply below reads data[8]. Checking totalSize as well as data.length keeps
				// bytes left in the read buffer by an earlier, longer read from being parsed.
				if (totalSize > 8 && data.length > 8) {
					// A 0xF1 reply is a failed update. Any success dialog is replaced, and the
					// delayed success check is cancelled.
					if (data[7] == (byte) 0xF1) {
						// Check for failure from firmware update command
						if (successDialog != null && successDialog.isShowing()) {
							successDialog.dismiss();
						}
						if (showFailSchedule != null) {
							showFailSchedule.cancel(true);
						}
						showFirmwareFailDialog();
						if (debug)
							Log.i("Firmware Update Failure", "BEEEEEEEEEP");

					}
					// A 0xF3 reply ends the upload as a success, and the progress view is reset.
					if (data[7] == (byte) 0xF3) {
						if (updateProgressBar != null) {
							progressPreferenceView.setVisibility(View.GONE);
							updateProgressBar.setProgress(0);
						}
						updatingFirmware = false;
						showFirmwareSuccessDialog();
					}
					// 8th byte, signifies the command so respond accordingly
					if (data[7] == (byte) 0x83) { // Received bass value from
													// the dock
						if (debug)
							Log.i("Received Bass Value: ",
									Integer.toString(data[8]));
						// Sets the bass slider from byte 8 and moves the chain on to the model
						// number.
						bassSeekBar.setProgress(data[8]);
						if (debug)
							Log.i("HomeActivity:", "Bass value is now: "
									+ bassSeekBar.getProgress());
						requestModelNumber();
					}
					// The treble reply stops the 5-second retry in setBassAndTreble, sets the
					// slider from byte 8, and requests bass once per bonded device.
					if (data[7] == (byte) 0x82) {
						trebleReceived = true;
						if (debug)
							Log.i("Received Treble Value: ",
									Integer.toString(data[8]));
						trebleSeekBar.setProgress(data[8]);
						for (BluetoothDevice device : getAllPairedDevices()) {
							if (DOCK_NAME3.equals(device.getName())
									|| DOCK_NAME4.equals(device.getName())) {
								connectedThread
										.write(HexUtil.REQUEST_BASS2);
							} else {
								connectedThread.write(HexUtil.REQUEST_BASS);
							}
						}
					}
					// A device entry holds index (byte 8), id (byte 9), name length (byte 10) and
					// the name from byte 11. Index 0 starts a new list, and id 0 ends it.
					if (data[7] == (byte) 0x90 && data.length > 10) {
						int index = data[8];
						int id = data[9];
						int nameSize = data[10];
						if (index == 0) {
							if (debug)
								Log.e("HomeActivity:",
										"First device received.  Initializing ArrayList");
							devices = new ArrayList<AndroidDevice>();
							ignoreDevices = false;
						}
						if (!ignoreDevices) {
							// The terminator entry redraws the list and stops the retry in
							// populateDeviceList.
							if (id == 0) {
								ignoreDevices = true;
								if (debug)
									Log.e("HomeActivity:",
											"Last device received.  Updating Array Adapater.");
								updateBluetoothDeviceList();
								deviceListRecieved = true;
							} else if (nameSize >= 0
									&& nameSize <= data.length - 11) {
								// The name length must fit in the frame. For example, a length of
								// 5 reads bytes 11 to 15.
								AndroidDevice device = new AndroidDevice();
								device.setId(id);
								device.setPosition(index);
								device.setName(new String(data, 11, nameSize));
								if (debug)
									Log.i("Received Device Name:",
											device.getName());
								if (devices == null) {
									devices = new ArrayList<AndroidDevice>();
								}
								devices.add(devices.size(), device);
								// The list is also redrawn when the seventh entry (index 6)
								// arrives, the most this code expects.
								if (index == (MAX_NUMBER_OF_PAIRED_DEVICES - 1)) {
									updateBluetoothDeviceList();
								}
							}
						}
					}
					if (data[7] == (byte) 0xB6) {
						try {
							// The model text runs from byte 8 for totalSize - 10 bytes and is
							// trimmed. For example, a 20-byte reply gives 10 characters, bytes 8
							// to 17.
							if (totalSize >= 10 && totalSize - 2 <= data.length) {
								MODEL_PREFERENCE = String.format("%s",
										new String(data, 8, (totalSize - 10)))
										.trim();
								if (debug)
									Log.i("ModelNumber: ", MODEL_PREFERENCE);
							}

						} catch (StringIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
						// The firmware version is requested even when the model could not be read.
						requestFirmwareVersion();
					}
					if (data[7] == (byte) 0xB5 && data.length > 10) {
						int majorVersion = data[8];
						int minorVersion = data[9];
						int revision = data[10];
						// Each part is a signed byte, so a value above 127 would print as
						// negative.
						HARDWARE_PREFERENCE = String.format(Locale.ENGLISH,
								"%d.%d.%d", majorVersion, minorVersion,
								revision);
						if (debug)
							Log.i("Hardware Version: ", HARDWARE_PREFERENCE);
						setSpatialization();
					}
					if (data[7] == (byte) 0xB4 && data.length > 10) {
						int majorVersion = data[8];
						int minorVersion = data[9];
						int revision = data[10];
						// Stored as major.minor.revision, the form isFileNameNewer parses.
						FIRMWARE_PREFERENCE = majorVersion + "." + minorVersion
								+ "." + revision;
						if (debug)
							Log.i("Firmware Version: ", FIRMWARE_PREFERENCE);
						requestHardwareVersion();
					}
					if (data[7] == (byte) 0x92) {
						autoConnectRecieved = true;
						// A zero byte 8 means auto connect is off, and any other value means on.
						if (data[8] == 0x00) {
							autoConnectToggleButton.setChecked(false);
						} else {
							autoConnectToggleButton.setChecked(true);
						}
						// The device list is emptied, then requested only if the user has kept the
						// device list setting on.
						devices = new ArrayList<AndroidDevice>();
						if (showDeviceList) {
							populateDeviceList();
						}
					}
				}
				break;
			default:
                Log.e("Processing: ", "Made it to default");
			    break;
			}
		}
	}

	/**
	 * The alarm loader reads the alarm provider, and the audio loader reads titles from external
	 * media for the tone spinner. Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case ALARM_LOADER_ID:
			loader = new CursorLoader(this, Alarm.CONTENT_URI,
					new String[] { "_id", "hour", "minute", "name",
							"repeatType", "tone", "enabled" }, null, null,
					null);
			break;
		case AUDIO_MEDIA_LOADER_ID:
			loader = new CursorLoader(this,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { "_id", "title" }, null, null, null);
			break;
		}
		return loader;
	}

	/**
	 * Each cursor goes to its own adapter by loader id.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case ALARM_LOADER_ID:
			alarmCursorAdapter.swapCursor(cursor);
			break;
		case AUDIO_MEDIA_LOADER_ID:
			mediaCursorAdapter.swapCursor(cursor);
			break;
		}
	}

	/**
	 * Only the alarm adapter's cursor is released here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		alarmCursorAdapter.swapCursor(null);
	}

	/**
	 * Opens the options dialog with the row's id and position, which come back in
	 * onActivityResult. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		pausedBySelf = true;
		Intent alarmOptionsIntent = new Intent(this, AlarmOptionsDialog.class);
		alarmOptionsIntent.putExtra(ID, id);
		alarmOptionsIntent.putExtra("position", position);
		startActivityForResult(alarmOptionsIntent, REQUEST_ALARM_OPTIONS);
		return false;
	}

	/**
	 * Creates its fragment on the first select, tagged with the screen number, and later attaches
	 * or detaches the same instance. Selecting a tab also sets the static currentScreen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class TabListener<T extends Fragment> implements
			ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final Class<T> mClass;
		private final int fragmentType;

		public TabListener(Activity activity, int type, Class<T> clz) {
			mActivity = activity;
			fragmentType = type;
			mClass = clz;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			if (mFragment == null) {

				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				ft.add(android.R.id.content, mFragment,
						Integer.toString(fragmentType));
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}
			currentScreen = fragmentType;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// Detach the fragment, because another one is being attached
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}

	/**
	 * A checked random box disables the tone spinner, because a random tone ignores the chosen
	 * one.
	 */
	public void setMediaSpinnerEnabled(View v) {
		View root = (View) v.getParent();
		CheckBox cb = (CheckBox) v;
		Spinner mediaSpinner = (Spinner) root.findViewById(R.id.spnr_alarm_tone);
		if (cb.isChecked()) {
			mediaSpinner.setEnabled(false);
		} else {
			mediaSpinner.setEnabled(true);
		}
	}

	/**
	 * Writes the expanded row's name, repeat days, enabled state and tone back to alarm editId,
	 * then schedules or removes its system alarm and collapses the row.
	 */
	public void saveAlarmUpdates(View view) {
		View root = (View) view.getParent();
		EditText alarmName = (EditText) root.findViewById(R.id.et_alarm_name);
		Spinner mediaSpinner = (Spinner) root.findViewById(R.id.spnr_alarm_tone);
		Button sundayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_su);
		Button mondayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_mo);
		Button tuesdayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_tu);
		Button wednesdayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_we);
		Button thursdayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_th);
		Button fridayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_fr);
		Button saturdayButton = (Button) root.findViewById(R.id.btn_alarm_repeat_sa);
		ToggleButton onOffToggleButton = (ToggleButton) root
				.findViewById(R.id.tbtn_alarm_on_off);
		CheckBox randomCheckbox = (CheckBox) root.findViewById(R.id.cb_random_tone);

		ContentValues alarmValues = new ContentValues();
		alarmValues.put("name", alarmName.getText().toString());
		// Days are read from each button's "ON" tag and joined in week order, for example Monday
		// and Friday give "MO FR ". SA is added without a trailing space.
		StringBuffer buff = new StringBuffer();
		if ("ON".equals(sundayButton.getTag()))
			buff.append("SU ");
		if ("ON".equals(mondayButton.getTag()))
			buff.append("MO ");
		if ("ON".equals(tuesdayButton.getTag()))
			buff.append("TU ");
		if ("ON".equals(wednesdayButton.getTag()))
			buff.append("WE ");
		if ("ON".equals(thursdayButton.getTag()))
			buff.append("TH ");
		if ("ON".equals(fridayButton.getTag()))
			buff.append("FR ");
		if ("ON".equals(saturdayButton.getTag()))
			buff.append("SA");
		alarmValues.put("repeatType", buff.toString());
		if (onOffToggleButton.isChecked()) {
			alarmValues.put("enabled", 1);
		} else {
			alarmValues.put("enabled", 0);
		}
		long id;
		// A random tone is stored as -1. Otherwise the spinner's selected media id is stored as
		// text.
		if (randomCheckbox.isChecked()) {
			id = -1;
		} else {
			id = mediaSpinner.getSelectedItemId();
		}
		alarmValues.put("tone", Long.toString(id));
		Uri alarmUri = ContentUris.withAppendedId(Alarm.CONTENT_URI, editId);
		getContentResolver().update(alarmUri, alarmValues, null, null);
		if (onOffToggleButton.isChecked()) {
			AlarmUtil.createSystemAlarm(alarmUri, this);
		} else {
			AlarmUtil.removeSystemAlarm(editId, this);
		}
		cancelAlarmUpdates(view);
	}

	public void cancelAlarmUpdates(View view) {
		// -1 collapses every row.
		alarmCursorAdapter.setExpandedPosition(-1);
		alarmCursorAdapter.notifyDataSetChanged();
	}

	/**
	 * The tag, not the colour, is what saveAlarmUpdates reads. "ON" shows green and "OFF" shows
	 * white.
	 */
	public void repeatButtonPressed(View view) {
		Button b = (Button) view;
		if ("ON".equals(b.getTag())) {
			b.setTextColor(Color.WHITE);
			b.setTag("OFF");
		} else {
			b.setTextColor(Color.rgb(0, 204, 0));
			b.setTag("ON");
		}
	}

	/**
	 * The row's tag holds the alarm id as a Long. The system alarm is changed before the row is
	 * updated.
	 */
	public void toggleAlarmEnabled(View view) {
		View item = (View) view.getParent();
		long id = (Long) item.getTag();
		ToggleButton onOffToggleButton = (ToggleButton) item
				.findViewById(R.id.tbtn_alarm_on_off);
		ContentValues values = new ContentValues();
		Uri alarmUri = ContentUris.withAppendedId(Alarm.CONTENT_URI, id);
		if (onOffToggleButton.isChecked()) {
			values.put("enabled", 1);
			AlarmUtil.createSystemAlarm(alarmUri, this);
		} else {
			values.put("enabled", 0);
			AlarmUtil.removeSystemAlarm(id, this);
		}
		getContentResolver().update(alarmUri, values, null, null);
	}

	@Override
	protected void onResume() {
		if (debug)
			Log.e("HomeActivity:",
					"----------------->On Resume<---------------");
		// theActivity is set before anything else, so reconnect can reach this instance while it
		// is resumed.
		theActivity = this;
		// aclConnected is re-read here, on every resume.
		getAclConnectedFromPreferences();
		pauseMusicIfNeeded();
		super.onResume();
		if (debug)
			Log.e("HomeActivity:",
					"------------------>completely resumed<-------------------");
	}

	/**
	 * Acts only when shouldPause is set and music is playing. It sends the stock music player's
	 * pause command as a broadcast.
	 */
	public void pauseMusicIfNeeded() {
		if (shouldPause) {
			if (debug)
				Log.e("HomeActivity:",
						"Checking to see if music is playing.");
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager.isMusicActive()) {
				if (debug)
					Log.e("HomeActivity:",
							"Music is Active, attempting to pause");
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendBroadcast(i);
				if (debug)
					Log.e("HomeActivity", "Music should be paused.");
			}
		}
	}

	/**
	 * Acts only when shouldPause is set and no music is playing. It sends the play command
	 * broadcast.
	 */
	public void resumeMusicIfNeeded() {
		if (shouldPause) {
			if (debug)
				Log.e("HomeActivity:",
						"Checking to see if music is paused.");
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (!mAudioManager.isMusicActive()) {
				if (debug)
					Log.e("HomeActivity:",
							"Music is NOT active, attempting to play.");
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "play");
				sendBroadcast(i);
				if (debug)
					Log.e("HomeActivity:", "Music should be playing.");
			}
		}
	}

	@Override
	protected void onPause() {
		if (debug)
			Log.e("HomeActivity:",
					"----------------->On Pause<---------------");
		// theActivity is cleared, so reconnect's later checks find no activity while this one is
		// paused.
		theActivity = null;
		// Music resumes when the user leaves the app, but not while one of this app's dialog
		// activities is in front.
		if (!pausedBySelf) {
			resumeMusicIfNeeded();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
        if (debug)
			Log.e("HomeActivity:",
					"----------------->On Stop<---------------");
		super.onStop();
	}

	public void postToFacebook(View view) {
		pausedBySelf = true;
		// The last track text from songInformationReceiver is passed to the posting activity.
		// Without a network, a dialog shows instead.
		if (isNetworkConnectionAvailable()) {
			Intent i = new Intent(this, FacebookActivity.class);
			i.putExtra(HomeActivity.SONG_INFORMATION_EXTRA, songInformation);
			startActivityForResult(i, REQUEST_POST_FACEBOOK);
		} else {
			showNoNetworkConnectionDialog();
		}
	}

	private void showNoNetworkConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_network_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								noNetworkDialog.dismiss();
							}
						}).setTitle(R.string.no_network_title);
		noNetworkDialog = builder.create();
		if (!isFinishing()) {
			noNetworkDialog.show();
		}

	}

	/**
	 * A connecting network counts as available too. No active network returns false.
	 */
	private boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
	}

	/**
	 * The dialog can only be closed with Yes or No, and each button calls its own handler method.
	 */
	protected AlertDialog showQuestionDialog(String question) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						positiveDialogButtonPressed();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						negativeDialogButtonPressed();
					}
				});

		return builder.create();
	}

	/**
	 * With a socket, sends the reset request once per bonded device, clears the stored connection
	 * flag, and shows an info dialog whose OK closes the activity. Without a socket, it only says
	 * the dock is not connected.
	 */
	public void factoryReset() {
		if (connectedThread != null) {
			for (BluetoothDevice device : getAllPairedDevices()) {
				if (DOCK_NAME3.equals(device.getName())
						|| DOCK_NAME4.equals(device.getName())) {
					connectedThread.write(HexUtil.REQUEST_FIRMWARE_RESET2);
				} else {
					connectedThread.write(HexUtil.REQUEST_FIRMWARE_RESET);
				}
			}
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(CONNECTED_PREFERENCE, false);
			editor.commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.factory_reset_info)
					.setTitle(R.string.pref_reset_title);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});
			factoryResetDialog = builder.create();
			if (!isFinishing()) {
				factoryResetDialog.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.not_connected_message).setTitle(
					R.string.not_connected_title);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			factoryResetDialog = builder.create();
			if (!isFinishing()) {
				factoryResetDialog.show();
			}
		}
	}

	protected void positiveDialogButtonPressed() {
		if (questionDialog.isShowing()) {
			questionDialog.dismiss();
		}
		// Deletes the preset that is selected at the time the user confirms.
		deletePreset(getSelectedPresetId());
	}

	protected void negativeDialogButtonPressed() {
		if (questionDialog.isShowing()) {
			questionDialog.dismiss();
		}
	}

	/**
	 * The user_created = 1 condition means a built-in preset is never deleted. Preset 1 is loaded
	 * afterwards, and a missing preset 1 falls back to doReset.
	 */
	protected void deletePreset(long id) {
		getContentResolver().delete(
				ContentUris.withAppendedId(Preset.CONTENT_URI,
						id), "user_created = 1",
				null);
		loadPresetToUi(1l);
	}

	/**
	 * The upload task sets this flag before each write, and ackReceived clears it on the UI
	 * thread. Synchronizing both sides makes the change visible across the two threads.
	 */
	private synchronized void waitForAck() {
		waitForAck = true;
	}

	private synchronized void ackReceived() {
		waitForAck = false;
	}

	private synchronized boolean shouldWaitForAck() {
		return waitForAck;
	}

	/**
	 * Reached 10 seconds after the upload unless a 0xF1 reply cancels it first, and it shows only
	 * the success dialog.
	 */
	private void wasItSuccessOrFailure() {
		showFirmwareSuccessDialog();
	}

	/**
	 * The progress row is shown before the task starts. The task itself sets updatingFirmware.
	 */
	public void updateFirmware() {
		if (progressPreferenceView != null) {
			progressPreferenceView.setVisibility(View.VISIBLE);
		}
		new UpdateFirmwareTask().execute("");
	}

	/**
	 * Uploads the bundled firmware asset in 128-byte packets. Each packet waits for the previous
	 * packet's ack, and after the last one comes an end packet. The result is the file size, or -1
	 * on any error.
	 */
	private class UpdateFirmwareTask extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... urls) {
			int sizeOfInputFile = -1;
			// Set on the background thread at the very start, so writes from the UI side are
			// dropped from here until onPostExecute.
			updatingFirmware = true;
			btStateChanged = false;
			AssetFileDescriptor descriptor = null;
			try {
				descriptor = getAssets().openFd(
						"firmware/" + getFirmwareFileName());
				if (descriptor != null) {
					if (debug)
						Log.e("Firmware:", String.format("File size: %d",
								descriptor.getLength()));
					sizeOfInputFile = (int) descriptor.getLength();
					byte[] inputBuffer = new byte[sizeOfInputFile];
					int sizeOfOutputBuffer = 0;
					if (MODEL_PREFERENCE.contains("41iK5BTL")
							|| MODEL_PREFERENCE.contains("41iK5BT2V2")) {
						sizeOfOutputBuffer = 141;
					} else {
						sizeOfOutputBuffer = 138;
					}
					byte[] outputBuffer = new byte[sizeOfOutputBuffer];
					int outputSequenceNumber = 0;
					// Integer division: a 1024-byte file gives 8 packets.
					int numberOfPackets = sizeOfInputFile / 128;
					if (connectedThread != null) {
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						InputStream is = descriptor.createInputStream();
						DigestInputStream dis = new DigestInputStream(is, md5);
						// The file is read into memory in one call, and the digest is updated as
						// the bytes pass through.
						dis.read(inputBuffer, 0, sizeOfInputFile);
						dis.close();
						byte[] digest = md5.digest();
						if (debug)
							Log.e("Start Firmware Send:", HexUtil.bytesToHex(
									HexUtil.REQUEST_FIRMWARE_START,
									HexUtil.REQUEST_FIRMWARE_START.length));
						// The flag is set before the start packet, so the first data packet waits
						// for the start packet's ack.
						waitForAck();
						if (MODEL_PREFERENCE.contains("41iK5BTL")
								|| MODEL_PREFERENCE.contains("41iK5BT2V2")) {
							connectedThread.write(
									HexUtil.REQUEST_FIRMWARE_START2, true);
						} else {
							connectedThread.write(
									HexUtil.REQUEST_FIRMWARE_START, true);
						}
						for (int i = 0; i < sizeOfInputFile; i += 128) {
							byte[] sendBuff = HexUtil.getFirmwareDataPacket(
									inputBuffer, i, 128);
							// The last packet is cut to what remains plus the frame's extra bytes.
							// A 1000-byte file ends at i = 896 with 104 bytes left, giving 114
							// bytes, or 117 in the "2" frame.
							if ((i + 128) >= sizeOfInputFile) {
								if (debug) {
									Log.e("Last packet is here:",
											">>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
									Log.e("Here are some calcumacations:", String.format("I think the last byte will be: %d.  If so, The last byte is: %s and the first 0x00 would be: %s", sizeOfInputFile - i, sendBuff[sizeOfInputFile - i - 1], sendBuff[sizeOfInputFile - i]));
								}
								if (MODEL_PREFERENCE.contains("41iK5BTL")
										|| MODEL_PREFERENCE.contains("41iK5BT2V2")) {
									sendBuff = HexUtil.truncateByteArray(sendBuff, sizeOfInputFile - i + 13);
								} else {
									sendBuff = HexUtil.truncateByteArray(sendBuff, sizeOfInputFile - i + 10);
								}
								if (debug) {
									Log.e("Truncated data:", HexUtil.bytesToHex(sendBuff, sendBuff.length));
								}
							}
							// The checksum is set after any cut, so it covers the final length.
							sendBuff = HexUtil.setChecksum(sendBuff);
							if (debug)
								Log.e("After Checksum("
										+ outputSequenceNumber + "):",
										HexUtil.bytesToHex(sendBuff, sendBuff.length));
							// Spins on this background thread until the ack for the previous
							// packet clears the flag.
							while (shouldWaitForAck()) {
							}
							waitForAck();
							connectedThread.write(sendBuff, true);
							outputSequenceNumber += 1;
							// With a 1024-byte file the bar reads 12, 25, 37, 50, 62, 75, 87 and
							// 100 after each packet.
							publishProgress((int) (((double) outputSequenceNumber / numberOfPackets) * 100));
						}
						if (debug) {
							Log.e("MD5 of input file: ", HexUtil.bytesToHex(digest, digest.length));
						}
						if (debug && (MODEL_PREFERENCE.contains("41iK5BTL")
										|| MODEL_PREFERENCE.contains("41iK5BT2V2"))) {
							Log.e("Final (end) packet:", HexUtil.bytesToHex(
									HexUtil.getFirmwareEndPacket(),
									14));
						} else if (debug) {
							Log.e("Final (end) packet:", HexUtil.bytesToHex(
									HexUtil.getFirmwareEndPacket(),
									10));
						}
						// The end packet goes out right after the last data packet, flagged as
						// firmware so write accepts it.
						connectedThread.write(HexUtil.getFirmwareEndPacket(), true);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				sizeOfInputFile = -1;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				sizeOfInputFile = -1;
			} catch (Exception e) {
				e.printStackTrace();
				sizeOfInputFile = -1;
			} finally {
				// Closing the descriptor closes the stream read from it too.
				try {
					if (descriptor != null) {
						descriptor.close();
					}
				} catch (IOException e) {
				}
			}
			return (long) sizeOfInputFile;
		}

		/**
		 * Runs on the UI thread. It does nothing if the update screen's bar was never bound.
		 */
		protected void onProgressUpdate(Integer... progress) {
			if (updateProgressBar != null) {
				updateProgressBar.setProgress(progress[0]);
			}
		}

		/**
		 * Runs on the UI thread after the upload. A result of -1 means the firmware could not be
		 * read or sent, and the failure dialog shows at once. Otherwise the success dialog shows
		 * 10 seconds later unless a 0xF1 reply cancels showFailSchedule first. Because
		 * updatingFirmware is cleared here, disconnect() treats a disconnect as success only while
		 * the upload is still running.
		 */
		protected void onPostExecute(Long result) {
			updatingFirmware = false;
			if (result < 0) {
				showFirmwareFailDialog();
				return;
			}
			ScheduledExecutorService ex = Executors
					.newScheduledThreadPool(5);
			showFailSchedule = ex.schedule(new Runnable() {
				@Override
				public void run() {
					if (debug) {
						Log.e("HomeActivity:",
								"No response from Dock after 10 seconds...checking for connection.");
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wasItSuccessOrFailure();
						}
					});
				}
			}, 10, TimeUnit.SECONDS);
			ex.shutdown();
		}
	}

	/**
	 * Lists assets/firmware and returns the first .jpg whose name fits the model: IK5BT2V2 files
	 * for models containing "41iK5BT2V2", IK5BT2 but not V2 for "40iK5BT2", IK5BTL for "41iK5BTL",
	 * and otherwise a file with none of these. Returns null when nothing fits or the listing
	 * fails.
	 */
	public String getFirmwareFileName() {
		try {
			String[] assets = getAssets().list("firmware");
			for (int i = 0; i < assets.length; i++) {
				if (MODEL_PREFERENCE.contains("41iK5BT2V2")) {
					if (assets[i].contains("IK5BT2V2") && assets[i].endsWith(".jpg")) {
						return assets[i];
					}
				} else if (MODEL_PREFERENCE.contains("40iK5BT2")) {
					if (assets[i].contains("IK5BT2") && !assets[i].contains("IK5BT2V2") && assets[i].endsWith(".jpg")) {
						return assets[i];
					}
				} else if (MODEL_PREFERENCE.contains("41iK5BTL")) {
					if (assets[i].contains("IK5BTL") && assets[i].endsWith(".jpg")) {
						return assets[i];
					}
				} else {
					if (!assets[i].contains("IK5BT2") && !assets[i].contains("IK5BTL") && assets[i].endsWith(".jpg")) {
						return assets[i];
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * False when no firmware file fits the model. Otherwise the file and dock versions are
	 * compared.
	 */
	public boolean newFirmwareAvailable() {
		String fileFirmware = getFirmwareFileName();
		if (fileFirmware != null) {
			return isFileNameNewer(fileFirmware);
		}
		return false;
	}

	/**
	 * Pulls the three numbers from the matching file name, so a name containing IK5BT2_V1_2_3.jpg
	 * gives "1.2.3". Returns an empty string when the pattern does not match.
	 */
	public String getFirmwareFileVersion() {
		Pattern p;
		if (MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			p = Pattern.compile("IK5BT2V2_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else if (MODEL_PREFERENCE.contains("40iK5BT2")) {
			p = Pattern.compile("IK5BT2_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else if (MODEL_PREFERENCE.contains("41iK5BTL")) {
			p = Pattern.compile("IK5BTL_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else {
			p = Pattern.compile("IK5BT_V(\\d+)_(\\d+)_(\\d+).jpg");
		}
		Matcher m = p.matcher(getFirmwareFileName());
		
		
		if (m.find()) {
			String major = m.group(1);
			String minor = m.group(2);
			String revision = m.group(3);
			return String.format("%s.%s.%s", major, minor, revision);
		}
		return "";
	}

	/**
	 * Compares the file version with the dock's version part by part: major, then minor, then
	 * revision. For example, file 2.1.0 against dock 2.0.9 is true at minor, and equal versions
	 * give false. False also when either string lacks three numbers or a number does not fit an
	 * int.
	 */
	public boolean isFileNameNewer(String file) {
		Pattern p;
		if (MODEL_PREFERENCE.contains("41iK5BT2V2")) {
			p = Pattern.compile("IK5BT2V2_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else if (MODEL_PREFERENCE.contains("40iK5BT2")) {
			p = Pattern.compile("IK5BT2_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else if (MODEL_PREFERENCE.contains("41iK5BTL")) {
			p = Pattern.compile("IK5BTL_V(\\d+)_(\\d+)_(\\d+).jpg");
		} else {
			p = Pattern.compile("IK5BT_V(\\d+)_(\\d+)_(\\d+).jpg");
		}
		Matcher m = p.matcher(file);
		if (m.find()) {
			String major = m.group(1);
			String minor = m.group(2);
			String revision = m.group(3);
			if (debug)
				Log.e("Comparing:",
						String.format(
								"Binary file:  %s.%s.%s, Loaded onto Dock: %s",
								major, minor, revision, FIRMWARE_PREFERENCE));
			// FIRMWARE_PREFERENCE must already hold the dock's major.minor.revision from the 0xB4
			// reply. Until then this match fails and no update is offered.
			p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
			m = p.matcher(FIRMWARE_PREFERENCE);
			if (m.find()) {
				try {
					if (Integer.parseInt(major) > Integer.parseInt(m.group(1))) {
						return true;
					} else if (Integer.parseInt(major) == Integer.parseInt(m
							.group(1))) {
						if (Integer.parseInt(minor) > Integer.parseInt(m
								.group(2))) {
							return true;
						} else if (Integer.parseInt(minor) == Integer
								.parseInt(m.group(2))) {
							if (Integer.parseInt(revision) > Integer
									.parseInt(m.group(3))) {
								return true;
							}
						}
					}
				} catch (NumberFormatException x) {
					return false;
				}
			}
		}
		return false;
	}

}
