/*
 * Sends a signed, form-encoded POST to the payment API on a background thread and returns the
 * result to the calling Method object. The Method supplies its parameter list. A signature over
 * the raw values is appended, every value is URL-encoded, and the joined query is written to the
 * sandbox or production URL, chosen by IPCProtocol.isSandbox. The response body must pass
 * signature verification before it is parsed as JSON and handed to processResponse. A failed
 * signature, a timeout or any other exception goes to the Method's onError with an internal status
 * code. One shared instance is handed out by getInstance.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

class IPCHttpCommunication {
    /**
     * Created on first use inside getInstance and reused for every later request.
     */
    private static IPCHttpCommunication instance = null;

    // HTTP request timeout
    private static final int TIMEOUT = 30000;


    /**
     * Synchronized, so two threads calling at first use cannot each create an instance.
     */
    static synchronized IPCHttpCommunication getInstance() {
        if (instance == null)
            instance = new IPCHttpCommunication();

        return instance;
    }


    // Sends POST request to the payment API
    void sendPostRequest(final Method method) {

        // A new thread per request lets the caller return at once, so the Method's processResponse
        // and onError run on this worker thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The signature below is computed over these values before they are
                    // URL-encoded and before the Signature pair itself is added. The returned list
                    // is then changed in place.
                    ArrayList<Pair<String, String>> params = method.getPostParams();

                    // generate signature
                    String signature = CryptoHandler.getInstance().generateSignature(params);

                    // add signature as parameter
                    params.add(new Pair<String, String>(IPCProtocol.TAG_SIGNATURE, signature));

                    // URL encode all values of the parameters
                    for (int i = 0; i < params.size(); i++)
                        params.set(i, new Pair<String, String>(params.get(i).first, URLEncoder.encode(params.get(i).second, "UTF-8")));

                    // create query string
                    String query = getQuery(params);

                    // create connection
                    URL url = new URL(IPCProtocol.isSandbox ? IPCProtocol.SERVER_URL_DEBUG : IPCProtocol.SERVER_URL_PROD);
                    // Both the connect and read timeouts are 30000 ms. Exceeding either throws
                    // SocketTimeoutException, which is reported as STATUS_INTERNAL_TIMEOUT.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(TIMEOUT);
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");

                    // set headers
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.addRequestProperty("Connection", "close");

                    // set connection settings
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // The length is a character count. It equals the UTF-8 byte count only because
                    // each value was URL-encoded to ASCII, provided the keys are ASCII as well.
                    connection.setFixedLengthStreamingMode(query.length());

                    // open output stream and send the request
                    OutputStream os = connection.getOutputStream();
                    // The body must be fully written and the stream closed before the response is
                    // read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // connect and get the response
                    connection.connect();
                    Logger.log("HTTP POST REQUEST", query);
                    String msg = connection.getResponseMessage();
                    int code = connection.getResponseCode();
                    // For an HTTP error status, HttpURLConnection.getInputStream throws an
                    // IOException, which ends in the generic catch as
                    // STATUS_INTERNAL_COMMUNICATION_ERROR.
                    String result = getResponse(connection);
                    Logger.log("HTTP POST ANSWER", "Message: " + msg + ";  Code: " + code);
                    Logger.log("HTTP POST ANSWER", "RESULT: " + result);

                    // verify signature. If valid parse it to JSON and  process it, else call onError
                    if (CryptoHandler.getInstance().verifySignature(result))
                        method.processResponse(new JSONObject(result));
                    else {
                        // The finally block still runs after this return, so the connection is
                        // disconnected on this path too.
                        Logger.log("HTTP POST ANSWER", "ERROR: Signature failed");
                        method.onError(MyPos.STATUS_INTERNAL_SIGNATURE_FAILED);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // This catch must come before the generic Exception catch, since
                    // SocketTimeoutException is a subclass and would otherwise never be reached.
                    e.printStackTrace();
                    method.onError(MyPos.STATUS_INTERNAL_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                    method.onError(MyPos.STATUS_INTERNAL_COMMUNICATION_ERROR);
                } finally {
                    // The connection is null when the failure happened before openConnection, for
                    // example during signing or encoding.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }


    /**
     * Reads the body line by line and joins the lines with no separator, so line breaks are
     * dropped before verification and JSON parsing. The reader uses the platform default charset.
     */
    private String getResponse(HttpURLConnection connection) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        StringBuilder result = new StringBuilder();

        String inputLine;
        while ((inputLine = br.readLine()) != null)
            result.append(inputLine);

        return result.toString();
    }


    /**
     * Joins the pairs as key=value with SEPARATOR between them, without encoding. For example,
     * [("A","1"),("B","x%20y")] gives "A=1&B=x%20y", and an empty list gives "".
     */
    private String getQuery(ArrayList<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            if (i != 0)
                result.append(IPCProtocol.SEPARATOR);

            result.append(params.get(i).first).append("=").append(params.get(i).second);
        }

        return result.toString();
    }

}
