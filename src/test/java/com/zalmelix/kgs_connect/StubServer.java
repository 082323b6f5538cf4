package com.zalmelix.kgs_connect;

import com.google.firebase.FirebaseApp;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Starts the school server's stand-in (stubs/server.py) on a free port of this machine and points
 * the app at it, as a start or a test does before the first screen opens.
 */
public class StubServer
{
    private static Process pServer;
    /** The server's log, where it prints the PINs that the real server would text. */
    public static final File LOG = new File("target/stub-server.log");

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
        return use("http://127.0.0.1:" + sLine.substring(6).trim() + "/" + sPrefix);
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
     * A test class's rule: starts a fresh server under the prefix before each test (none if the prefix is null, for tests that
     * start their own) and stops it after, with the Firebase apps that the test's application started.
     */
    public static TestRule startedForEachTest(String sPrefix)
    {
        return new ExternalResource()
        {
            @Override
            protected void before() throws Throwable
            {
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
