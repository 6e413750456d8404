/*
 * Tests SubscriptionManager against an in-process billing stub whose answer bundle each test sets.
 * A purchases answer counts as subscribed only with response code 0 and the subscription SKU in
 * the item list. A failed call counts as unsubscribed, and the static cached flag follows the
 * latest answer. A buy intent is returned as given while the answer has no response code, and it
 * is null once code 7 is set.
 */
package fi.quabevo.smswizard.billing;

import static fi.quabevo.smswizard.billing.SubscriptionManager.*;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    /** A store giving the set answer; without one its purchases call fails. */
    private static class Store extends IInAppBillingService.Stub {
        Bundle answer = new Bundle();

        public Bundle getPurchases(int v, String p, String t, String c) throws RemoteException {
            // Setting answer to null makes the purchases call fail with a RemoteException.
            if (answer == null) {
                throw new RemoteException();
            }
            return answer;
        }

        public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
            return answer;
        }
    }

    private final Store store = new Store();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own store and
     * manager.
     */
    private final SubscriptionManager manager = new SubscriptionManager(store, RuntimeEnvironment.getApplication());

    private boolean subscribed(int code, String sku) {
        // putInt and putStringArrayList overwrite earlier values in the same bundle, so each call
        // replaces the previous answer.
        store.answer.putInt("RESPONSE_CODE", code);
        store.answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of(sku)));
        return manager.hasActiveSubscription();
    }

    @Test
    public void answersAreKeptAndFailuresCountAsUnsubscribed() {
        assertTrue(subscribed(0, SUBSCRIPTION_SKU));
        assertTrue(isCachedSubscribed());
        store.answer = null;
        // The failing call clears the cached flag that the previous success had set.
        assertFalse(manager.hasActiveSubscription());
        assertFalse(isCachedSubscribed());
        store.answer = new Bundle();
        assertFalse(subscribed(0, "other"));
        assertFalse(subscribed(6, SUBSCRIPTION_SKU));
    }

    @Test
    public void buyIntentOnlyWhenTheStoreGivesOne() throws Exception {
        PendingIntent buy = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        // No RESPONSE_CODE is set yet. The stored PendingIntent itself comes back, as assertSame
        // shows.
        store.answer.putParcelable("BUY_INTENT", buy);
        assertSame(buy, manager.getBuyIntent());
        store.answer.putInt("RESPONSE_CODE", 7);
        assertNull(manager.getBuyIntent());
    }
}
