/*
 * Wraps one Apache HttpClient set up to behave like a desktop browser: browser-compatible cookie
 * handling, UTF-8 content charset and a fixed user agent, with HTTP on port 80 and HTTPS on 443
 * served through a thread-safe connection manager. The constructor builds that client once, and
 * doHttpGet and doHttpPost then share it, so cookies kept from one request go out with later ones.
 * Each request copies mFollowRedirect into its own params. setUserAgent changes the shared client
 * params, so every later request uses the new agent.
 */
package com.syvonex.http.browser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Browser
{
    private boolean mDebug = false;
	private static final String TAG = "Browser";
	private HttpClient mHttpClient;
    /**
     * Read when each request is built, so a change here affects only requests made afterwards.
     */
    private boolean mFollowRedirect = true;
    private String mUserAgent = 
		"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.71 Safari/534.24";


	/**
	 * setDebug runs first so the print calls below already honour the flag. Any security exception
	 * from initHttpClient is only printed, and the constructor still returns normally with
	 * mHttpClient left null.
	 */
	public Browser(boolean debug) {
        setDebug(debug);
		print("Default User Agent => " + mUserAgent);
		print("Initializing");
		try {
			initHttpClient();
		}catch (KeyManagementException e) {
            e.printStackTrace();
		}catch (UnrecoverableKeyException e) {
            e.printStackTrace();
		}catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
		}catch (KeyStoreException e) {
            e.printStackTrace();
		}
	}

	/**
	 * The same params object goes to both the connection manager and the client, so these settings
	 * are defaults for every request unless a request overrides them.
	 */
	private void initHttpClient() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException
	{
        HttpParams params = new BasicHttpParams();
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
        params.setParameter(CoreProtocolPNames.USER_AGENT, mUserAgent);

        // These ports are used when a URL names no port of its own.
        Scheme https = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);

        SchemeRegistry sr =  new SchemeRegistry();
        sr.register(http);
        sr.register(https);

        ThreadSafeClientConnManager conman =  new ThreadSafeClientConnManager(params, sr);
        mHttpClient = new DefaultHttpClient(conman, params);
    }

	/**
	 * Output goes to stdout with the TAG prefix, for example "Browser : Initializing".
	 */
	private void print(String message)
	{
        if (mDebug)
            System.out.println(TAG + " : " + message);
    }
	/**
	 * BasicResponseHandler returns the body as a string for a 2xx status. A status of 300 or above
	 * raises an HttpResponseException, which is a ClientProtocolException, and it reaches the
	 * caller.
	 */
	public String doHttpGet(String url) throws ClientProtocolException, IOException
	{
        print("doHttpGet");
        print("url =>" + url);
        HttpGet httpGet = new HttpGet(url);
        // This per-request setting overrides the client default, so mFollowRedirect decides
        // whether redirects are followed.
        httpGet.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, mFollowRedirect);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody = mHttpClient.execute(httpGet, responseHandler);
        httpGet.abort();
        return responseBody;
    }
    /**
     * Unlike doHttpGet, this catches protocol and I/O errors, including a non-2xx status raised by
     * the handler. It prints a message and returns null. If the encoding is unsupported, the
     * request is sent with no body.
     */
    public String doHttpPost(String url, List <NameValuePair> postData)
    {

        print("doHttpPost");

        print("url =>" + url);
        // The loop is guarded separately, so nothing is iterated when debug is off. Each pair
        // prints through its toString, for example "postData => user=abc".
        if (mDebug)
        {
            for (NameValuePair nameValuePair : postData) {
                print("postData => " + nameValuePair);
            }
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, mFollowRedirect);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody  = null;
        try {
            responseBody = mHttpClient.execute(httpPost, responseHandler);
        }catch (ClientProtocolException e) {
            System.out.println("login : retreiveURLresponse ClientProtocolException");
        }catch (IOException e) {
            System.out.println("login : retreiveURLresponse IOException");
        }
        return responseBody;
    }
    public void setDebug(boolean flag)
    {
        this.mDebug = flag;
    }
    public String getUserAgent()
    {
        return mUserAgent;
    }
    /**
     * Requests set no agent of their own, so the client-level value set here applies to every
     * request made afterwards.
     */
    public void setUserAgent(String ua)
    {
        if (mDebug) System.out.println("User Agent changed to :\n" + ua);
        mUserAgent = ua;
        mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);
    }
}
