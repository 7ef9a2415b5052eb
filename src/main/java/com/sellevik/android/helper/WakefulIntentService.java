package com.sellevik.android.helper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work keeps the CPU awake: sendWakefulWork takes a partial wake lock
 * before starting the service, and the lock is released once doWakefulWork returns. The lock
 * counts references, so each queued intent holds it until its own work is done.
 */
public abstract class WakefulIntentService extends IntentService
{
	static final String LOCK_NAME = Constants.PACKAGE_NAME + ":WakefulIntentService";
	private static PowerManager.WakeLock lock;

	synchronized static PowerManager.WakeLock getLock(Context context)
	{
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Intent intent)
	{
		getLock(context).acquire();
		context.startService(intent);
	}

	public static void sendWakefulWork(Context context, Class<?> service)
	{
		sendWakefulWork(context, new Intent(context, service));
	}

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock l = getLock(this);
			// An intent that was started without sendWakefulWork holds no reference.
			if (l.isHeld()) l.release();
		}
	}
}
