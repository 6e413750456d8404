package fi.quabevo.smswizard.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.quabevo.smswizard.AppLog;

import java.util.List;

/**
 * Asks the billing service whether the user holds the subscription, and keeps the last answer for
 * the screens that read it without a service call.
 */
public class SubscriptionManager {

    public static final String SUBSCRIPTION_SKU = "smswizard_subscription";
    private static final int API_VERSION = 3;

    private static volatile boolean cachedSubscribed;

    private IInAppBillingService service;
    private Context context;

    public SubscriptionManager(IInAppBillingService service, Context context) {
        this.service = service;
        this.context = context;
    }

    public static boolean isCachedSubscribed() {
        return cachedSubscribed;
    }

    /**
     * Any failure of the service counts as not subscribed.
     */
    public boolean hasActiveSubscription() {
        boolean subscribed = false;
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "subs", null);
            if (owned != null && owned.getInt("RESPONSE_CODE") == 0) {
                List<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                subscribed = skus != null && skus.contains(SUBSCRIPTION_SKU);
            }
        } catch (RemoteException e) {
            AppLog.log("Subscription query failed: " + e);
        }
        cachedSubscribed = subscribed;
        return subscribed;
    }

    /**
     * The store's purchase screen for the subscription, or null when the store gives none.
     */
    public PendingIntent getBuyIntent() throws RemoteException {
        Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), SUBSCRIPTION_SKU, "subs", null);
        if (buy != null && buy.getInt("RESPONSE_CODE") == 0) {
            return buy.getParcelable("BUY_INTENT");
        }
        return null;
    }
}
