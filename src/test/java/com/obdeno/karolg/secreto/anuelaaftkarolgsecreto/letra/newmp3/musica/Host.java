/*
 * Plays the system's part in Robolectric tests. Each Host, in its constructor, resets the local
 * broadcast manager and the media setup. open and tap drive the launcher's list and make
 * AudioService reachable through bindService. service keeps one instance per service class, so
 * starts, binds and direct calls all reach the same object. Starts the app asks for are only
 * queued and run when startServices or await is called; await also idles the main looper, so
 * posted work and broadcasts happen inside it.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The system's part under Robolectric, which records service starts and binds without acting on
 * them: it runs each started service on one instance per class, hands bound services' binders
 * to the binders, and runs the main looper while a test waits.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name; an entry lasts until destroy removes it.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Counts up across all starts, so each onStartCommand gets a distinct start id.
	 */
	private int startId;

	/**
	 * A new process, on a device with its external storage mounted, on which every source plays
	 * for a second. The local broadcasts of the screens and services of an earlier test in this
	 * JVM go with their process.
	 */
	public Host() {
		try {
			// Clears LocalBroadcastManager's static instance, so the next getInstance builds a new
			// manager without earlier tests' receivers.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The launcher's screen, started as the system starts an app. */
	public Activity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first launcher activity in the app's package.
		String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
		return start(launch.setClassName(app, launcher));
	}

	/** Taps the title in the launcher's list and starts the screen it opens, with the services it binds. */
	public Activity open(Activity launcher, String title) {
		return start(tap(launcher, title));
	}

	/** Taps the title in the launcher's list and gives the intent of the screen it opens, with the services it binds. */
	public Intent tap(Activity launcher, String title) {
		// The launcher's ListView must be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				// The binding is set up after the click and before the screen starts, so the
				// screen's bindService finds the binder.
				list.performItemClick(list.getChildAt(i), i, i);
				bind(AudioService.class);
				return shadowOf(launcher).getNextStartedActivity();
			}
		}
		throw new IllegalArgumentException("The launcher lists no " + title);
	}

	/** Starts the activity that the intent names, as far as the screen shows. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup creates, starts and resumes the activity and makes it visible; the idle then
			// runs what those steps posted.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives the cached instance of the class, creating it with onCreate on first use; no second
	 * instance is made until destroy removes the first.
	 */
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return type.cast(service);
	}

	/** Forgets a service, as when the system destroys it; the next start creates a new one. */
	public void destroy(Class<? extends Service> type) {
		Service service = services.remove(type.getName());
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Runs each service start that the app asked for since the last call. */
	public void startServices() {
		Intent intent;
		// Drains the queue in order; a start made during onStartCommand joins the queue and runs
		// in this same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets bindService reach the service, as the system does for a bound service. */
	public void bind(Class<? extends Service> type) {
		// Robolectric then hands this binder to any bindService for the component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
				service(type).onBind(new Intent(app, type)));
	}

	/** Runs started services and the main looper until the condition holds; false after ten seconds. */
	public boolean await(BooleanSupplier condition) {
		return await(condition, 10000);
	}

	/**
	 * Times out by wall clock, not looper clock. Each pass runs starts, idles the looper, tests
	 * the condition and then sleeps 10 ms so that background threads such as task workers and
	 * server requests can progress. An interrupt ends the wait with false.
	 */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The local broadcasts of these actions, as they arrive. */
	public List<Intent> listen(String... actions) {
		// A copy-on-write list, so a test may stream it while a receiver appends.
		final List<Intent> received = new CopyOnWriteArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intents with no categories still match a filter that carries the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
