/*
 * Tests the domain screens as zhangsan, reached through MXAPI.startDomain: the joined list, its
 * find button leading to the recommended list, and that list's search. Joins and leaves are done
 * through AppCenterHost.tap followed by confirm. Each is checked in the server's AppCenterArea for
 * user 101 and then in the current domain id MXKit reports. The checks treat domain 1 as the
 * user's current and only joined domain at the start.
 */
package com.welbefen.client;

import android.app.Activity;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Domains: the joined list opened through the kit's API, joining a recommended domain and switching to it. */
@RunWith(RobolectricTestRunner.class)
public class DomainTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void recommendedDomainIsJoinedThenSwitchedTo() throws Exception {
        MXAPI.getInstance(main).startDomain(main);
        Activity domains = AppHost.next(main);
        AppHost.await(() -> AppHost.texts(domains).contains("Hangzhou Office"));
        AppHost.click(domains, R.id.iv_domain_find);
        Activity recommended = AppHost.next(domains);
        AppHost.await(() -> AppHost.texts(recommended).contains("Beijing Office"));
        // Book Club is not offered among the recommended domains; it is reached only through
        // search.
        assertTrue(!AppHost.texts(recommended).contains("Book Club"));
        AppCenterHost.tap(recommended, "Beijing Office");
        AppCenterHost.confirm();
        AppHost.await(() -> server.area(AppCenterArea.class).joinedDomains(101).contains(2));
        // The joined toast comes after the server's answer, so the following tap acts on a domain
        // already joined.
        AppHost.await(() -> AppHost.string(R.string.mx_domain_search_joined).equals(AppHost.lastToast()));
        // Tapping a domain already joined switches to it and closes the recommended screen, so the
        // current domain becomes 2.
        AppCenterHost.tap(recommended, "Beijing Office");
        AppHost.await(recommended::isFinishing);
        assertEquals(2, MXKit.getInstance().getCurrentDomainId(main));
    }

    @Test
    public void aSearchedDomainIsJoinedAndLeavingTheCurrentFirstOneSwitchesToTheNext() throws Exception {
        Activity search = searchDomains("book");
        AppCenterHost.tap(search, "Book Club");
        AppCenterHost.confirm();
        AppHost.await(() -> server.area(AppCenterArea.class).joinedDomains(101).contains(3));

        MXAPI.getInstance(main).startDomain(main);
        Activity joined = AppHost.next(main);
        AppHost.await(() -> AppHost.texts(joined).contains("Book Club"));
        // Tapping the exit text leaves domain 1, the current one, which this test expects to be
        // listed first.
        AppCenterHost.tap(joined, AppHost.string(R.string.mx_domain_exit));
        AppCenterHost.confirm();
        AppHost.await(() -> !server.area(AppCenterArea.class).joinedDomains(101).contains(1));
        // Leaving the current domain moves the user to another joined one, here 3.
        AppHost.await(() -> MXKit.getInstance().getCurrentDomainId(main) == 3);
    }

    @Test
    public void aJoinAnsweredAfterTheSearchWasClearedRecordsTheJoinedDomain() throws Exception {
        Activity search = searchDomains("book");
        AppCenterHost.tap(search, "Book Club");
        // the join is confirmed and the search cleared before the join's answer comes back
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // Clearing the field empties the results the join was started from, while the join request
        // is still running.
        AppHost.type(search, R.id.et_domain_search_input, "");
        AppHost.await(() -> AppHost.string(R.string.mx_domain_search_joined).equals(AppHost.lastToast()));
        // The domain must still be added to the current user's domains even though its result row
        // is gone.
        assertTrue(MXAPI.getInstance(main).currentUser().getDomains().stream().anyMatch(d -> d.getId() == 3));
    }

    @Test
    public void leavingADomainFromTheSearchOrTheRecommendedListKeepsAJoinedOneCurrent() throws Exception {
        MXAPI.getInstance(main).startDomain(main);
        Activity domains = AppHost.next(main);
        AppHost.click(domains, R.id.iv_domain_find);
        Activity recommended = AppHost.next(domains);
        AppHost.click(recommended, R.id.search_btn);
        Activity search = AppHost.next(recommended);
        AppHost.type(search, R.id.et_domain_search_input, "club");
        AppCenterHost.tap(search, "Book Club");
        AppCenterHost.confirm();
        AppHost.await(() -> server.area(AppCenterArea.class).joinedDomains(101).contains(3));
        // Leaving a domain that is not current, from the search screen: the current domain must
        // stay 1.
        AppCenterHost.tap(search, AppHost.string(R.string.mx_domain_exit));
        AppCenterHost.confirm();
        AppHost.await(() -> !AppHost.texts(search).contains(AppHost.string(R.string.mx_domain_exit)));
        assertEquals(1, MXKit.getInstance().getCurrentDomainId(main));
        // The search screen is finished so the rest of the test works on the recommended screen
        // below it.
        search.finish();

        AppCenterHost.tap(recommended, "Beijing Office");
        AppCenterHost.confirm();
        AppHost.await(() -> server.area(AppCenterArea.class).joinedDomains(101).contains(2));
        AppCenterHost.tap(recommended, AppHost.string(R.string.mx_domain_exit));
        AppCenterHost.confirm();
        AppHost.await(() -> !AppHost.texts(recommended).contains(AppHost.string(R.string.mx_domain_exit)));
        assertEquals(1, MXKit.getInstance().getCurrentDomainId(main));
        // Both joins were undone, leaving domain 1 as the only joined domain.
        assertEquals(java.util.Collections.singleton(1), server.area(AppCenterArea.class).joinedDomains(101));
    }

    /** Opens the domain search from the domain list's find button and types the key. */
    private Activity searchDomains(String key) throws Exception {
        // Each AppHost.next picks up the screen the step before it started: the domain list, then
        // the recommended list, then its search.
        MXAPI.getInstance(main).startDomain(main);
        Activity domains = AppHost.next(main);
        AppHost.click(domains, R.id.iv_domain_find);
        Activity recommended = AppHost.next(domains);
        AppHost.click(recommended, R.id.search_btn);
        Activity search = AppHost.next(recommended);
        AppHost.type(search, R.id.et_domain_search_input, key);
        return search;
    }
}
