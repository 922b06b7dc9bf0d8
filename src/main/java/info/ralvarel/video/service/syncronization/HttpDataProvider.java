package info.ralvarel.video.service.syncronization;

import android.content.Context;

import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends every API request to the server: a form-encoded POST to the main uri plus the method.
 */
public class HttpDataProvider {

    private static final String CHARSET = "UTF-8";

    /**
     * Posts the params in UTF-8 and returns the body of the answer.
     *
     * @param method method path, appended to ApiConstants.getMainUri
     * @param params form fields; a null value is sent as the bare name
     * @return response body
     * @throws ApiHttpException when the server answers anything but 200
     * @throws ApiIOException when the connection fails
     */
    public static String executeRequest(String method, List<NameValuePair> params)
            throws ApiHttpException, ApiIOException {
        Context context = DiamondMediaApp.getInstance();
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Names and values are encoded separately, so a '&' or '=' inside them cannot
                // split a field.
                form.append(URLEncoder.encode(pair.getName(), CHARSET));
                if (pair.getValue() != null) {
                    form.append('=').append(URLEncoder.encode(pair.getValue(), CHARSET));
                }
            }
            // The bytes are counted after encoding, because the fixed length below must match
            // exactly what is written.
            byte[] body = form.toString().getBytes(CHARSET);

            connection = (HttpURLConnection) new URL(ApiConstants.getMainUri(context) + method)
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + CHARSET);
            // This sends the body without buffering it and fixes Content-Length. Writing more or
            // fewer than body.length bytes makes the request fail.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // The request is complete once the stream is closed, and this waits for the server's
            // answer.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The body of a non-200 answer is never read.
                throw new ApiHttpException(status, connection.getResponseMessage());
            }

            StringBuilder result = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), CHARSET);
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                result.append(buffer, 0, read);
            }
            reader.close();
            return result.toString();
        } catch (IOException e) {
            // This also covers an unsupported charset, a malformed URL and failures while reading
            // the body, all IOException subclasses.
            throw new ApiIOException(e);
        } finally {
            if (connection != null) {
                // This runs on every path, including the ApiHttpException thrown above.
                connection.disconnect();
            }
        }
    }
}
