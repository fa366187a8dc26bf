/*
 * Base for a request that carries a target URL and request params; each subclass says how to turn
 * the reply data into its result type and what to do with the success flag and code.
 */
package app.recharge.query;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

abstract public class BaseRequest<Type> {

    protected String url;
    protected RequestParams params;

    public BaseRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return this.url;
    }

    public RequestParams getParams() {
        return this.params;
    }

    abstract public Type parse(JSONObject data);

    abstract public void onResult(boolean success, int code);
}
