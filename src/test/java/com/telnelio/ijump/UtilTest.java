package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String URL = "http://127.0.0.1:8080/videos/7/comments.json?page=2";
    private final HttpRequestFactory mFactory = new NetHttpTransport().createRequestFactory();

    private HttpRequest post(String url, String text) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment[text]", text);
        return mFactory.buildPostRequest(new GenericUrl(url), new UrlEncodedContent(params));
    }

    @Test
    public void signCoversUrlAndBodyAndMatchesTheUrlOverload() throws Exception {
        HttpRequest req = post(URL, "hello");
        Util.sign(req, "s3cret", "tok1");
        String signed = "/videos/7/comments.json?page=2\n"
                + DigestUtils.sha1Hex("comment%5Btext%5D=hello".getBytes("UTF-8"));
        assertEquals("TelneLio token=\"tok1\", signature=\"" + HmacUtils.hmacSha1Hex("s3cret", signed) + "\"",
                req.getHeaders().getAuthorization());

        HttpRequest otherBody = post(URL, "hello!");
        Util.sign(otherBody, "s3cret", "tok1");
        assertNotEquals(req.getHeaders().getAuthorization(), otherBody.getHeaders().getAuthorization());
        HttpRequest otherUrl = post(URL.replace("page=2", "page=3"), "hello");
        Util.sign(otherUrl, "s3cret", "tok1");
        assertNotEquals(req.getHeaders().getAuthorization(), otherUrl.getHeaders().getAuthorization());

        // A GET has no body, so both overloads sign the same string.
        HttpRequest get = mFactory.buildGetRequest(new GenericUrl(URL));
        Util.sign(get, "s3cret", "tok1");
        assertEquals(Util.sign(new GenericUrl(URL), "s3cret", "tok1"), get.getHeaders().getAuthorization());
    }

    @Test
    public void signLeavesRequestUnsignedBeforeSignIn() throws Exception {
        HttpRequest req = post(URL, "hello");
        Util.sign(req, null, null);
        assertNull(req.getHeaders().getAuthorization());
        Util.sign(req, "s3cret", "");
        assertNull(req.getHeaders().getAuthorization());
    }

    @Test
    public void checkEmail() {
        assertTrue(Util.checkEmail("ann.lee@mail.example"));
        assertFalse(Util.checkEmail("ann.lee@"));
        assertFalse(Util.checkEmail("ann lee@mail.example"));
        assertFalse(Util.checkEmail(null));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Util.NetConnectionType.WIFI, Util.currentNetConnectionType(context));
        assertTrue(Util.isWifiConnected(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Util.NetConnectionType.MOBILE, Util.currentNetConnectionType(context));
        assertFalse(Util.isWifiConnected(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Util.NetConnectionType.NONE, Util.currentNetConnectionType(context));
    }
}
