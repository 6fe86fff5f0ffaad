/*
 * Posts a JSON string to one URL with a Basic Authorization header on a background thread and
 * hands the reply text to a Response_string callback on the main thread. doInBackground logs the
 * URL, the headers without Authorization, and the body through AppUtils, writes the body as UTF-8,
 * and reads the reply line by line. Any exception during the request makes the result an empty
 * string. onPostExecute logs the result and delivers it, then calls the callback again with "" if
 * the first call throws.
 */
package com.obvavo.mso.API;

import android.os.AsyncTask;
import android.util.Base64;

import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisconnectMaker extends AsyncTask<String, String, String> {

    private Response_string<String> response;
    private String URL ;
    private String ApiName;
    /**
     * Holds JSON text that is already serialized and is written byte for byte as the request body;
     * a null value fails inside the try, so the result becomes "".
     */
    private String jsonObject;

    public DisconnectMaker(String url, Response_string<String> response, String jsonObject, String ApiName) {
        URL = url;
        this.response = response;
        this.jsonObject = jsonObject;
        this.ApiName = ApiName;
    }

    @Override
    public String doInBackground(String... param) {
        try {
            final URL url = new URL(URL);

            AppUtils.getInstance().EnableLogs(ApiName, URL);

            HttpURLConnection urlConnection = (HttpURLConnection)
                    url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Access-Control-Allow-Origin", "*");
            urlConnection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP));

            urlConnection.setConnectTimeout(Const.timeout_c);
            urlConnection.setReadTimeout(Const.timeout_c);

            // The properties are copied into a HashMap because getRequestProperties returns an
            // unmodifiable map; it also has to be read before getOutputStream connects, after
            // which it throws IllegalStateException.
            Map<String, List<String>> loggedHeaders = new HashMap<>(urlConnection.getRequestProperties());
            // keep the credentials out of the log
            loggedHeaders.remove("Authorization");
            AppUtils.getInstance().EnableLogs(ApiName.concat(" headers"), String.valueOf(loggedHeaders));

            AppUtils.getInstance().EnableLogs(ApiName.concat(" body"), jsonObject);

            // setDoOutput(true) has to come before getOutputStream, which otherwise throws
            // ProtocolException.
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.getBytes("UTF-8"));
            os.close();

            // getInputStream throws for an HTTP error status such as 401 or 500, so the callback
            // receives "" for a server error just as it does for a network failure.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null) {
                // Each line gets "\n" appended, so a reply of "a\r\nb" comes back as "a\nb\n".
                sb.append(line).append("\n");

            }
            in.close();
            urlConnection.disconnect();
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        AppUtils.getInstance().EnableLogs(ApiName.concat(" response"), result);

        try {

            response.OnRead_response(result);

        } catch (Exception ex) {
            response.OnRead_response("");
            ex.printStackTrace();

        }
    }
}
