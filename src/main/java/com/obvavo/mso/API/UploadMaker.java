/*
 * Runs one HTTP request on a background thread and hands the reply text to a Response_string
 * callback on the main thread. The first constructor sets up a request driven by caller-supplied
 * headers in nameKeys and nameValues. The second sets up a change-password request carrying
 * user_name, current_password and new_password. doInBackground returns "" at once when urlType is
 * true; otherwise a requestMethod equal to "GET" in any case sends a GET, and any other value
 * sends a POST with no body. parse turns the reply stream into text, every failure yields "", and
 * onPostExecute logs and delivers the result, retrying the callback with "" if it throws.
 */
package com.obvavo.mso.API;

import android.content.Context;
import android.os.AsyncTask;

import com.obvavo.mso.Interfaces.Const;
import com.obvavo.mso.Interfaces.Response_string;
import com.obvavo.mso.Utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class UploadMaker extends AsyncTask<String, String, String> {
    private JSONObject postJsonObject;
    private Response_string<String> response;
    private ArrayList<String> nameKeys, nameValues;
    private String URL;
    /**
     * Holds the HTTP status from the GET path; it stays 0 on the POST path or when getResponseCode
     * times out.
     */
    int responseCode = 0;
    private boolean urlType = false;
    private String requestMethod = "GET";
    private String ApiName;
    private String user_name;
    private String current_password;
    private String new_password;
    /**
     * Only the second constructor sets this; when it is true, the POST path sends the three
     * password fields as request headers.
     */
    private boolean isChangePassword = false;

    public UploadMaker(Context context, String URL, Response_string<String> response, boolean urlType, ArrayList<String> nameKeys,
                       ArrayList<String> nameValues, String ApiName, String requestMethod) {
        this.URL = URL;
        this.response = response;
        this.urlType = urlType;
        this.nameKeys = nameKeys;
        this.nameValues = nameValues;
        this.ApiName = ApiName;
        this.requestMethod = requestMethod;
    }

    public UploadMaker(String URL, Response_string<String> response, String user_name, String current_password,
                       String new_password,
                       String requestMethod, boolean isChangePassword, String ApiName) {
        this.ApiName = ApiName;
        this.URL = URL;
        this.response = response;
        this.user_name = user_name;
        this.current_password = current_password;
        this.new_password = new_password;
        this.requestMethod = requestMethod;
        this.isChangePassword = isChangePassword;
    }

    @Override
    public String doInBackground(String... arg) {
        try {


            if (urlType) {
                HttpPost httpPost = new HttpPost(URL);
                return "";
            } else {
                final URL url = new URL(URL);

                AppUtils.getInstance().EnableLogs(ApiName, URL);

                HttpURLConnection urlConnection = (HttpURLConnection)
                        url.openConnection();

                // A null requestMethod throws here and is caught by the outer catch, which ends at
                // the final return of "".
                if (requestMethod.equalsIgnoreCase("GET")) {
                    try {
                        urlConnection.setRequestMethod("GET");

                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        urlConnection.setRequestProperty("Accept", "*/*");


                        urlConnection.setConnectTimeout(Const.timeout_c);
                        urlConnection.setReadTimeout(Const.timeout_c);


                        // Only the first constructor sets nameKeys. With the second constructor,
                        // nameKeys is null here, so the inner catch returns "".
                        if (nameKeys.size() > 0) {
                            for (int i = 0; i < nameKeys.size(); i++) {
                                urlConnection.setRequestProperty(nameKeys.get(i), nameValues.get(i));
                            }
                        }

                        AppUtils.getInstance().EnableLogs(ApiName.concat(" headers"), String.valueOf(urlConnection.getRequestProperties()));

                        try {
                            // A timeout here is only logged, and control moves on to
                            // getInputStream, whose own failure the catch below turns into "".
                            responseCode = urlConnection.getResponseCode();
                        } catch (SocketTimeoutException ex) {
                            ex.printStackTrace();
                        }

                        // getInputStream throws for an HTTP error status, so a 404 or a 500 ends
                        // in "".
                        return parse(urlConnection.getInputStream());

                    } catch (Exception er) {
                        er.printStackTrace();
                        return "";
                    }
                } else {
                    try {
                        urlConnection.setRequestMethod("POST");

                        urlConnection.setConnectTimeout(Const.timeout_c);
                        urlConnection.setReadTimeout(Const.timeout_c);

                        // No body is written on this path; getInputStream sends the POST with only
                        // these headers and then reads the reply.
                        if(isChangePassword) {
                            urlConnection.setRequestProperty("username", user_name);
                            urlConnection.setRequestProperty("password",
                                    current_password);
                            urlConnection.setRequestProperty("newpassword",
                                    new_password);
                        }

                        return parse(urlConnection.getInputStream());

                    } catch (Exception er) {
                        er.printStackTrace();
                        return "";
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Execution reaches this line only after the outer catch, for example for a malformed URL
        // or a failed openConnection.
        return "";

    }

    /**
     * Reads lines until the end of the stream and appends '\n' after each one. responseString is
     * assigned only after the loop ends, so an error partway through returns "" rather than
     * partial text.
     */
    private String parse(InputStream is) {
        String responseString = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder inputStr = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null)
                inputStr.append(line).append('\n');
            in.close();
            responseString = inputStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return responseString;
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
