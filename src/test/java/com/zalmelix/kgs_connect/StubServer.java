package com.zalmelix.kgs_connect;

import com.google.firebase.FirebaseApp;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Starts the school server's stand-in (stubs/server.py) on a free port of this machine and points
 * the app at it, as a start or a test does before the first screen opens.
 */
public class StubServer
{
    private static Process pServer;
    /** The server's log, where it prints the PINs that the real server would text. */
    public static final File LOG = new File("target/stub-server.log");
    /** The whole weeks by which the server moved its seed's dates, to the week it runs in (stubs/seedday.py). */
    private static int iWeeks;

    /**
     * Starts a fresh server with the seed data and returns its address with the given path prefix
     * (such as "campus-a.example/api/parents/").
     */
    public static String start(String sPrefix) throws Exception
    {
        stop();
        pServer = new ProcessBuilder("python3", "stubs" + File.separator + "server.py", "0").redirectError(LOG).start();
        BufferedReader brOut = new BufferedReader(new InputStreamReader(pServer.getInputStream()));
        String sLine;
        while ((sLine = brOut.readLine()) != null && !sLine.startsWith("READY "))
        {
        }
        if (sLine == null) throw new IllegalStateException("stubs/server.py did not start");
        String[] sReady = sLine.split(" ");
        iWeeks = Integer.parseInt(sReady[2]);
        return use("http://127.0.0.1:" + sReady[1] + "/" + sPrefix);
    }

    /** A date of the seed, such as "2026-12-02", as the started server moved it. */
    public static LocalDate day(String sSeedDate)
    {
        return LocalDate.parse(sSeedDate).plusWeeks(iWeeks);
    }

    /** A date of the seed as the server shows it, such as "02 Dec 2026", or in the given pattern, such as "MMMM yyyy". */
    public static String date(String sSeedDate, String... sPattern)
    {
        return day(sSeedDate).format(DateTimeFormatter.ofPattern(sPattern.length > 0 ? sPattern[0] : "dd MMM yyyy", Locale.US));
    }

    /** Points the app at a server's address, as App.onCreate would with its own. */
    public static String use(String sAddress)
    {
        App.sServer = sAddress;
        App.sSchool = App.APP_SCHOOL;
        App.sLogo = sAddress + "files/logo.png";
        return sAddress;
    }

    public static void stop()
    {
        if (pServer != null)
        {
            // Waits for it to end, so that a test which stops it finds the address unreachable.
            pServer.destroy();
            try
            {
                pServer.waitFor();
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        pServer = null;
    }

    /**
     * A test class's rule: with no snackbar left from an earlier test, starts a fresh server under the prefix before each test
     * (none if the prefix is null, for tests that start their own) and stops it after, with the Firebase apps that the test's
     * application started.
     */
    public static TestRule startedForEachTest(String sPrefix)
    {
        return new ExternalResource()
        {
            @Override
            protected void before() throws Throwable
            {
                Screens.forgetSnackbars();
                if (sPrefix != null) start(sPrefix);
            }

            @Override
            protected void after()
            {
                stop();
                FirebaseApp.clearInstancesForTest();
            }
        };
    }

    /** A test class's rule for tests that start the server themselves: stops it after each test. */
    public static TestRule stoppedAfterEachTest()
    {
        return startedForEachTest(null);
    }

    /** What the server has logged so far. */
    public static String log() throws Exception
    {
        return Files.readString(LOG.toPath());
    }

    /** How many requests the server has logged for the path, such as "attendance.php". */
    public static int requests(String sPath) throws Exception
    {
        return log().split(sPath).length - 1;
    }
}
