/*
 * Builds a Volley request whose body is a multipart/form-data payload carrying optional string
 * fields and, when the stored path names an existing file, that file's bytes as a part named
 * photo. The constructors fix a boundary from the current time and set a 30-second retry policy.
 * Volley later calls getBodyContentType and getBody, and both must use that same boundary. getBody
 * reads the file through getByteData and frames it with buildDataPart. The raw NetworkResponse is
 * handed back unchanged to the response listener, and errors go to the error listener when one was
 * given.
 */
package net.torvibex.android.utils;

import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * MultipartRequest
 *
 * HTTP request for sending images to server
 *
 * @see Request
 */

public class MultipartRequest extends Request<NetworkResponse>
{

    /**
     * Per-attempt timeout in milliseconds passed to DefaultRetryPolicy; retries and backoff keep
     * Volley's defaults.
     */
    private static final int TIMEOUT = 30000;

    private final String TWO_HYPHENS = "--";

    private final String LINE_END = "\r\n";

    /**
     * Every delimiter line puts TWO_HYPHENS before the boundary, so a boundary of --multipart12345
     * appears in the body as ----multipart12345.
     */
    private final String BOUNDARY_PREFIX = "--multipart";

    private String filePath;

    private String boundary;

    /**
     * Stays null when the first constructor is used, which makes getHeaders fall back to the base
     * class headers.
     */
    private Map<String, String> headers;

    private Response.Listener<NetworkResponse> responseListener;

    private Response.ErrorListener errorListener;

    /**
     * Constructor.
     * @param method HTTP method.
     * @param url Request url.
     * @param filePath File path.
     * @param responseListener Response listener.
     * @param errorListener Error listener.
     */
    public MultipartRequest(int method, String url, String filePath, Response.Listener<NetworkResponse> responseListener, Response.ErrorListener errorListener)
    {

        super(method, url, errorListener);

        this.filePath = filePath;

        // The boundary is fixed once per request so that the Content-Type header and every
        // delimiter written by getBody agree.
        boundary = BOUNDARY_PREFIX + System.currentTimeMillis();

        this.responseListener = responseListener;

        this.errorListener = errorListener;

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Constructor.
     * @param method HTTP method.
     * @param url Request url.
     * @param headers Request headers.
     * @param filePath File path.
     * @param responseListener Response listener.
     * @param errorListener Error listener.
     */
    public MultipartRequest(int method, String url, Map<String, String> headers, String filePath, Response.Listener<NetworkResponse> responseListener, Response.ErrorListener errorListener)
    {

        super(method, url, errorListener);

        this.headers = headers;

        this.filePath = filePath;

        boundary = BOUNDARY_PREFIX + System.currentTimeMillis();

        this.responseListener = responseListener;

        this.errorListener = errorListener;

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Returns request headers.
     * @return Request headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        return (headers == null) ? super.getHeaders() : headers;
    }

    /**
     * Returns the content type of the POST body.
     * @return Content type.
     */
    @Override
    public String getBodyContentType()
    {
        // Must carry the same boundary string that getBody writes, or the server cannot split the
        // parts.
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Builds a multipart request POST body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError
    {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {

            // getParams is not overridden here. Only a non-null, non-empty map adds text fields,
            // each framed as a delimiter, a Content-Disposition line, a blank line and the value.
            Map<String, String> params = getParams();

            if(params != null && params.size() > 0)
            {

                for(Map.Entry<String, String> entry : params.entrySet())
                {

                    dos.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    dos.writeBytes(LINE_END);
                    dos.writeBytes(entry.getValue() + LINE_END);

                }

            }

            // Null when there is no path, the file is missing or reading fails; the body then
            // holds only text fields and the closing delimiter.
            Map<String, DataPart> data = getByteData();

            if(data != null && data.size() > 0)
            {

                for (Map.Entry<String, DataPart> entry : data.entrySet())
                {

                    buildDataPart(dos, entry.getValue(), entry.getKey());

                }

            }

            // The closing delimiter ends with two extra hyphens, marking the last part.
            dos.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);

            return baos.toByteArray();

        }

        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // Reached only after an IOException, so Volley receives a null body.
        return null;

    }

    /**
     * Parses responses from the server.
     * @param response Server response.
     */
    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response)
    {

        try
        {
            // The response is passed through unparsed; only its cache entry is derived from the
            // headers, and any failure there becomes a ParseError.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        }

        catch(Exception ex)
        {
            return Response.error(new ParseError(ex));
        }

    }

    /**
     * Delivers responses to the listener.
     * @param response Response object.
     */
    @Override
    protected void deliverResponse(NetworkResponse response)
    {

        // With no response listener the result is dropped without notice.
        if(responseListener != null)
        {
            responseListener.onResponse(response);
        }

    }

    /**
     * Delivers errors to the listener.
     * @param error Volley error.
     */
    @Override
    public void deliverError(VolleyError error)
    {

        if(errorListener != null)
        {
            errorListener.onErrorResponse(error);
        }

    }

    /**
     * Returns the file converted in to bytes' array.
     * @return DataParts.
     */
    private Map<String, DataPart> getByteData()
    {

        if(filePath != null)
        {

            File file = new File(filePath);

            if(file.exists())
            {

                String type = getMimeType(filePath);

                // The length is cast to int, and the whole file is held in memory before the body
                // is built.
                int size = (int) file.length();

                byte[] bytes = new byte[size];

                try
                {

                    BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

                    stream.read(bytes, 0, bytes.length);
                    stream.close();

                    DataPart part = new DataPart(file.getName(), type, bytes);

                    Map<String, DataPart> params = new HashMap<>();
                    // The part is always keyed photo, which becomes the form field name in
                    // buildDataPart.
                    params.put("photo", part);

                    return params;

                }

                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

            }

        }

        return null;

    }

    /**
     * Transforms DataPart into an array of bytes.
     * @param dos DataOutputStream.
     * @param data DataPart.
     * @param key Key.
     */
    private void buildDataPart(DataOutputStream dos, DataPart data, String key) throws IOException
    {

        if(dos == null || data == null)
        {
            return;
        }

        dos.writeBytes(TWO_HYPHENS + boundary + LINE_END);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + data.getName() + "\"" + LINE_END);

        // A Content-Type line is written only when the MIME lookup produced a non-blank type;
        // otherwise the part has just its disposition header.
        if(data.getType() != null && !data.getType().trim().isEmpty())
        {
            dos.writeBytes("Content-Type: " + data.getType() + LINE_END);
        }

        dos.writeBytes(LINE_END);

        ByteArrayInputStream stream = new ByteArrayInputStream(data.getContent());

        // Content is copied in chunks of at most 1 MiB, and the buffer is sized by the first
        // chunk, which later chunks never exceed. For 2.5 MiB of content the loop writes 1 MiB, 1
        // MiB, then 0.5 MiB, after which read returns no positive count and the loop stops. Empty
        // content skips the loop entirely.
        int bufferSize = Math.min(stream.available(), 1024 * 1024);

        byte[] buffer = new byte[bufferSize];

        int bytesRead = stream.read(buffer, 0, bufferSize);

        while (bytesRead > 0)
        {

            dos.write(buffer, 0, bufferSize);
            bufferSize = Math.min(stream.available(), 1024 * 1024);

            bytesRead = stream.read(buffer, 0, bufferSize);

        }

        // The trailing CRLF separates the part's data from the next delimiter.
        dos.writeBytes(LINE_END);

    }

    /**
     * Returns file mime type.
     * @param path File path.
     * @return Mime type.
     */
    private String getMimeType(String path)
    {

        // The extension is taken from the path and mapped through Android's MIME table; an unknown
        // extension yields null and so no Content-Type line.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);

        return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;

    }

    /**
     * DataPart
     *
     * Byte array.
     *
     */

    public class DataPart
    {

        /**
         * Filename written into the part's Content-Disposition header.
         */
        private String name;

        /**
         * MIME type, or null when the extension is unknown.
         */
        private String type;

        private byte[] content;

        public DataPart(String name, String type, byte[] content)
        {
            this.name = name;
            this.type = type;
            this.content = content;
        }

        public String getName()
        {
            return name;
        }

        public String getType()
        {
            return type;
        }

        public byte[] getContent()
        {
            return content;
        }

    }

}
