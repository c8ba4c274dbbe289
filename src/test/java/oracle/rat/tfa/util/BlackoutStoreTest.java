/*
 * Checks how Blackout keeps and prints blackout entries through its static methods, once
 * TestHome.init has run. The first test adds two entries and reads them back from printed output
 * as upper-cased "!"-separated fields. It then deletes events and confirms the host record is gone
 * from the index after its last event. It also checks that the entries are still listed after
 * DbManager.close(). The second test feeds a sync line under a German default locale and checks
 * the end date prints back unchanged.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.singletons.DbManager;

public class BlackoutStoreTest {

    static {
        // TestHome.init runs once when the class loads, before either test calls Blackout or
        // DbManager.
        TestHome.init();
    }

    @Test
    public void blackoutsStayInTheStoreAcrossAReopen() {
        String host = Global.myhostname;
        Date start = new Date();
        // end is one hour after start: 3600 * 1000 milliseconds.
        Date end = new Date(start.getTime() + 3600 * 1000);
        assertTrue(Blackout.add(host, "host", host, "cpu, memory", start, end, "patching", false));
        assertTrue(Blackout.add(host, "database", "orcl", "availability", start, end, "upgrade", true));

        StringWriter printed = new StringWriter();
        Blackout.printBlackouts(new PrintWriter(printed), Arrays.asList(host));
        // The comma-separated event list "cpu, memory" is split, so each event gets its own
        // upper-cased entry under the host.
        assertTrue(printed.toString().contains("HOST!" + host.toUpperCase() + "!CPU!"));
        assertTrue(printed.toString().contains("HOST!" + host.toUpperCase() + "!MEMORY!"));
        assertTrue(printed.toString().contains("DATABASE!ORCL!AVAILABILITY!"));

        assertTrue(Blackout.delete(host, "host", host, "cpu"));
        // The same delete a second time returns false because that event is already gone.
        assertFalse(Blackout.delete(host, "host", host, "cpu"));
        // a host entry goes with the last event of its last target
        assertTrue(Blackout.add("hostD", "os", "a", "x", start, end, "", false) && Blackout.add("hostD", "os", "b", "y", start, end, "", false));
        assertTrue(Blackout.delete("hostD", "os", "a", "x") && Blackout.delete("hostD", "os", "b", "y"));
        // Reads the primary index directly: no record should be left under the host key.
        assertNull(new BlackoutEntityDA().pIdx.get("hostD"));

        DbManager.close();
        String after = Blackout.printLocalBlackouts();
        // After the close the earlier cpu delete still holds, while the memory event and the
        // database entry remain.
        assertFalse(after.contains("!CPU!"));
        assertTrue(after.contains("HOST!" + host.toUpperCase() + "!MEMORY!"));
        // The flag and reason given to add print as "true" and "upgrade", followed by the host the
        // entry was added under.
        assertTrue(after.contains("DATABASE!ORCL!AVAILABILITY!") && after.contains("!true!upgrade!" + host));
    }

    @Test
    public void syncedDatesAreReadWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // Date.toString always writes English day and month names, so a parser that used the
        // German default locale would fail on the line below.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Cuts the time to whole seconds, because Date.toString drops milliseconds; only then
            // can the printed end equal end.toString() exactly.
            Date end = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600 * 1000);
            Blackout.updateNode("_TFABLACKOUTSYNC_OS!ALL!ALL!" + new Date() + "!" + end + "!false!sync!hostG", "hostG");
            StringWriter printed = new StringWriter();
            Blackout.printBlackouts(new PrintWriter(printed), Arrays.asList("hostG"));
            assertTrue(printed.toString(), printed.toString().contains("!" + end + "!false!sync!hostG"));
        } finally {
            // Restores the default locale so later tests are not run under GERMANY.
            Locale.setDefault(locale);
        }
    }
}
