package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CircleArea;
import server.StandInServer;

import static org.junit.Assert.assertTrue;

/** The work circle: the feed and the jobs started from it. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    private StandInServer server;

    private Activity main;

    private Activity circle;

    private ListView feed;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        circle = CircleScreens.openCircleTab(main);
        feed = (ListView) circle.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(feed).contains("Welcome to the company circle"));
    }

    @Test
    public void circleTabShowsTheFeedOfMyCircles() throws Exception {
        String rows = CircleScreens.rows(feed);
        assertTrue(rows, rows.contains("The project plan"));
        assertTrue(rows, rows.contains("Outing place") && rows.contains("Prepare the release") && rows.contains("Team lunch"));
        assertTrue(rows, rows.contains("Thanks, glad to be here"));
    }
}
