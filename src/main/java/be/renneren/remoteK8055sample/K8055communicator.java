/*
 * Holds one shared connection to a K8055 server. A lazily created singleton keeps the host, port,
 * credentials and listener, and connect starts a background thread running MyClientTask. That
 * thread opens a socket, reads a greeting and logs in with USER and PASS. It then takes text
 * commands from a bounded queue, sends each one as a CRLF-terminated line, and turns "+OK 101"
 * replies carrying eight 0/1 digits into boolean arrays. Results and state changes reach the
 * listener as callbacks posted through a Handler created with the singleton, so the first
 * getInstance call decides which looper thread receives them.
 */
package be.renneren.remoteK8055sample;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class K8055communicator {
	
	public interface CommunicationListener {
		
	    public abstract void onDataArrival(boolean[] data);
	    public abstract void onConnect();
	    public abstract void onDisconnect();
	    public abstract void onServerError(Exception e, String message);
	
	};
	
	private  static K8055communicator instance = null;
	
    /**
     * Afterwards, events are dropped even if they were posted before this call, and
     * hasNetworkConnection reports no network.
     */
    public void unbind()
    {
    	myComm = null;
    	myContext = null;
    }
    
    // listener for communication events
	private CommunicationListener myComm;
	
	public void setCommunicationListener(CommunicationListener listener)
	{
		myComm = listener;
	}
	
	// our context (for connectivity manager)
	private Context myContext;
	
	public void setContext(Context con)
	{
		myContext = con;
	}
	
	public Context getContext()
	{
		return myContext;
	}
	
	/**
	 * The first call creates the Handler on the calling thread, so that thread needs a Looper.
	 */
	public static K8055communicator getInstance() {
		if(instance == null)
		{
			instance = new K8055communicator();
		}
	    return instance;
	}
	
	// make a new instance
	public static void clearInstance() {
		// Only forgets the reference. A client thread started by the old instance keeps running
		// against that instance's fields.
		instance = null;
	}

	/**
	 * The client thread reads these when connecting and logging in, so changes take effect only on
	 * the next connect.
	 */
	private  String host;
	private  int port;
	private  String username;
	private  String password;

	
	public  void setHost(String host)
	{
		this.host = host;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public void setUser(String user)
	{
		this.username = user;
	}
	
	public void setPass(String pass)
	{		
		this.password = pass;		
	}
	

	/**
	 * Written by the client thread and read from others through isConnected. It turns true as soon
	 * as the socket opens, before login finishes.
	 */
	private  boolean _isConnected;
	private  Handler actHandler = null;
	
	private  Thread clientThread;
	private  MyClientTask clientTask;
	
	protected K8055communicator() {
	    
		actHandler = new Handler();
	    
	}
	
	public  String getHost()
	{
		return host;
	}
	
	public  int getPort()
	{
		return port;
	}

	public  String getUsername()
	{
		return username;
	}
	
	public  String getPassword()
	{
		return password;
	}
	
	/**
	 * The handler and listener are checked when the event is posted and the listener again when it
	 * runs, so callbacks always run on the handler's thread.
	 */
	private  void postHandler(final Runnable runnable)
	{
		if (actHandler != null && myComm != null)
				actHandler.post(new Runnable() {
					public void run() {
						// skipped when unbound after the event was posted
						if (myComm != null)
							runnable.run();
					}
				});
	}
	
	public  void sendDigitalData(final boolean[] data)
	{		
		postHandler(new Runnable() {
            public void run() {
            	myComm.onDataArrival(data);
            }
       });
	}
	
	public  void sendServerError(String message)
	{
		sendServerError(null, message);
	}
	
	public  void sendServerError(final Exception error, final String message)
	{		
		postHandler(new Runnable() {
            public void run() {            	
            	myComm.onServerError(error,message);
            }
       });
	}
	
	public  void sendConnectedEvent()
	{		
		postHandler(new Runnable() {
            public void run() {            	
            	myComm.onConnect();
            }
       });
	}
	
	public  void sendDisconnectedEvent()
	{		
		postHandler(new Runnable() {
            public void run() {            	
            	myComm.onDisconnect();
            }
       });
	}
	
	/**
	 * A new task is created on each connect, so each session gets its own socket and an empty
	 * command queue.
	 */
	public class MyClientTask implements Runnable {
	
		// BlockingQueue for command with capacity of 50
		BlockingQueue<String> queue = new ArrayBlockingQueue<String>(50);
				
		// data io
		private Socket socket = null;		
		/**
		 * readResponse takes at most one read of up to 1024 bytes from this stream per call, and
		 * returns only what that read delivered.
		 */
		private BufferedInputStream receiverBuffer = null;
		
		// thread status
		private boolean outOfSync = false;
					
		public void sendCommandToThread(String text)
		{
			// QUIT is queued while still connecting too, and taken once logged in
			if(isConnected() || text.equals("QUIT"))
			{
				try {					
					// 	if disconnect: clear the list!
					if(text.equals("QUIT"))
						queue.clear();					
					// A QUIT can always be added because the queue was just cleared. Any other
					// command throws here once all 50 slots are taken.
					queue.add(text);					
				} catch(Exception e)
				{					
					// queue full!!! the command is dropped
					Tools.log("K8055communicator:sendCommandToThread", "queue full, dropped", text);
				}
			}
		}
		
		/**
		 * Sends a command to the k8055 server 
		 * @param text The text command (format: COMMAND param newline)
		 * @return the response from the server as a String
		 * @throws Exception 
		 */	
		private  String sendCommandToServer(String text) throws Exception 
		{
			// Each command ends in CR LF; the log replaces a PASS line's contents with "PASS
			// ****".
			String s = text+"\r\n";
			Tools.log("k8055communicator:sendCommand","data transmitted",
					text.startsWith("PASS ") ? "PASS ****" : s);
			OutputStream sender = socket.getOutputStream();
			sender.write(s.getBytes());
		
			// The reply is read right after the write, which keeps commands and replies paired one
			// to one. A timeout sets outOfSync so the session ends.
			return readResponse();			
		}		
			
		/**
		 * Never throws: a timeout, an end of stream or a read error all return an "+ERR" string
		 * and set outOfSync. A successful read clears outOfSync again.
		 */
		private  String readResponse()
		{
				String s = "";
				ByteArrayOutputStream byteArrayOutputStream = 
					    new ByteArrayOutputStream(1024);				
			
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					
					try
					{
						bytesRead = receiverBuffer.read(buffer);
						byteArrayOutputStream.write(buffer, 0, bytesRead);
						s = byteArrayOutputStream.toString("UTF-8");
						Tools.log("K8055communicator:readResponse", "data received", s);
						outOfSync=false;
					} catch(SocketTimeoutException ste)
					{
						// here on TIMEOUT
						outOfSync = true;						
						Tools.log("K8055communicator:readResponse", "socket timeout");
						s = "+ERR No response from server";
						
					} catch(Exception e)
					{
						// here on end of stream (read gives -1) or a read error: the connection is lost
						outOfSync = true;
						s = "+ERR";
					}					
				
				return s;
		}
		
		/**
		 * Both lines are sent even if USER is rejected, with one reply read for each. Login
		 * succeeds only when both replies parse as "+OK" followed by a numeric code.
		 */
		private  boolean userIsAuthorized() throws Exception
		{
			// USER username
			ServerReply userReply = new ServerReply(sendCommandToServer(String.format("USER %s", getUsername())));
						
			// PASS password
			ServerReply passReply = new ServerReply(sendCommandToServer(String.format("PASS %s", getPassword())));
							
			return userReply.getServerResponse() == ServerReply.Response.LINE_OK &&
					passReply.getServerResponse() == ServerReply.Response.LINE_OK;
			    
		}
		
		
		/**
		 * Create a server connection
		 * @return result of connection
		 */
		private  boolean createConnection()
		{
			_isConnected = false;			
			try {				
						
				// Creating the socket unconnected lets the 7500 ms limit apply to both the connect
				// and every later read. On failure the socket is closed and cleared, and
				// errorReason keeps the message for the error event.
				socket = new Socket();	
				socket.setSoTimeout(7500);
				socket.connect(new InetSocketAddress(host, port), 7500);
				
				InputStream is = socket.getInputStream();
				receiverBuffer = new BufferedInputStream(is);				
				_isConnected = true;
				
				
			} catch (Exception e) 
			{
				errorReason = e.getLocalizedMessage();
				Tools.log("K8055communicator:createConnection", "An error occured",e);
				if(socket != null)
				{
					try {
						socket.close();
					} catch(Exception closeError) {
					}
					socket =null;
				}
			}						
			return _isConnected;
		}
		
		
		/**
		 * Connects, logs in and processes queued commands until disconnected.
		 */
		public void run()
		{												
			
			// true if a connection was established (even if it later gets dropped)
			boolean hasCreatedConnection = false;
			
			try {
				// Setup connection:
				if(createConnection())
				{
					hasCreatedConnection = true;
					
					Tools.log("K8055communicator:run","Connection established");
					
					// read servers reply
					String response = readResponse();					
					Tools.log("K8055communicator:run","Read server reply",response);
					
					// confirm server is authorized
					if(userIsAuthorized())
					{	
						sendConnectedEvent();
					
						// BEGIN CONNECTION LOOP!!!!!!!!!
										
						while(_isConnected)
						{		
								// take blocks until a command arrives, so the loop sits idle
								// between commands and needs a queued QUIT to wake up and end.
								String command = queue.take();
			
									if(command.equals("QUIT"))
									{										
										_isConnected = false;
									} else
									{
										// Uppercasing first means a reply such as "+ok 101
										// 10100000" still parses as LINE_OK with code 101 and
										// parameter "10100000".
										String res = sendCommandToServer(command).toUpperCase();
										
										// Replies without "+OK", including the "+ERR" strings from
										// readResponse, are only logged.
										if(res.contains("+OK"))
										{
											ServerReply reply = new ServerReply(res);																										
											doDiagnose(reply);
										} else
										{
											Tools.log("K8055communicator:run", "RECEIVE TIMEOUT");
										}
									}
							
							// After a timeout or read error, the loop ends once the current
							// command is done.
							if(outOfSync)
							{
								Tools.log("K8055communicator:run",
										"{TIMEOUT, CONNECTION INTERRUPTED!}");
								_isConnected = false;
							}
							
						}
						
					} else
					{
						errorReason = "Invalid login credentials";
						sendServerError("Unable to login: "+errorReason);
						Tools.log("K8055communicator:run", "Invalid username/password combination");						
					}
				} else
				{
					sendServerError("Unable to connect to the server: "+errorReason);
					Tools.log("K8055communicator:run", "Unable to connect to the server");
				}
				
				_isConnected= false;
			} catch(SocketException e)
			{
				sendServerError(e, "Error: the connection with the server was interrupted ("+e.getLocalizedMessage()+")");
    			Tools.log("K8055communicator:run", "Disconnect due to socketException");
			} catch (Exception e) {
				sendServerError(e, "A serious server error occurred: "+e.getLocalizedMessage());
				Tools.log("K8055communicator:run", "Disconnect due to exception",e);
			}
			
			_isConnected = false;
			
			// after a normal end and after an exception above alike
			try {
				if(socket != null)
					socket.close();
			} catch(Exception closeError) {
			}

			// onDisconnect is sent only if a socket had been opened. A failed connect reports only
			// the server error.
			if(hasCreatedConnection)
				sendDisconnectedEvent();
			
			Tools.log("K8055communicator:run", "Thread completed");
			
		}
		
		/**
		 * Only valid 101 digital replies reach the listener; any other "+OK" reply is logged and
		 * dropped.
		 */
		private void doDiagnose(ServerReply reply)
		{
			if(reply.isDigitalData())
			{											
				boolean[] data = reply.getDigitalData();
				
				sendDigitalData(data);
			} else
			{
				Tools.log("K8055communicator:doDiagnose", "invalid line (no digital data):"+reply.toString());
			}
		}
		
		
	}
	
    /**
     * Cleared by connect, set by connection or login failures, and appended to the error message
     * sent to the listener.
     */
    public  String errorReason = "";
	
	/**
	 * A call while the previous thread is still alive is ignored. Otherwise a new task and thread
	 * start, so commands queued for an ended session are not carried over.
	 */
	public  void connect()
	{						
		errorReason = "";
		if(clientThread != null && clientThread.isAlive())
			Tools.log("K8055communicator:connect","Connect was made already");
		else
		{
			clientTask = new MyClientTask();
			clientThread = new Thread(clientTask);
			clientThread.start();			
			Tools.log("K8055communicator:connect","Thread was started");
		}
	}
		
	/**
	 * QUIT is queued even before login completes, and the loop takes it once logged in.
	 */
	public  void disconnect()
	{
		if(clientThread != null && clientThread.isAlive())
		{
			clientTask.sendCommandToThread("QUIT");
		} else
		{
			Tools.log("K8055communicator:disconnect","Thread was not running");
		}
	}
	
	public  boolean isConnected()
	{		
		return _isConnected;
	}
	
	/**
	 * Each of these methods queues one text command and relies on connect having set clientTask.
	 * Unless the session is connected, the command is dropped.
	 */
	public  void setAllDigitalOutputs()
	{
		clientTask.sendCommandToThread("SetAllDigital");
	}

	public  void toggleDigitalOutput(int channel)
	{
		// For example, channel 3 queues "ToggleDigital 3".
		clientTask.sendCommandToThread(String.format("ToggleDigital %d", channel));	
	}
	
	public  void clearAllDigitalOutputs()
	{
		clientTask.sendCommandToThread("ClearAllDigital");
	}
	
	public  void requestRefresh()
	{
		clientTask.sendCommandToThread("GetAllDigital");
	}
	
	public  void setDigitalOutput(int channel)
	{
		clientTask.sendCommandToThread(String.format("SetDigital %d", channel));
	}
	
	public  void clearDigitalOutput(int channel)
	{
		clientTask.sendCommandToThread(String.format("ClearDigital %d", channel));
	}
	
	
	
	
}
