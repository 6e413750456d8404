/*
 * Binds to the store's billing service and, once it answers, wraps the returned binder in a
 * SubscriptionManager for the listener. bind and unbind must get the same Context, and unbind does
 * nothing unless the last bind succeeded, so calling it twice or after a failed bind does not
 * throw.
 */
package fi.quabevo.smswizard.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds to the store's in-app billing service and hands the listener a SubscriptionManager over it.
 */
public class BillingServiceConnection implements ServiceConnection {

    private ConnectionListener listener;
    private Context context;
    private boolean bound;

    public interface ConnectionListener {
        public void onConnected(SubscriptionManager subscriptionManager);
        public void onDisconnected();
    }

    public BillingServiceConnection(ConnectionListener listener, Context context) {
        this.listener = listener;
        // Only the application context is kept, so the manager handed to the listener holds no
        // screen.
        this.context = context.getApplicationContext();
    }

    public void bind(Context ctx) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Newer Android versions refuse implicit intents for bindService; naming the package makes
        // this one bindable.
        intent.setPackage("com.android.vending");
        bound = ctx.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context ctx) {
        if (bound) {
            ctx.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(serviceBinder);
        // asInterface gives null for a null binder, and then the listener is not called.
        if (service != null) {
            listener.onConnected(new SubscriptionManager(service, context));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true here, so a later unbind still releases the binding.
        listener.onDisconnected();
    }
}
