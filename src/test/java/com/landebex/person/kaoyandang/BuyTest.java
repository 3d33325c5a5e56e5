/*
 * Drives the Buy screen and the pay screens it starts under Robolectric, against the in-process
 * server. openBuy waits for the price label because Buy loads it off the main thread. pay taps a
 * payment way, confirms, and returns the Intent the app started. Robolectric does not run started
 * activities, so each test launches that screen itself and hands its result back to Buy with
 * receiveResult. bought reads the server directly to confirm whether a paper was really bought.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.landebex.person.kaoyandang.activities.Buy;
import com.landebex.person.kaoyandang.activities.FreeAdmission;
import com.landebex.person.kaoyandang.activities.LookAllTickets;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.wxapi.WXPayActivity;
import com.landebex.person.kaoyandang.zhifubao.PayDemoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BuyTest extends AppTestCase {

    /**
     * Set by each test after logging in, and read by bought.
     */
    private String userId;

    private Buy openBuy(String paperId, String price) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Buy.class)
                .putExtra("paperId", paperId).putExtra("paperTitle", "paper " + paperId);
        Buy buy = launch(Buy.class, intent);
        waitUntil("price", () -> text(buy.getWindow().getDecorView(), R.id.price).equals(price));
        return buy;
    }

    /** Picks a way to pay, confirms, and returns the pay screen the app starts. */
    private static Intent pay(Buy buy, int way) {
        buy.findViewById(way).performClick();
        buy.findViewById(R.id.confirmPay).performClick();
        return nextStarted();
    }

    /**
     * Assumes papers are listed in id order, so paper "1" is index 0 and paper "2" is index 1.
     */
    private int bought(String paperId) throws Exception {
        return BaseDataService.getAllPapers(userId, 1, 10).getJSONArray("results")
                .getJSONObject(Integer.parseInt(paperId) - 1).getInt("isBought");
    }

    @Test
    public void alipayAndWeChatEndUnpaidAndNoTicketIsRefused() throws Exception {
        userId = loggedInUser();
        Buy buy = openBuy("1", "¥9.90");
        assertEquals("可用兑换券剩余：0张", text(buy.getWindow().getDecorView(), R.id.remain));
        // With no tickets left, choosing tickets and confirming shows an alert and starts no
        // activity.
        buy.findViewById(R.id.quanLay).performClick();
        buy.findViewById(R.id.confirmPay).performClick();
        assertEquals("可用兑换券余额不足,请改用其他支付方式", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Intent alipay = pay(buy, R.id.zfbLay);
        assertEquals(PayDemoActivity.class.getName(), alipay.getComponent().getClassName());
        // The label shows "¥9.90", but the extra passed to the Alipay screen is the bare "9.90".
        assertEquals("9.90", alipay.getStringExtra("price"));
        PayDemoActivity alipayScreen = launch(PayDemoActivity.class, alipay);
        alipayScreen.findViewById(R.id.pay).performClick();
        waitForToast("支付未完成");
        assertTrue(alipayScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alipayScreen).getResultCode());
        // Handing back RESULT_CANCELED makes Buy show the cancel alert and stay open for another
        // attempt.
        shadowOf(buy).receiveResult(alipay, Activity.RESULT_CANCELED, null);
        assertEquals("支付取消", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(buy.isFinishing());

        Intent weChat = pay(buy, R.id.wxLay);
        assertEquals(WXPayActivity.class.getName(), weChat.getComponent().getClassName());
        assertEquals("paper 1", weChat.getStringExtra("productName"));
        WXPayActivity weChatScreen = launch(WXPayActivity.class, weChat);
        weChatScreen.findViewById(R.id.pay).performClick();
        // The WeChat screen shows a toast that it cannot start payment and ends with
        // RESULT_CANCELED.
        waitForToast("无法发起微信支付");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(weChatScreen).getResultCode());
        assertEquals(0, bought("1"));
    }

    @Test
    public void ticketPaymentBuysThePaperAndUsesUpTheTicket() throws Exception {
        userId = loggedInUser();
        server.addTicket(userId, "考研通用兑换券");
        server.addTicket(userId, "专业课兑换券");
        Buy buy = openBuy("2", "¥6.00");
        assertEquals("可用兑换券剩余：2张", text(buy.getWindow().getDecorView(), R.id.remain));

        Intent ticket = pay(buy, R.id.quanLay);
        assertEquals(FreeAdmission.class.getName(), ticket.getComponent().getClassName());
        FreeAdmission ticketScreen = launch(FreeAdmission.class, ticket);
        // The ticket screen prices any paper at one ticket.
        assertEquals("1张", text(ticketScreen.getWindow().getDecorView(), R.id.product_price));
        ticketScreen.findViewById(R.id.unifiedorder_btn).performClick();
        waitUntil("ticket payment", ticketScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ticketScreen).getResultCode());
        // RESULT_OK from the ticket screen finishes Buy.
        shadowOf(buy).receiveResult(ticket, Activity.RESULT_OK, null);
        assertTrue(buy.isFinishing());
        assertEquals(1, bought("2"));

        LookAllTickets tickets = launch(LookAllTickets.class);
        ListView list = tickets.findViewById(R.id.listTickets);
        waitUntil("tickets", () -> list.getAdapter().getCount() == 2);
        // Measuring and laying out at a fixed size makes the ListView create its row views;
        // without this getChildAt returns null. The 5000-pixel height fits both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        View usable = list.getChildAt(0);
        View usedUp = list.getChildAt(1);
        assertEquals("考研通用兑换券: 1张", text(usable, R.id.name) + text(usable, R.id.number));
        assertEquals(View.GONE, usable.findViewById(R.id.showIsOver).getVisibility());
        assertEquals("专业课兑换券: 0张", text(usedUp, R.id.name) + text(usedUp, R.id.number));
        assertEquals(View.VISIBLE, usedUp.findViewById(R.id.showIsOver).getVisibility());
    }

    /** Taps pay and waits for the paying dialog to close with that message. */
    private static void payFails(FreeAdmission screen, String message) {
        screen.findViewById(R.id.unifiedorder_btn).performClick();
        // Taken right after the tap, so this is the paying dialog the tap opened.
        Dialog paying = ShadowDialog.getLatestDialog();
        waitUntil(message, () -> !paying.isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aFailedTicketPaymentClosesItsDialog() throws Exception {
        userId = loggedInUser();
        server.addTicket(userId, null);
        FreeAdmission screen = launch(FreeAdmission.class, pay(openBuy("2", "¥6.00"), R.id.quanLay));
        // Buying directly on the server with another ticket means the screen's own payment, made
        // afterwards, is refused.
        buyWithTicket(userId, "2");
        payFails(screen, "支付失败");
        server.stop();
        // With the server stopped, the same tap fails with a server-error message, and the screen
        // stays open.
        payFails(screen, "服务器错误");
        assertFalse(screen.isFinishing());
    }
}
