import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.syvonex.http.browser.Browser;

// The caller: GETs the URL given first, or POSTs the name=value pairs that follow it, and prints the body.
public class Fetch
{
    public static void main(String[] args) throws Exception
    {
        Browser browser = new Browser(true);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            pairs.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
        }
        System.out.println(pairs.isEmpty() ? browser.doHttpGet(args[0]) : browser.doHttpPost(args[0], pairs));
    }
}
