package fi.quabevo.smswizard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;

import fi.quabevo.smswizard.activities.MainActivity;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.service.SmsBatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** Does for the tests what the device does: permissions, the store's billing service, the app's own service, the radio. */
public final class Device {
    public static final String[] CORE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS};

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Registers the binder that the store's billing service hands to whoever binds it. */
    public static void bindBilling(IBinder binder) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), binder);
    }

    /** A subscriber's store: test code alone may bind it. */
    public static class PaidStore extends IInAppBillingService.Stub {
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of(SubscriptionManager.SUBSCRIPTION_SKU)));
            return owned;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return null;
        }
    }

    /** The store as this machine has it: the unpaid billing stand-in. */
    public static void bindUnpaidBilling() {
        bindBilling(new InAppBillingStandIn(app()));
    }

    /** Starts the app from the launcher intent, as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    /** Grants the core permissions, binds the unpaid store and starts the app. */
    public static MainActivity start() {
        grant(CORE_PERMISSIONS);
        bindUnpaidBilling();
        return launch().get();
    }

    /** Starts the activity that the given one started last, as the system does. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        idle();
        return controller;
    }

    /** The next start of SmsBatchService (a job's message) that the app asked for. */
    public static Intent requestedServiceStart() {
        Intent started;
        do { // Robolectric lists the screens' binds among the starts
            started = shadowOf(app()).getNextStartedService();
            if (started == null) {
                throw new AssertionError("the app started no service");
            }
        } while (!started.hasExtra("message"));
        return started;
    }

    /** Creates SmsBatchService for the intent the app started, registers its binder and delivers the start. */
    public static SmsBatchService startRequestedService() {
        Intent started = requestedServiceStart();
        ServiceController<SmsBatchService> controller = Robolectric.buildService(SmsBatchService.class, started).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SmsBatchService.class),
                controller.get().onBind(started));
        controller.startCommand(0, 1);
        return controller.get();
    }

    /** The radio's sent results for the last multipart message: one per part, with the given result code. */
    public static ShadowSmsManager.TextMultipartParams radioReports(int resultCode) throws PendingIntent.CanceledException {
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        for (PendingIntent result : sent.getSentIntents()) {
            result.send(app(), resultCode, null);
        }
        idle();
        return sent;
    }
}
