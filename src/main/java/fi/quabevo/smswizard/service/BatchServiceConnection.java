/*
 * Binds to SmsBatchService and relays connection events to a ConnectionListener, handing it the
 * service's SmsBatchBinder; the bound flag makes unbind do nothing unless bind was called and not
 * yet undone.
 */
package fi.quabevo.smswizard.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BatchServiceConnection implements ServiceConnection {

	private ConnectionListener listener;
	private boolean bound;

	public interface ConnectionListener {
		public void onConnected(SmsBatchBinder binder);
		public void onDisconnected();
	}

	public BatchServiceConnection(ConnectionListener listener) {
		this.listener = listener;
		this.bound = false;
	}

	public void bind(Context ctx) {
		Intent intent = new Intent(ctx, SmsBatchService.class);
		ctx.bindService(intent, this, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	public void unbind(Context ctx) {
		// Guards against unbinding twice, which the platform rejects with an exception.
		if(bound) {
			ctx.unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
		// A null binder skips onConnected, so the listener never receives null.
		SmsBatchBinder binder = (SmsBatchBinder)serviceBinder;
		if(binder != null) {
			listener.onConnected(binder);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		listener.onDisconnected();
	}

}
