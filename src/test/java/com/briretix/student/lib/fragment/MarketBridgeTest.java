/*
 * Checks the market web tab's bridge on the real Main: the page URL, sharing through WeChat and QQ
 * when neither app is installed, finishing the editor, a product page, and a jump to the user tab.
 * Each test opens the tab through openMarket first, and toast counts add up across the steps of
 * one test.
 */
package com.briretix.student.lib.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.view.NavigButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MarketBridgeTest extends BridgeTest {
    ShopFragmentNew f;

    private void openMarket() {
        f = open(R.id.nb_shop, 4);
        web = (WebView) f.webView.getWebView();
    }

    private void share(int type, String title) throws Exception {
        // Share type, title and a description go into one JSON object, and the image comes from
        // the stub server.
        shareAndWait(() -> f.share("[{\"type\":" + type + ",\"imgUrl\":\"http://127.0.0.1:" + server.getPort()
                + "/static/x.png\",\"url\":\"http://m/p?id=1\",\"title\":\"" + title + "\",\"desc\":\"d\"}]"));
    }

    private void assertToasts(int count, int text) {
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketPageSharesToWeChat() throws Exception {
        openMarket();
        assertEquals(pageUrl("market"), shadowOf(web).getLastLoadedUrl());
        // Each 题 takes 3 UTF-8 bytes, so 171 of them make 513.
        share(1, new String(new char[171]).replace("\0", "题")); // 513 bytes: refused, not sent
        assertToasts(1, R.string.share_title_too_long);
        share(0, "title");
        assertToasts(2, R.string.install_wechat_share); // sendReq refused: no WeChat here
    }

    @Test
    public void finishedEditorPunchesTheClock() throws Exception {
        openMarket();
        f.startEditor("[[\"m1\"],\"cbE\"]");
        // The editor's answer reaches the callback with code 0 and the task id.
        onBridgeThread(() -> f.finishEditor("[\"t9\",\"<plist/>\",\"80\",\"cbF\"]"));
        String answer = callback("cbF");
        assertTrue(answer, answer.startsWith("{\"code\":0,") && answer.contains("\"taskId\":\"t9\""));
    }

    @Test
    public void qqMissingJumpToUserAndProductDetail() throws Exception {
        openMarket();
        share(2, "t");
        assertToasts(1, R.string.install_qq_share);
        f.loadProductDetail("42");
        // The product id is appended to the same page URL, which is then reloaded.
        assertEquals(pageUrl("market") + "&productId=42", shadowOf(web).getLastLoadedUrl());
        // Jumping to user checks the user navigation button, shows tab5 and hides the market.
        f.jumpTo("[\"user\"]");
        idle();
        assertTrue(((NavigButton) main.findViewById(R.id.nb_user)).getChecked());
        assertTrue(main.getFragmentManager().findFragmentByTag("tab5").isVisible());
        assertTrue(f.isHidden());
    }
}
