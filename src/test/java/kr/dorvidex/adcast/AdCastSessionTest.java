/*
 * Checks two AdCastSession entry points against the local AdCastServer that AdCastTestBase starts.
 * The first covers the ad widget's item limit and its status filtering. The second covers how the
 * boolean passed to actionCompleted chooses the server action. Each test seeds per-user statuses
 * on the server, calls the session, then polls with await while the main looper delivers the
 * result.
 */
package kr.dorvidex.adcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.ui.AdWidgetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCastSessionTest extends AdCastTestBase {

    @Test
    public void widgetKeepsAtMostLimitEligibleItems() {
        AdWidgetView widget = AdCastSession.createAdWidgetView(host);
        Common.checkDevice(host);
        server.setStatus(Config.USER_ID, "101", "done");
        // With a limit of 2, only the first two eligible items become rows, as the assertions
        // below show.
        widget.loadAdList(2, false);
        ViewGroup rows = (ViewGroup) widget.getChildAt(0);
        // Rows are added only after the list comes back from the server, so the test polls until
        // the first row exists.
        await(() -> rows.getChildCount() > 0);
        // 101 is done and 102 external: the first two eligible are 103 and 104
        assertEquals(2, rows.getChildCount());
        assertNotNull(find(rows.getChildAt(0), TextView.class, "회원 가입"));
        assertNotNull(find(rows.getChildAt(1), TextView.class, "쇼핑 검색"));
    }

    @Test
    public void actionCompletedPostsCompleteTestOrComplete() {
        String userId = Common.getUserId(host);
        server.setStatus(userId, "103", "do");
        // With true the session posts completeTest, which leaves the status at do. With false,
        // below, it posts complete, which moves the status to done.
        AdCastSession.actionCompleted(host, "103", true);
        await(() -> server.actions().contains("completeTest"));
        assertEquals("do", server.status(userId, "103"));
        AdCastSession.actionCompleted(host, "103", false);
        await(() -> server.actions().contains("complete"));
        assertEquals("done", server.status(userId, "103"));
    }
}
