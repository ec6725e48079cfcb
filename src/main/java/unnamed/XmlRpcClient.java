/*
 * Performs XML-RPC calls over a MIDP HttpConnection. call runs the exchange: sendRequest encodes
 * the method and parameters into a byte buffer through writeRequest and writeValue, posts it and
 * follows redirects. readResponse and parseResponse then turn the reply into Hashtable, Vector,
 * String, Integer, Boolean, Date or byte[] values. Progress figures and status texts go to the
 * Screen given to setListener, which must be set before call. The connection, stream, serializer
 * and reader are fields shared by these steps, and the last outcome stays in result for
 * getErrorCode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlRpcClient {

    /**
     * Cleared at the start of each call and then left holding either the decoded value or the
     * exception that ended the call.
     */
    private Object result;
    private String url;
    private HttpConnection connection;
    private OutputStream os;
    private KXmlSerializer xmlWriter;
    private XmlReader xmlReader;
    private Vector parsedParams;
    private Screen listener;
    /**
     * Set to 1 for each request; only an unreadable status raises it, to 2, which ends the send
     * loop.
     */
    private int retryCount;
    /**
     * Percentage sent to the listener; call sets 0, 50 and 90 itself and the helpers add 5 at each
     * step in between.
     */
    private int progress = 0;

    public final void setListener(Screen screen) {
        listener = screen;
    }

    public XmlRpcClient(final String url) {
        this.url = url;
    }

    public final void setUrl(final String url) {
        this.url = url;
    }

	/**
	 * Can be called on its own to drop the current connection; a failed close is ignored and the
	 * field is cleared either way, so a second call does nothing.
	 */
	public final void closeConnection() {
		if (connection != null)
		{
			try {
				connection.close();
			}
			catch (IOException ioe)
			{
			}
			connection = null;
		}
	}

    /**
     * Every failure is stored in result first so the finally block still closes the stream and
     * connection, then rethrown: an XmlRpcException as itself, any other exception as an
     * IOException.
     */
    public final Object call(final String methodName, final Vector params)
            throws IOException, XmlRpcException {
        result = null;

        try {
            // For a reply of known length the listener sees 0, then 5, 10, 15 from sendRequest,
            // then 50, then 55, 60, 65 from readResponse, and finally 90.
            progress = 0;
            listener.update(new Integer(progress));

            int statusCode;
            statusCode = sendRequest(methodName, params);

            if (statusCode == HttpConnection.HTTP_OK) {
                progress = 50;
                listener.update(new Integer(progress));

                result = readResponse();

                progress = 90;
                listener.update(new Integer(progress));
            } else {
                // A status other than 200 becomes an XmlRpcException built from that status code.
                result = new XmlRpcException(statusCode, "HTTP Error");
            }
        }
        catch (XmlRpcException xmlRpcExc) {
            result = xmlRpcExc;
        }
        catch (ConnectionNotFoundException notFoundExc) {
            result = notFoundExc;
        }
        catch (IOException ioExc) {
            ioExc.printStackTrace();
            result = ioExc;
        }
        finally {
            try
            {
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
            catch (IOException ioe)
            {
				ioe.printStackTrace();
            }
			catch (Exception e)
            {
            }
        }

        // if result is an exception throw it
        if (result instanceof XmlRpcException) {
            throw (XmlRpcException)result;
        }else if (result instanceof Exception) {
            throw (IOException)result;
        }
        return result;
    }

    /**
     * Returns the HTTP status of the last response, or 666 when no status could be read.
     */
    private int sendRequest(final String methodName, final Vector params)
            throws IOException {
        int statusCode = HttpConnection.HTTP_OK;

        ByteArrayOutputStream baos;
		// newMediaObject requests start with a 4096-byte buffer instead of 1024; either way the
		// buffer grows as needed.
		int initialSize = 1024;
		if("metaWeblog.newMediaObject".equals(methodName)){
			initialSize=4096;
		}
        baos = new ByteArrayOutputStream(initialSize);

        progress +=5;
        listener.update(new Integer(progress));

        listener.update("Packaging data...");
        writeRequest(methodName, params, baos);

        progress +=5;
        listener.update(new Integer(progress));
        // The body is fully encoded before any connection opens, so its exact length goes in
        // Content-Length and the same bytes can be posted again after a redirect.
        byte[] postData = baos.toByteArray();
        String targetUrl = this.url;
        // we may get redirected (301, 302, etc) so be prepared
        boolean redirected = true;
        retryCount = 1;
        os = null;
        do {
            listener.update("Initializing network...");
            if (retryCount == 1) {
                connection = (HttpConnection)Connector.open(targetUrl, Connector.READ_WRITE);

                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Language", "en-US, en, *");
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                connection.setRequestProperty("Connection", "Keep-Alive");

                // When the connection reports no host, the Host header is taken from the URL: the
                // text after "//" up to the next "/", or to the end when no "/" follows.
                String host = connection.getHost();
                if (host == null) {
                    int ps = targetUrl.indexOf("//");
                    if (ps > -1) {
                        int ms = targetUrl.indexOf("/", ps+2);
                        if (ms > -1) {
                            host = targetUrl.substring(ps+2, ms);
                        }
                        else {
                            host = targetUrl.substring(ps+2);
                        }
                        connection.setRequestProperty("Host", host);
                    }
                }
			    //Follow two codes are used to make different notice when uploading media file.
                if (!"metaWeblog.newMediaObject".equals(methodName))
						listener.update("Sending data...");
				else
						listener.update("Uploading media file...");
                os = connection.openOutputStream();
                os.write(postData, 0, postData.length);
                // The status is read up to three times. Each IOException sets 666 for that try,
                // and the first successful read ends the retries with the real code.
                for(int trycount=1;trycount<=3;trycount++){
                	try{
                		statusCode = connection.getResponseCode();
                		break;
                	}catch (IOException e){
                		statusCode=666;
                	}
                }
                
            }

            switch (statusCode) {
                case HttpConnection.HTTP_MOVED_PERM:    // 301
                case HttpConnection.HTTP_MOVED_TEMP:    // 302
                case HttpConnection.HTTP_SEE_OTHER:     // 303
                case HttpConnection.HTTP_TEMP_REDIRECT: // 307
                    // The next URL comes from Location. The stream and connection are closed so
                    // the next pass opens a fresh connection and posts the same body there.
                    targetUrl = connection.getHeaderField("Location");
                    if (targetUrl != null) {
                        // relative location: prefix it with the current protocol, host and port
                        int relPos = targetUrl.indexOf("/");
                        if (relPos == 0) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(connection.getProtocol()).append("://");
                            sb.append(connection.getHost());
                            sb.append(':');
                            sb.append(connection.getPort());
                            sb.append(targetUrl);
                            targetUrl = sb.toString();
                        }
                    }

                    if (retryCount == 1) {
                        os.close();
                        os = null;
                        connection.close();
                        connection = null;
                    }

                    break;

                case 666: // connection failed!
                    // 666 is the value set above when all three status reads failed. Raising
                    // retryCount ends the loop and 666 is returned, which call turns into an
                    // XmlRpcException.
                    retryCount++;
                    break;

                default:
                    // Any other status, 200 or an error, stops the loop and is returned unchanged.
                    targetUrl = null;
                    redirected = false;
                    break;
            }
        }
        while (redirected && retryCount <= 1); // follow redirects until a final response code arrives
        progress +=5;
        listener.update(new Integer(progress));
        return statusCode;
    }

    private Object readResponse() throws IOException, XmlRpcException {
        Object response = null;
        long length = 0;

        listener.update("Reading response...");
        InputStream in = connection.openInputStream();

        // get length value
        length = connection.getLength();
        // A negative getLength means the size is unknown, so Content-Length is read with -666
        // standing for a missing header. A positive header is used as the length. A missing or
        // negative header sets the marker 999999, meaning read to the end. A header of 0 leaves
        // length negative, so nothing is parsed and null is returned.
        if (length < 0) {
            int conlen = connection.getHeaderFieldInt("Content-Length", -666);
            if (conlen > 0) {
                length = conlen;
            }
            else if (conlen < 0) {
                length = 999999;
            }
        }

        if (length > 0) {
            progress +=5; // response fetched
            listener.update(new Integer(progress));
            if (in != null) {
                progress +=5; // got InputStream
                listener.update(new Integer(progress));
                listener.update("Dealing with response...");

                if (length == 999999) {
                    // unknown length: read the whole response and drop anything before the XML
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        bout.write(b);
                    }
                    in.close();

                    String xml = new String(bout.toByteArray(), "UTF-8");
                    // Bytes before the first "<" are dropped, so a body with stray bytes ahead of
                    // the XML still parses; the text is then encoded back to UTF-8 for the parser.
                    int p = xml.indexOf("<");
                    if (p > 0) {
                        xml = xml.substring(p);
                    }

                    in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                }
                response = parseResponse(in);
                
                progress +=5;
                listener.update(new Integer(progress));
                in.close();
            } else {
                throw new IOException("openInputStream failed");
            }
        }
        return response;
    }

    private void writeRequest(final String methodName, final Vector params,
                              final OutputStream outputStream)
            throws IOException {
        // A new serializer is made per request and cleared at the end; writeValue and its helpers
        // write through this field, so they work only while writeRequest runs.
        xmlWriter = new KXmlSerializer();
        this.xmlWriter.setOutput(outputStream, "UTF-8");
        // write the XML prolog
        outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
        this.xmlWriter.startTag(null, "methodCall");
        this.xmlWriter.startTag(null, "methodName");
        this.xmlWriter.text(methodName);
        this.xmlWriter.endTag(null, "methodName");
        // A null params Vector writes no params element at all; otherwise each element becomes one
        // param.
        if (params != null) {
            this.xmlWriter.startTag(null, "params");
            for (int i = 0; i < params.size(); i++) {
                this.xmlWriter.startTag(null, "param");
                writeValue(params.elementAt(i));
                this.xmlWriter.endTag(null, "param");
            }
            this.xmlWriter.endTag(null, "params");
        }

        this.xmlWriter.endTag(null, "methodCall");
        this.xmlWriter.flush();
        xmlWriter = null;
    }

    /**
     * Maps each Java type to an XML-RPC value tag, recursing into Hashtable members and Vector
     * elements. Members follow the Hashtable's key enumeration order, and any type not listed is
     * sent as the string of its toString.
     */
    private void writeValue(final Object object) throws IOException {
        xmlWriter.startTag(null, "value");
        if (object instanceof Hashtable) {
            Hashtable ht = (Hashtable)object;
            xmlWriter.startTag(null, "struct");
            Enumeration keys = ht.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                xmlWriter.startTag(null, "member");
                writeElement("name", key.toString());
                writeValue(ht.get(key));
                xmlWriter.endTag(null, "member");
            }
            xmlWriter.endTag(null, "struct");
        } else if (object instanceof Vector) {
            Vector v = (Vector)object;
            xmlWriter.startTag(null, "array");
            for (int i = 0; i < v.size(); i++) {
                writeValue(v.elementAt(i));
            }
            xmlWriter.endTag(null, "array");
        } else if (object instanceof String) {
            writeElement("string", (String)object);
        } else if (object instanceof byte[]) {
            // An OutOfMemoryError while encoding or writing becomes IOException("Out of memory"),
            // which call stores and rethrows like a network failure.
            try {
                byte[] data = (byte[])object;
                System.gc();
                // The encoded text buffer starts at 1.5 times the byte count, for example 450
                // chars for 300 bytes.
                StringBuffer base64 = new StringBuffer(data.length * 3 / 2);

                Base64.encode(data, 0, data.length, base64);
                try {
                    data = null;
                    writeStringElement("base64", base64);
                } catch (OutOfMemoryError m) { throw new IOException("Out of memory"); }
            } catch (OutOfMemoryError m) { throw new IOException("Out of memory"); }

        } else if (object instanceof Date) {
            String dateTime = Iso8601Formatter.format((Date)object, 3);
            writeElement("dateTime.iso8601", dateTime);
        } else if (object instanceof Integer) {
            writeElement("int", object.toString());
        } else if (object instanceof Boolean) {
            boolean b = ((Boolean) object).booleanValue();
            writeElement("boolean", b ? "1" : "0");
        } else {
            writeElement("string", object.toString());
        }
        xmlWriter.endTag(null, "value");
    }

    private void writeElement(final String tag, final String text) throws IOException {
        xmlWriter.startTag(null, tag);
        xmlWriter.text(text);
        xmlWriter.endTag(null, tag);
    }

    /**
     * Hands the text to the serializer in pieces of at most 256 chars, so a large base64 text is
     * never copied into one String; 600 chars go out as 256, 256 and 88.
     */
    private void writeStringElement(final String tag, final StringBuffer buffer)
            throws IOException {
       int BLOCKSIZE = 256;
       char[] dst = new char[BLOCKSIZE];
       int len = buffer.length();
       xmlWriter.startTag(null, tag);
       for (int p = 0;;) {
          if (p >= len){
			break;
          }
          else{
             int n = ((len - p) < dst.length ? (len - p) : dst.length);
             buffer.getChars(p, p + n, dst, 0);
             p += n;
             try {
                xmlWriter.text(new String(dst, 0, n));
             } catch (OutOfMemoryError m) { 
					throw new IOException("Out of memory");
			 }
          }
       }
       xmlWriter.endTag(null, tag);
    }

    /**
     * Runs just after the fault start tag and returns the exception rather than throwing it. If
     * the next tag is not value, code -1 and the default text are kept.
     */
    private XmlRpcException readFault() throws IOException, XmlPullParserException {
        int faultCode = -1;
        String faultString = "Unknown XMLRPC Fault";

        if (XmlPullParser.START_TAG == xmlReader.next() &&
                "value".equals(xmlReader.getName())) {
			final Hashtable hashtable = (Hashtable)readValue();
            try {
                  faultString = (String)
                  (hashtable.get("faultString"));
            	 // Known texts are tested in this order and given local codes: login gives 666,
            	 // Invalid blog 555, UserHasNoBlogsException 777, and anything else takes the
            	 // server's faultCode. If faultString is missing, indexOf throws and the catch
            	 // keeps code -1.
            	 if(faultString.indexOf("login")>=0){
            	 	faultCode=666; //wrong username or password
            	 }else if(faultString.indexOf("Invalid blog")>=0){
            	 	faultCode=555; //Invalid blogId
            	 }else if(faultString.indexOf("UserHasNoBlogsException")>=0){
            	 	faultCode=777; //The user has not associated with any blog.
            	 }else{
            	 	faultCode = (Integer)
                     (hashtable.get("faultCode"));
            	 }
            	
            } catch (Throwable e) { /* ignore ... */
            }
        }
        return new XmlRpcException(faultCode, faultString);
    }

    /**
     * Expects methodResponse and then fault or params. Any other tag gives an XmlRpcException with
     * code 999, and parser errors are wrapped in XmlRpcException too.
     */
    private Object parseResponse(final InputStream inputStream)
            throws IOException, XmlRpcException {
        Object resultObj = null;
        try {
            xmlReader = new XmlReader();
			xmlReader.setInput(inputStream,"UTF-8");

            parsedParams = new Vector();
            xmlReader.next();
            xmlReader.require(XmlPullParser.START_TAG, null,
                                "methodResponse");
            if (XmlPullParser.START_TAG == xmlReader.next()) {
                String tag = xmlReader.getName();
                if ("fault".equals(tag)) {
                    throw readFault();
                }
                if (!"params".equals(tag)) {
                    throw new XmlRpcException(999,
                            "<fault> or <params> expected, got: " + tag);
                }
				this.readParams();
                // No params yields null, one param yields its value, and more than one is an
                // IOException.
                if (parsedParams.size() > 1) {
                    throw new IOException("Too many return parameters");
                }
                if (parsedParams.size() == 1) {
                    resultObj = parsedParams.elementAt(0);
                }
            }
        } catch (XmlPullParserException parseError) {
            throw new XmlRpcException(parseError);
        } finally {
            xmlReader = null;
        }
        return resultObj;
    }

    /**
     * Reads one value per param and stops at the first start tag that is not param. A param whose
     * first child tag is not value ends reading, and one with no child start tag is skipped.
     */
    private void readParams() throws IOException,
                                     XmlPullParserException {
        while (XmlPullParser.START_TAG == xmlReader.next() &&
                "param".equals(xmlReader.getName())) {
            if (xmlReader.next() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!"value".equals(xmlReader.getName())) {
                return;
            }
            final Object param = readValue();
            parsedParams.addElement(param);
        }
    }

    /**
     * Reads typed child tags until the next token is not a start tag and returns the last one
     * decoded: struct to Hashtable via readStruct, array to Vector, base64 to bytes, int or i4 to
     * Integer, boolean to true only for "1" after trimming, and any other tag to its text.
     */
    private Object readValue() throws IOException, XmlPullParserException {
        Object result = null;
        while (xmlReader.next() == XmlPullParser.START_TAG) {
            final String typeName = xmlReader.getName();
            if ("struct".equals(typeName)) {
                result = new Hashtable();
                while (XmlPullParser.START_TAG == xmlReader.next()) {
                    if ("member".equals(xmlReader.getName())) {
                        readStruct((Hashtable)result);
                    }
                }
            } else if ("array".equals(typeName)) {
                result = readArray();
            } else if ("base64".equals(typeName)) {
                String b64data = xmlReader.getText();
                result = Base64.decode(b64data);
			} else if ("int".equals(typeName)
					 || "i4".equals(typeName)) {
           final String value = xmlReader.getText();
				result = Integer.valueOf(value);
			}
			else if("boolean".equals(typeName)){
				final String value = xmlReader.getText();
				result = new Boolean(value.trim().equals("1"));
			}
			else if ("dateTime.iso8601".equals(typeName)) {
				final String dateText = xmlReader.getText();
                Calendar calendar = Calendar.getInstance();

				// Fields are read at fixed positions of a yyyyMMddThh:mm:ss text: year, month
				// minus 1 because Calendar months start at 0, day, then hour, minute and second
				// from index 9 on. Unset fields such as milliseconds keep the current time's
				// values.
				calendar.set(Calendar.YEAR, Integer.parseInt(dateText.substring(0, 4)));
				calendar.set(Calendar.MONTH, Integer.parseInt(dateText.substring(4, 6)) - 1);
				calendar.set(Calendar.DATE, Integer.parseInt(dateText.substring(6, 8)));

				String timePart = dateText.substring(9);
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePart.substring(0, 2)));

				calendar.set(Calendar.MINUTE, Integer.parseInt(timePart.substring(3, 5)));

				calendar.set(Calendar.SECOND, Integer.parseInt(timePart.substring(6, 8)));

				result = calendar.getTime();
			}
			else {
				result = xmlReader.getText();
			}
		}
		return result;
	}

	/**
	 * Puts each name and the value decoded after it into the Hashtable, stopping at the first
	 * start tag that is not name.
	 */
	private void readStruct(Hashtable structData) throws IOException,
			XmlPullParserException {
		String name = null;
		Object value = null;
		while (XmlPullParser.START_TAG == xmlReader.next()
				&& "name".equals(xmlReader.getName())) {
			name = xmlReader.getText();
			value = null;
			if (XmlPullParser.START_TAG == xmlReader.next()
					&& "value".equals(xmlReader.getName())) {
				value = readValue();
			}
			structData.put(name, value);
		}
	}

	/**
	 * Values must sit inside a data tag; without it an empty Vector is returned. Reading stops at
	 * the first start tag that is not value.
	 */
	private Vector readArray() throws IOException,
			XmlPullParserException {
		final Vector vector = new Vector();
		if (XmlPullParser.START_TAG == xmlReader.next()
				&& "data".equals(xmlReader.getName())) {
			while (XmlPullParser.START_TAG == xmlReader.next()
					&& "value".equals(xmlReader.getName())) {
				Object value = readValue();
				vector.addElement(value);
			}
		}
		return vector;
	}

	/**
	 * Turns the last call's outcome into caller codes: 0 when no exception is stored, the
	 * XmlRpcException code otherwise with 666 mapped to 1025 and 777 to 1045, and 1035 for any
	 * other exception. The 666 from an unreadable status also maps to 1025.
	 */
	public final int getErrorCode() {
		// what kind of exception was thrown?
		int errorCode = 0;
		{
			if (result != null) {
				if (result instanceof XmlRpcException) {
					errorCode= ((XmlRpcException) result).errorCode;
					if(errorCode == 666)
						errorCode = 1025;
					else if(errorCode == 777)
						errorCode = 1045;
					
				}else if (result instanceof Exception) {
					errorCode = 1035;
				} 
			
			}
			
		}
		return errorCode;
	}
}
