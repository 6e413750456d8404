/*
 * Drives sends through Robolectric's ShadowSmsManager. radio gives the last multipart send, and
 * report answers one of its parts by firing that part's sent PendingIntent with a result code. The
 * tests check the completion callback, a SmsBatchJob's pending indices and what BatchJobStatus
 * saves.
 */
package fi.quabevo.smswizard.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The rules of sending a batch: LongMessageSender, SmsBatchJob, BatchJobStatus. */
@RunWith(RobolectricTestRunner.class)
public class SendingRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ShadowSmsManager.TextMultipartParams radio() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** The radio's result for one part. */
    private void report(ShadowSmsManager.TextMultipartParams sent, int part, int code) throws Exception {
        // Idling the main looper afterwards lets the intent's broadcast reach its receiver before
        // the test checks the outcome.
        sent.getSentIntents().get(part).send(context, code, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longMessageCompletesAfterEveryPartAndFailsOnOne() throws Exception {
        List<Boolean> done = new ArrayList<>();
        LongMessageSender sender = new LongMessageSender(context, done::add);
        sender.sendMessage("555123", "a".repeat(400));
        var first = radio();
        assertEquals(3, first.getParts().size());
        report(first, 0, Activity.RESULT_OK);
        report(first, 1, SmsManager.RESULT_ERROR_NO_SERVICE);
        // A failed part does not end the message early: the callback waits until all three parts
        // have answered.
        assertTrue(done.isEmpty());
        report(first, 2, Activity.RESULT_OK);
        assertEquals(Arrays.asList(false), done);
        // The failing code is kept even though a later part succeeded.
        assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, sender.getLastResultCode());

        sender.sendMessage("555123", "short");
        report(first, 0, Activity.RESULT_OK); // a late result of the earlier message
        // A late result from the earlier message must not count toward the new one.
        assertEquals(1, done.size());
        report(radio(), 0, Activity.RESULT_OK);
        assertEquals(Arrays.asList(false, true), done);
    }

    private SmsBatchJob job() {
        List<PhoneNumberEntry> entries = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            entries.add(new PhoneNumberEntry("555" + i, "n" + i));
        }
        return new SmsBatchJob(context, "Club", "Hi", entries, null);
    }

    @Test
    public void restartSendsOnlyTheGivenIndicesAndSkipsTheRest() throws Exception {
        SmsBatchJob job = job();
        job.restartFailed(new int[] {1, 3, 9});
        shadowOf(Looper.getMainLooper()).idle();
        // Index 9 lies beyond the four entries and is dropped; entries 0 and 2 are never sent.
        assertArrayEquals(new int[] {1, 3}, job.getPendingIndices());
        assertEquals("5551", radio().getDestinationAddress());
        report(radio(), 0, Activity.RESULT_OK);
        // The next send comes only after a pause of up to half a second, so the clock is moved
        // forward before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("5553", radio().getDestinationAddress());
        report(radio(), 0, SmsManager.RESULT_ERROR_RADIO_OFF);
        // A success removes its index from the pending ones, and a failure keeps it.
        assertArrayEquals(new int[] {3}, job.getPendingIndices());
    }

    @Test
    public void statusKeepsTheUnsentIndices() {
        SmsBatchJob job = job();
        job.markAllSent();
        job.markFailedIndices(new int[] {1, 3});
        new BatchJobStatus(job).saveToPrefs(context, "status");
        assertArrayEquals(new int[] {1, 3}, BatchJobStatus.loadFromPrefs(context, "status").getFailedIndices());
        job.markAllSent();
        new BatchJobStatus(job).saveToPrefs(context, "status");
        // With nothing failed, the loaded status gives null rather than an empty array.
        assertNull(BatchJobStatus.loadFromPrefs(context, "status").getFailedIndices());
        // A piece that is not a number becomes 0.
        assertArrayEquals(new int[] {3, 0}, BatchJobStatus.splitIndices("3,x"));
    }
}
