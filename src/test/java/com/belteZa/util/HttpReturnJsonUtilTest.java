package com.belteZa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class HttpReturnJsonUtilTest {
    @Test
    public void errorCodeAndMessageOfServerReplies() throws Exception {
        JSONObject ok = new JSONObject("{\"result\":{\"errorcode\":0}}");
        assertTrue(HttpReturnJsonUtil.isSuccess(ok));

        JSONObject bad = new JSONObject("{\"result\":{\"errorcode\":100002,\"errormsg\":\"密码错误\"}}");
        assertFalse(HttpReturnJsonUtil.isSuccess(bad));
        assertEquals(100002, HttpReturnJsonUtil.getErrorCode(bad));
        assertEquals("密码错误", HttpReturnJsonUtil.getErrorMsg(bad));

        JSONObject malformed = new JSONObject("{\"data\":1}");
        assertFalse(HttpReturnJsonUtil.isSuccess(malformed));
        assertEquals(-1, HttpReturnJsonUtil.getErrorCode(malformed));
        assertEquals("", HttpReturnJsonUtil.getErrorMsg(malformed));
    }

    @Test
    public void longErrorTextIsCutToTwentyCharacters() throws Exception {
        JSONObject j = new JSONObject("{\"result\":{\"errorcode\":1,\"errormsg\":\"一二三四五六七八九十一二三四五六七八九十多出\"}}");
        assertEquals("一二三四五六七八九十一二三四五六七八九十...", HttpReturnJsonUtil.getErrorMsgForTxt(j));
    }
}
