/*
 * Declares a Forest HTTP client that asynchronously POSTs a JSON string body to a URL supplied per
 * call, reporting the outcome through the success and error callbacks.
 */
package cn.mirevo.pay.business.service;

import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.callback.OnError;
import com.dtflys.forest.callback.OnSuccess;

import java.util.Map;

public interface HttpClient {

    @Post(url = "${url}", charset = "utf-8", async = true, dataType = "json")
    Map postMessage(@Var("url") String url, @JSONBody String body, OnSuccess<String> onSuccess, OnError onError);
}
