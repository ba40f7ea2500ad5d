/*
 * Sends one POST request built from string parameters and reports the outcome through two optional
 * callbacks. putParam fills a JSON object; startRequest launches a FetchTask whose background step
 * serialises it, passes it through AppUtils.encryptPayload and AppUtils.encodeUrlSpecials, posts
 * it with headers taken from settings and reads the body. onPostExecute then hands that body, on
 * the main thread, to onBodyReceived and handleResponse. At most one callback fires per request:
 * onParsed for a usable JSON reply, otherwise onStatus with a short text. Listeners and parameters
 * should be set before startRequest, because the background step reads them.
 */
package net.fenvero.patronlegacy;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fenvero.patronlegacy.booking.BookingParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    private StatusListener statusListener;
    private ResultListener resultListener;
    /**
     * Written by sendRequest on the background thread and read afterwards by onBodyReceived; empty
     * means the transfer raised no exception.
     */
    private String errorText = "";
    private String url;
    private int timeoutMillis;
    private JSONObject params = new JSONObject();
    private AppStore settings;


    public ApiRequest(String url, int timeoutMillis, AppStore settings){
        this.url = url;
        // A zero or negative timeout falls back to 10000 ms, so 0 gives 10000 while 5000 stays
        // 5000; the value bounds both the connect and the read.
        this.timeoutMillis = (timeoutMillis <= 0) ? 10000 : timeoutMillis;
        this.settings = settings;

        clearListeners();
    }


    public interface StatusListener{
        public void onStatus(String statusText, Boolean updateRequired);
    }

    public interface ResultListener{
        public void onParsed(JSONObject json);
    }

    /**
     * Handles a non-empty body: unparseable text reports CANNOT PARSE, a reply flagged by
     * BookingParser reports UPDATE REQUIRED with updateRequired true, and anything else goes only
     * to the result listener with no status.
     */
    private void handleResponse(String responseText){
        String statusText;
        boolean updateRequired;

        responseText = AppUtils.fixQuotedSeparator(responseText);
        JSONObject json = AppUtils.parseJson(responseText);
        if (json == null) {
            statusText = "CANNOT PARSE";
            updateRequired = false;
        } else if(BookingParser.isUpdateRequired(json.toString())) {
            statusText = "UPDATE REQUIRED";
            updateRequired = true;
        } else {
            if(resultListener != null)
                resultListener.onParsed(json);
            return;
        }

        notifyStatus(statusText, updateRequired);
    }

    private void notifyStatus(String statusText, Boolean updateRequired){
        if(statusListener != null)
            statusListener.onStatus(statusText, updateRequired);
    }

    /**
     * Runs on the FetchTask background thread and returns the whole body, or an empty string with
     * errorText set when the URL or connection fails, dropping any part already read.
     */
    private String sendRequest(){
        StringBuilder result = new StringBuilder();
        errorText = "";

        try {
            String packed = params.toString();
            packed = AppUtils.encryptPayload(packed, settings);
            packed = AppUtils.encodeUrlSpecials(packed);

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            //add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            // Header values are read from settings at send time, not at construction.
            con.setRequestProperty("ID", settings.getRequestId());
            con.setRequestProperty("TIMESTAMP", settings.getRequestTimestamp());
            con.setRequestProperty("CIRCUITCODE", settings.getCircuitCode());
            con.setRequestProperty("VERSION", "6");

            String urlParameters = "args=" + packed;

            // Send post request
            con.setDoOutput(true);
            con.setReadTimeout(timeoutMillis);
            con.setConnectTimeout(timeoutMillis);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));

            String inputLine;


            // readLine strips line terminators, so a multi-line reply is joined into one string
            // without them.
            while ((inputLine = in.readLine()) != null) {

                result.append(inputLine);
            }


        } catch (MalformedURLException e) {
            result = new StringBuilder();
            errorText = "DODGY URL";
            e.printStackTrace();
        } catch (IOException e) {
            result = new StringBuilder();
            errorText = "CANNOT GET DATA";
            e.printStackTrace();
        }


        return result.toString();
    }

    /**
     * A transport error takes priority; with no error, an empty body reports ITS EMPTY and only a
     * non-empty body reaches handleResponse, always with updateRequired false on these paths.
     */
    private void onBodyReceived(String responseText){

        String statusText = "";
        if(errorText.equals("")){
            if(!responseText.equals("")) {
                this.handleResponse(responseText);
                return;
            }
            else
                statusText = "ITS EMPTY";
        }else{
            statusText = errorText;
        }

        this.notifyStatus(statusText, false);
    }

    private void clearListeners(){
        statusListener = null;
        resultListener = null;
    }


    /**
     * An empty url reports No url found at once on the caller's thread and starts no task;
     * otherwise each call starts a new FetchTask, so two calls send two requests.
     */
    public void startRequest(){
        if(this.url.equals("")) {
            this.notifyStatus("No url found", false);
        } else {
            new FetchTask(this).execute("");
        }
    }

    public void putParam(String name, String value){
        try{
            params.put(name, value);
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }


    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Static task holding an explicit owner, so the background send and the main-thread callback
     * both act on the same ApiRequest and its errorText.
     */
    private static class FetchTask extends AsyncTask<String, Void, String> {

        private ApiRequest owner;

        public FetchTask(ApiRequest owner){
            this.owner = owner;
        }


        @Override
        protected String doInBackground(String... params) {

            return owner.sendRequest();
        }

        @Override
        protected void onPostExecute(String result) {
            owner.onBodyReceived(result);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }

}
