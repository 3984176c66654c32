package com.quavaren.media;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public class BetweenStreamProxy extends MetadataStreamProxy {
	private static final String TAG = BetweenStreamProxy.class.getSimpleName();
	/**
	 * Handed to every MetadataInputStream that processRequest creates.
	 */
	private final MetadataInputStream.IMetadataListener _listener;
	private ServerSocket _serverSocket;
	private Thread _thread;
	/**
	 * Sockets accepted and not yet finished, read and changed only inside this object's
	 * synchronized methods, so that stop can close connections still in progress.
	 */
	private Set<Socket> _openConnections = new HashSet<Socket>();
	/**
	 * Volatile because stop writes it while worker threads read it in their copy loop; false ends
	 * each loop after its current read.
	 */
	private volatile boolean _isRunning = true;
	/**
	 * The prefix of the User-Agent sent upstream. readRequest gives each request this prefix plus
	 * its client's User-Agent value.
	 */
	private String _userAgent = "QuavaRen Android - ";
	/**
	 * Runs each accepted connection's work; the constructor installs a DefaultAsyncRunner, and
	 * setAsyncRunner can replace it before start.
	 */
	private  AsyncRunner _asyncRunner;
	
	public BetweenStreamProxy(MetadataInputStream.IMetadataListener listener) {
        _listener = listener;
        this.setAsyncRunner(new DefaultAsyncRunner());
	}
	
	/**
	 * The safeClose overloads ignore null and log IOException instead of throwing it, so one
	 * failed close in a finally block or in stop never skips the closes after it.
	 */
	private static final void safeClose ( ServerSocket serverSocket ) {
		if ( serverSocket != null ) {
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				Log.w(TAG, "IOException closing server socket: "+ioe.getMessage(), ioe);
			}
		}
	}
	
	private static final void safeClose ( Socket socket ) {
		if ( socket != null ) {
			try {
				socket.close();
			} catch (IOException ioe) {
				Log.w(TAG, "IOException closing socket: "+ioe.getMessage(), ioe);
			}
		}
	}

	private static final void safeClose ( Closeable closeable  ) {
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				Log.w(TAG, "IOException closing closeable: "+ioe.getMessage(), ioe);
			}
		}
	}

	@Override
	public void start() throws IOException {
		// Reset so that a proxy started again after stop copies data again.
		_isRunning = true;
		// Port 0 lets the system pick a free port, which getListeningPort reads back; a backlog of
		// 0 uses the default; the loopback address keeps the port reachable only from this device.
		_serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		_thread = new Thread(new Runnable() {

			public void run() {
				do {
			        try {
						// Blocks until a client connects; when stop closes the server socket this
						// throws, the exception is logged, and the loop condition then ends the
						// thread.
						final Socket finalAccept = _serverSocket.accept();
						// Registered before the worker starts, so closeAllConnections can reach it
						// at any point.
						registerConnection(finalAccept);
						// A 5000 ms read timeout: a client that stays silent makes readLine throw,
						// so readRequest returns null and the worker closes the socket.
						finalAccept.setSoTimeout(5000);
						_asyncRunner.exec(new Runnable() {
							
							public void run() {
								try {	
						            HttpRequest request = readRequest(finalAccept);	
									processRequest(request, finalAccept);
								} catch (Exception exception) {
                                    Log.e(TAG, "X Exception processing request: "
                                            + exception.getMessage(), exception);
								} finally {
			            			// Runs on every path, including a null request (processRequest
			            			// does nothing) or an exception, so no socket stays in the
			            			// open set.
			            			safeClose(finalAccept);
			            			unregisterConnection(finalAccept);
								}
							}
						});				
						
			        } catch (IOException ioe) {
			        	Log.d(TAG,"IOException in server accept loop: "+ioe.getMessage(), ioe);
			        }
			    } while (! _serverSocket.isClosed() );
			}
		});
		// Daemon, so the listener thread does not keep the process alive.
		_thread.setDaemon(true);
		_thread.setName("AdvancedStreamProxy Main Listener");
		_thread.start();
	}

	@Override
	public void stop() {
		// Cleared first so copy loops stop; closing the server socket ends accept, closing each
		// client ends blocked I/O, then join waits for the listener. Before any start, _thread is
		// null and join throws, which is caught and logged.
		_isRunning = false;
		try {
			safeClose(_serverSocket);
			closeAllConnections();
			_thread.join();
		} catch (Exception e) {
			Log.e(TAG, "Exception while stopping: " + e.getMessage(), e);
		}
	}
	
	public synchronized void registerConnection ( Socket socket ) {
		_openConnections.add(socket);
	}
	
	public synchronized void unregisterConnection ( Socket socket ) {
		_openConnections.remove(socket);
	}

	/**
	 * Holding the lock while iterating makes workers' unregisterConnection calls wait, so the set
	 * is not changed during the loop; sockets stay in it until each worker's finally removes them.
	 */
	public synchronized void closeAllConnections() {
		for ( Socket socket : _openConnections ) {
			safeClose(socket);
		}
	}
	
	@Override
	public final int getListeningPort() {
    	// -1 before start; afterwards the port the system chose.
    	return _serverSocket == null ? -1 : _serverSocket.getLocalPort();
	}

	public final boolean wasStarted() {
    	// Stays true after stop, since neither field is cleared.
    	return _serverSocket != null && _thread != null;
    }

	@Override
	public final boolean isAlive() {
		return  wasStarted() && ! _serverSocket.isClosed() && _thread.isAlive();
	}
	
	public void setAsyncRunner(AsyncRunner asyncRunner) {
		this._asyncRunner = asyncRunner;
	}
	  
	/**
	 * Returns null on a read error or when the client closes without sending a line. Only the
	 * request line and the headers up to the first User-Agent line or the blank line ending them
	 * are consumed. The request carries the User-Agent to send upstream.
	 */
	private HttpRequest readRequest(Socket client) {
		BasicHttpRequest result = null;
		String firstLine;
		String userAgent = _userAgent;
		try {
	        InputStream is = client.getInputStream();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

	        // Read Request Line & Method
	        firstLine = reader.readLine();

	        // Read and Ignore the headers up to the User-Agent - we'll add a few of our own in download()
	        String temp;
	        do {
	            temp = reader.readLine();
	            // End of stream or the blank line after the headers ends the scan.
	            if ( temp == null || temp.length() == 0 ) break;
	            // The match is case-sensitive, so a line such as "user-agent: x" is not recognised
	            // and only the prefix is sent.
	            if (temp.contains("User-Agent")) {
            		try {
            			// The +2 skips the colon and one space. For example, "User-Agent: Foo/1.0"
            			// gives "QuavaRen Android - Foo/1.0". On failure the prefix alone is
            			// sent.
            			userAgent = _userAgent + temp.substring(temp.indexOf("User-Agent")+"User-Agent".length()+2, temp.length());
            		} catch (Exception e) {
            			Log.e(TAG, "Error parsing User-Agent", e);
            		}
            		break;
            	}
	        } while (true);
        } catch (IOException e) {
        	Log.e(TAG, "Error parsing request", e);
        	return result;
        }

		if (firstLine == null) {
			Log.i(TAG, "Proxy client closed connection without a request.");
			return result;
		}

		StringTokenizer st = new StringTokenizer(firstLine);
		String method = st.nextToken();
		String realUri = st.nextToken().substring(1);
		Log.d(TAG, "Proxy request for "+method+" "+realUri);

		// Create a request we can use to get the real stream
		result = new BasicHttpRequest(method, realUri);
		result.setHeader("User-Agent", userAgent);
		return result;
	}
	
	/**
	 * Returns null when execution throws. A 400 response has its body buffered and logged here, and
	 * is returned with it.
	 */
	private HttpResponse download ( HttpRequest mpRequest ) {
        // Used only for its default parameters, which both the connection manager and the real
        // client below share.
        DefaultHttpClient seed = new DefaultHttpClient();
        // Maps http to plain sockets on port 80 and https to SSL sockets on 443, for the custom
        // connection manager.
        SchemeRegistry registry = new SchemeRegistry(); 
        registry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80) ); 
        registry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443) );
        
        // Use Real HTTP GET Request including full URL
        String uri = mpRequest.getRequestLine().getUri();
        HttpGet method = new HttpGet(uri);
        // Add Some Headers - Host (mandatory) & icy-metadata as well as Accept and User-Agent
        String host = Uri.parse(uri).getHost();
        method.addHeader(new BasicHeader("Host", host));
		method.addHeader(new BasicHeader("Accept","*/*"));        
		method.addHeader(new BasicHeader("icy-metadata","1"));
		// readRequest always sets User-Agent, so getFirstHeader is not null for requests built
		// there.
		method.addHeader(new BasicHeader("User-Agent",mpRequest.getFirstHeader("User-Agent").getValue()));
       
        // Create & Use New HTTP Client to Get That Live Stream we Need
        DefaultHttpClient http = new DefaultHttpClient(new MyClientConnManager(seed.getParams(),  registry), seed.getParams());
		// On each redirect, replaces the explicit Host header on both the wrapper and the original
		// request with the redirect target's host.
		http.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context)
					throws ProtocolException {
				URI uri = super.getLocationURI(response, context);
				RequestWrapper requestWrapper = (RequestWrapper) context.getAttribute("http.request");
				String host = uri.getHost();
				requestWrapper.setHeader("Host", host);
				requestWrapper.getOriginal().setHeader("Host", host);
				return uri;
			}
		});
        HttpResponse response = null;

        try {
        	// execute the GET
			response = http.execute(method);
		} catch (ClientProtocolException e) {
            Log.e(TAG, "Error downloading", e);
		} catch (Exception e) {
            Log.e(TAG, "Error downloading", e);
		}
        
        // Only a 400 gets special handling: its body is buffered so it can be logged here and
        // still read again from the replaced entity; other statuses are returned unbuffered.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
			try {
				HttpEntity mpResp = new BufferedHttpEntity(response.getEntity());
				response.setEntity(mpResp);
				String responseString = EntityUtils.toString(mpResp);
				Log.d(TAG,"Error: " + responseString);
			} catch (ParseException e) {
				Log.d(TAG, "Error getting response string.");
			} catch (IOException e) {
				Log.d(TAG, "Error getting response string.");
			}
		}
		return response;
	}
	
	
	private void processRequest (  HttpRequest request, Socket client ) {
		if ( request != null ) {
			HttpResponse realResponse = download(request);
            if (realResponse != null) {

								// Process the response
					            InputStream data = null;
					            InputStream metadataInputStream = null;
					            OutputStream output = null;
					    		try {
					    			data = realResponse.getEntity().getContent();
	
		            	            // Create HTTP Response that we'll be sending down the stream to the cell phone
	            	                StringBuilder httpResponse = new StringBuilder();
	            	                // Defaults used when upstream sends no Content-Type or no
	            	                // icy-metaint header; -1 is passed to MetadataInputStream as
	            	                // is.
	            	                String contentHeader = "audio/mpeg";
	            	                String contentLengthHeader = "";
	            	                int metaint = -1;
	            	                // An ICY status line was parsed as version 1.0 by
	            	                // IcyLineParser, so it is written back in HTTP form.
	            	                httpResponse.append(realResponse.getStatusLine().toString()+"\r\n");
	                        		// Content-Type and Content-Length match exact case,
	                        		// icy-metaint any case; a non-numeric icy-metaint makes
	                        		// parseInt throw NumberFormatException, which is not caught
	                        		// here and reaches the worker's catch.
	                        		for ( Header h : realResponse.getAllHeaders() )  {
	                        			if ( h.getName().equals("Content-Type") ) {
	                        				contentHeader = h.getValue();
	                        			} else if ( h.getName().equalsIgnoreCase("icy-metaint") ) {
	                        				metaint =  Integer.parseInt(h.getValue());
	                        				Log.d(TAG, "metaint"+metaint);
	                        			} else if ( h.getName().equals("Content-Length") ) {
	                        				contentLengthHeader = h.getValue();

	                        			}
	                        		}
	                				httpResponse.append("Content-Type: " + contentHeader + "\r\n");
	            	                // With no Content-Length, closing the connection marks the end
	            	                // of the body. Upstream's length also counts the metadata that
	            	                // is taken out, so it is not passed on with icy-metaint.
	            	                httpResponse.append("Connection: close\r\n");
	            	                httpResponse.append("Accept-Ranges: bytes\r\n");
	            	                if ( ! contentLengthHeader.equals("") && metaint <= 0 ) {
	            	                	httpResponse.append("Content-Length: " + contentLengthHeader + "\r\n");
	            	                }
	            	                httpResponse.append("\r\n");
	            	                
	            					// -- Start the proxy response
	            	                byte[] buffer = httpResponse.toString().getBytes();
	    							output = client.getOutputStream();
	            	                output.write(buffer, 0, buffer.length);
	            	                
	            	                // Create a MetadataInputStream wrapping the data stream.
	            	                metadataInputStream = new MetadataInputStream(data, _listener, metaint);

	            	               	// Begin Streaming Content
	            					buffer = new byte[40 * 1024]; // 40k buffer!
	            					int readBytes;
	            					
	            					// Ends at end of stream or once stop clears _isRunning; a
	            					// client that disconnects makes write throw, which is caught
	            					// below.
	            					while ( _isRunning && (readBytes = metadataInputStream.read(buffer, 0, buffer.length)) != -1 ) {
	            						output.write(buffer, 0, readBytes);
	            					}					
			            						
				    				} catch (IOException ioe) {
				    					Log.e(TAG, "Exception processing request: "+ioe.getMessage(), ioe);
				    				} finally {
				    					safeClose(data);
				    					safeClose(metadataInputStream);
				    					// Closing the socket's output stream also closes the
				    					// socket; the worker's later safeClose on it just repeats
				    					// that.
				    					safeClose(output);
				    					Log.i(TAG, "RequestDone");
				    				}
	
					    	
						        } // if realResponse
				    	} // if request
	} // processRequest
	

	/**
	 * Connection manager, operator and connection form a chain: the manager creates the operator,
	 * the operator creates the connection, and the connection builds its response parser around
	 * IcyLineParser.
	 */
	class MyClientConnManager extends SingleClientConnManager {
	    MyClientConnManager(HttpParams params, SchemeRegistry schreg) {
	        super(params, schreg);
	    }
	 
	    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
	        return new MyClientConnectionOperator(sr); 
	    }
	}
	 
	class MyClientConnectionOperator extends DefaultClientConnectionOperator {
	 
	    public MyClientConnectionOperator(SchemeRegistry sr) {
	        super(sr);
	    }
	    
	    public OperatedClientConnection createConnection() {
	        return new MyClientConnection();
	    }
	}
	
	class MyClientConnection extends DefaultClientConnection {
	    protected HttpMessageParser createResponseParser(SessionInputBuffer buffer, HttpResponseFactory responseFactory, HttpParams params) {
	        return new DefaultResponseParser(buffer, new IcyLineParser(),
	                responseFactory, params);
	    }
	}
	
	/**
	 * A line parser that accepts "ICY" as a protocol name beside the usual "HTTP/x.y".
	 */
	class IcyLineParser extends BasicLineParser {
	    @Override
	    public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
	        // Falls back to looking for "ICY": at cursor 0 leading whitespace is skipped, so "
	        // ICY 200 OK" checks characters 2 to 4 and matches; a negative cursor checks the last
	        // three characters.
	        boolean superFound = super.hasProtocolVersion(buffer, cursor);
	        if (superFound) {
	            return true;
	        } else {
	            int index = cursor.getPos();
	 
	            final int protolength = "ICY".length();
	 
	            if (buffer.length() >= protolength) {
	                if (index < 0) {
	                    // end of line, no tolerance for trailing whitespace
	                    index = buffer.length() - protolength;
	                } else if (index == 0) {
	                    // beginning of line, tolerate leading whitespace
	                    while ((index < buffer.length()) && HTTP.isWhitespace(buffer.charAt(index))) {
	                        index++;
	                    }
	                } // else within line, don't tolerate whitespace
	                return index + protolength <= buffer.length() && buffer.substring(index, index + protolength).equals("ICY");
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * These three overrides only delegate to BasicLineParser.
	     */
	    @Override
	    public Header parseHeader(CharArrayBuffer buffer) throws ParseException {
	        return super.parseHeader(buffer);
	    }
	 
	    @Override
	    public RequestLine parseRequestLine(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException {
	        return super.parseRequestLine(buffer, cursor);
	    }
	 
	    @Override
	    public StatusLine parseStatusLine(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException {
	        return super.parseStatusLine(buffer, cursor);
	    }
	 
	    @Override
	    public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException {
	 
	        if (buffer == null)
	            throw new IllegalArgumentException("Char array buffer may not be null");
	        if (cursor == null)
	            throw new IllegalArgumentException("Parser cursor may not be null");
	 
	        final int protolength = "ICY".length();
	 
	        int indexFrom = cursor.getPos();
	        int indexTo = cursor.getUpperBound();
	        skipWhitespace(buffer, cursor);
	        int i = cursor.getPos();
	 
	        // long enough for a protocol version?
	        if (i + protolength + 4 > indexTo) {
	            throw new ParseException("Not a valid protocol version: " + buffer.substring(indexFrom, indexTo));
	        }
	 
	        ProtocolVersion result = null;
	 
	        // Anything not starting with "ICY" goes to the normal HTTP version parser; "ICY" moves
	        // the cursor past those three characters and reports version 1.0.
	        if (!buffer.substring(i, i + protolength).equals("ICY")) {
	            result = super.parseProtocolVersion(buffer, cursor);
	        }else{
	            cursor.updatePos(i + protolength);
	            result = createProtocolVersion(1, 0);
	        }
	 
	        return result;
	 
	    }
	}
	
    /**
     * start hands it each accepted connection's work from the listener thread; exec must run the
     * task and return.
     */
    public static interface AsyncRunner
    {
        void exec(Runnable code);
    }

    public static class DefaultAsyncRunner implements AsyncRunner
    {
    	
        private static final String TAG = DefaultAsyncRunner.class.getSimpleName();
    	/**
    	 * Not synchronized; here exec is called only from start's single listener thread.
    	 */
    	private long requestCount;

        public DefaultAsyncRunner()
        {
            this.requestCount = 0;
        }

        @Override
        public void exec(Runnable code)
        {
            ++this.requestCount;
            Log.d(TAG, "Starting Request Processor " + this.requestCount );
            // A new daemon thread for every request, named by its count, so the third request runs
            // in a thread ending "(#3)".
            Thread t = new Thread(code);
            t.setDaemon(true);
            t.setName("AdvancedStreamProxy Request Processor (#" + this.requestCount + ")");
            t.start();
        }
    }

}
