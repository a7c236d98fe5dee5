package com.belteZa.pay;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.jpay.JPay;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PayTest {
    /** Signs the parent in and opens the top-up screen (started by intent: nothing in the app starts it). */
    private static PayInfoActivity payInfo(String parent) {
        next(login(0, parent, "123456"), MaipuMainActivity.class);
        PayInfoActivity p = open(PayInfoActivity.class, new Intent());
        waitUntil(() -> p.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
        return p;
    }

    /** The amount cell i (0-2 in the first row, 3-5 in the second). */
    private static View cell(PayInfoActivity p, int i) {
        ViewGroup row = (ViewGroup) ((ViewGroup) p.findViewById(R.id.itemLayout)).getChildAt(i / 3);
        return row.findViewById(new int[] {R.id.ll1, R.id.ll2, R.id.ll3}[i % 3]);
    }

    private static JSONObject lastOrder() throws Exception {
        JSONArray orders = new JSONObject(server()).getJSONArray("rechargeOrders");
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void chosenTopUpIsOrderedAndThePaymentAnswerShown() throws Exception {
        PayInfoActivity p = payInfo("13810100001");
        assertEquals("30元 50元 100元", ((TextView) cell(p, 0).findViewById(R.id.total1)).getText() + " "
                + ((TextView) cell(p, 1).findViewById(R.id.total2)).getText() + " "
                + ((TextView) cell(p, 2).findViewById(R.id.total3)).getText());
        assertEquals("50元", text(p, R.id.earnestTV));
        assertEquals("首次开通，另需交保证金", text(p, R.id.earnest_explain));
        assertTrue(cell(p, 0).isSelected());
        cell(p, 2).performClick();
        click(p, R.id.wxPayLL);
        click(p, R.id.submit);
        toast("支付失败>-1 支付未开通");
        JSONObject wx = lastOrder();
        assertEquals("10401 3 150 WXPAY unpaid", wx.getString("terminalId") + " " + wx.getString("rechargeKey") + " "
                + wx.getInt("total") + " " + wx.getString("payMode") + " " + wx.getString("status"));
        assertEquals(wx.getString("id"), new JSONObject(JPay.getLastPayData()).getString("orderId"));

        JPay.setTestOutcome(JPay.TestOutcome.PAID);
        click(p, R.id.aliPayLL);
        click(p, R.id.submit);
        toast("支付成功");
        assertEquals(JPay.PayMode.ALIPAY, JPay.getLastPayMode());
        assertTrue(JPay.getLastPayData().startsWith("out_trade_no=" + lastOrder().getString("id") + "&total_fee=150"));
    }

    @Test
    public void feeHistoryIsListed() {
        next(login(0, "13810100001", "123456"), MaipuMainActivity.class);
        RechargeActivity r = open(RechargeActivity.class, new Intent());
        ViewGroup list = r.findViewById(R.id.msgLayout);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("+ 50元 2026-12-01 10:20:00 支付宝充值", item(list.getChildAt(0)));
        assertEquals("- 8元 2026-12-05 00:00:00 月功能费", item(list.getChildAt(1)));
    }

    private static String item(View v) {
        return ((TextView) v.findViewById(R.id.title)).getText() + " " + ((TextView) v.findViewById(R.id.info)).getText()
                + " " + ((TextView) v.findViewById(R.id.remark)).getText();
    }

    @Test
    public void payingIsRefusedWithoutAnAmountOrForAWatchNotOpen() {
        PayInfoActivity p = payInfo("13810100001");
        cell(p, 0).performClick();
        click(p, R.id.submit);
        toast("请选择充值金额");

        PayInfoActivity closed = payInfo("13810100002");
        assertEquals("暂未开通", text(closed, R.id.submit));
        click(closed, R.id.submit);
        toast("该设备暂未开通充值");
    }
}
