/*
 * Checks line parsing, number normalization, a group's file contents as read returns them, and the
 * example group that a first GroupStore writes.
 */
package fi.quabevo.smswizard.sms;

import static fi.quabevo.smswizard.GroupsJobsTest.file;
import static fi.quabevo.smswizard.GroupsJobsTest.read;
import static fi.quabevo.smswizard.sms.PhoneNumberNormalizer.normalizeNumber;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    /**
     * Formats the parser outcome as "RESULT number|name" so that each case fits in one string.
     */
    private static String parse(String line) {
        PhoneNumberLineParser parser = new PhoneNumberLineParser(line);
        return parser.getResult() + " " + parser.getNumber() + "|" + parser.getName();
    }

    @Test
    public void lineParserSplitsNumberFromName() {
        assertEquals("PARSED +35840123|John Doe", parse("+358 40 123,John Doe"));
        assertEquals("PARSED 0401|Ann", parse("\"040 1\";\"Ann\""));
        assertEquals("PARSED 555|Bob", parse("555\tBob"));
        // Parentheses, dashes and slashes stay in the number but spaces are dropped; "John,123"
        // fails with both parts null, since it does not open with a number.
        assertEquals("PARSED (02)9-8/7|Carl:x", parse("(02) 9-8/7 Carl:x"));
        assertEquals("FAILED null|null", parse("John,123"));
    }

    @Test
    public void normalizerKeepsDigitsAndLeadingPlus() {
        assertEquals("+1555123", normalizeNumber(" +1 (555) 12-3 "));
        // A plus sign is kept only as the first character, so "0+1" loses it.
        assertEquals("01", normalizeNumber("0+1"));
        assertEquals("", normalizeNumber("  "));
    }

    @Test
    public void groupFileAppendsReplacesRemovesAndFinds() throws Exception {
        new GroupStore();
        PhoneNumberGroup group = new PhoneNumberGroup("G");
        group.createEntry("040 1", "Ann");
        group.createEntry("050-2", "Bob");
        assertEquals("040 1,Ann\n050-2,Bob\n", read("G"));
        // Lookup compares normalized numbers, so "04-01" finds "040 1", while "401" finds nothing
        // because a match must be whole.
        PhoneNumberEntry ann = group.findByNumber("04-01");
        assertEquals("Ann", ann.getName());
        assertNull(group.findByNumber("401"));
        // Replacing removes Ann's line and appends the new one at the end, after Bob.
        group.replaceEntry(ann, "Cid", "060");
        assertEquals("050-2,Bob\n060,Cid\n", read("G"));
        group.removeEntry(group.findByNumber("0502"));
        PhoneNumberGroup again = new PhoneNumberGroup("G");
        again.load();
        assertEquals("Cid", again.getEntries().get(0).getName());
        assertEquals(1, again.size());
    }

    @Test
    public void storeSeedsOnlyTheFirstRun() throws Exception {
        assertEquals(1, new GroupStore().getGroups().size());
        assertEquals("+555401234567,John Doe\n5559876543,Jane Doe\n+555401111111,Jonathan Smith\n", read("Example group"));
        assertTrue(file("Example group").delete());
        // Deleting the seeded file does not bring it back: a later store finds no groups.
        assertTrue(new GroupStore().getGroups().isEmpty());
    }
}
