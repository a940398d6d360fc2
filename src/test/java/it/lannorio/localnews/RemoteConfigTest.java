/*
 * Points the app at a temporary remote-config properties file for the whole class and checks that
 * the stats and push URLs are read from it at start. newsserver.down marks two feed hosts as
 * unreachable, and the feed must still show MURA for the test to pass. restore puts back the
 * previous config file property and clears the down list after the class.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;

import it.lannorio.localnews.Activities.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteConfigTest extends AppTestBase {
    /**
     * The config file property as it was before this class, restored after the last test.
     */
    static String file;

    @BeforeClass
    public static void remoteConfig() throws Exception {
        file = System.getProperty("remoteconfig.file");
        File f = File.createTempFile("remoteconfig", ".properties");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "SERVERS_ARRAY=[\"https://feeds-a.example\",\"https://stats.example\"]\nSTATS_URL=https://stats.example\nPUSH_URL=https://push.example\n");
        System.setProperty("remoteconfig.file", f.getPath());
        // Set before any launch, so the app starts with these hosts already failing.
        System.setProperty("newsserver.down", "feeds-a.example,feeds-b.example");
    }

    @AfterClass
    public static void restore() {
        System.setProperty("remoteconfig.file", file);
        System.clearProperty("newsserver.down");
    }

    @Test
    public void serversAndUrlsComeFromRemoteConfigAtStart() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> texts(activity.contentLayout).contains(PopularNotificationTest.MURA));
        Globals globals = Globals.getInstance(context());
        assertEquals("https://stats.example", globals.getStatsUrl());
        assertEquals("https://push.example", globals.getPushUrl());
    }
}
