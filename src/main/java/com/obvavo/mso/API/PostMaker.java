/*
 * Posts a JSON string to one URL on a background thread with caller-supplied request headers
 * added, and hands the reply text to a Response_string callback on the main thread. The body and
 * the full header map, including the caller's headers, are logged through AppUtils before the body
 * is written as UTF-8. Any failure yields an empty string. onPostExecute calls the callback again
 * with "" if the first delivery throws.
 */
package com.obvavo.mso.API;

import android.os.AsyncTask;

import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PostMaker extends AsyncTask<String, String, String> {

    private Response_string<String> response;
    private String URL;
    private String ApiName;
    private String jsonObject;
    /**
     * These are parallel lists, so header i is nameKeys.get(i) with the value nameValues.get(i). A
     * shorter nameValues or a null list throws inside the try, so the request is never sent and
     * the result is "".
     */
    private ArrayList<String> nameKeys, nameValues;

    public PostMaker(String url, Response_string<String> response, String jsonObject, ArrayList<String> nameKeys, ArrayList<String> nameValues, String ApiName) {
        URL = url;
        this.response = response;
        this.jsonObject = jsonObject;
        this.nameKeys = nameKeys;
        this.nameValues = nameValues;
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
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Access-Control-Allow-Origin", "*");

            if (nameKeys.size() > 0) {
                for (int i = 0; i < nameKeys.size(); i++) {
                    // setRequestProperty replaces earlier values, so a repeated key keeps its last
                    // value, and a caller key of Content-Type overrides the JSON type set above.
                    urlConnection.setRequestProperty(nameKeys.get(i), nameValues.get(i));
                }
            }

            urlConnection.setConnectTimeout(Const.timeout_c);
            urlConnection.setReadTimeout(Const.timeout_c);

            AppUtils.getInstance().EnableLogs(ApiName.concat(" body"), jsonObject);
            // This has to run before getOutputStream connects, since getRequestProperties throws
            // IllegalStateException once the connection is open.
            AppUtils.getInstance().EnableLogs(ApiName.concat(" headers"), String.valueOf(urlConnection.getRequestProperties()));

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.getBytes("UTF-8"));
            os.close();
            // An HTTP error status makes getInputStream throw, and that case also ends in "".
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null) {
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
