/*
 * Stand-in for the TCP server that drives the USB IO board (the real server and its board can't be
 * had here). It keeps the eight digital outputs in memory, listens on 127.0.0.1 only, prints each
 * change of the outputs and speaks the line protocol that K8055communicator and ServerReply expect.
 * Run: java stubs/K8055Server.java PORT USER PASSWORD
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class K8055Server implements Runnable
{
	public final boolean[] outputs = new boolean[8];
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private final ServerSocket server;
	private final String user;
	private final String password;

	public K8055Server(int port, String user, String password) throws IOException
	{
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws IOException
	{
		K8055Server s = new K8055Server(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("K8055 stand-in listening on 127.0.0.1:" + s.getPort());
		s.run();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Stops listening and drops the connected clients, as a server going away does. */
	public void close() throws IOException
	{
		server.close();
		synchronized (clients) {
			for (Socket client : clients)
				client.close();
		}
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket client = server.accept();
				clients.add(client);
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket client)
	{
		try (Socket s = client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			send(out, "+OK 100 K8055 stand-in ready");
			String givenUser = null;
			boolean loggedIn = false;
			String line;
			while ((line = in.readLine()) != null)
			{
				received.add(line);
				String[] words = line.trim().split("\\s+", 2);
				String command = words[0];
				String argument = words.length > 1 ? words[1] : "";
				if (command.equalsIgnoreCase("USER"))
				{
					givenUser = argument;
					send(out, user.equals(argument) ? "+OK 200 send password" : "-ERR 401 unknown user");
				} else if (command.equalsIgnoreCase("PASS"))
				{
					loggedIn = user.equals(givenUser) && password.equals(argument);
					send(out, loggedIn ? "+OK 201 logged in" : "-ERR 401 invalid user or password");
				} else if (!loggedIn)
				{
					send(out, "-ERR 403 log in first");
				} else
				{
					send(out, execute(command, argument));
				}
			}
		} catch (IOException e)
		{
			// client gone
		}
	}

	private synchronized String execute(String command, String argument)
	{
		String before = bits();
		if (command.equalsIgnoreCase("SetAllDigital") || command.equalsIgnoreCase("ClearAllDigital"))
		{
			Arrays.fill(outputs, command.equalsIgnoreCase("SetAllDigital"));
		} else if (command.equalsIgnoreCase("SetDigital") || command.equalsIgnoreCase("ClearDigital")
				|| command.equalsIgnoreCase("ToggleDigital"))
		{
			int channel;
			try
			{
				channel = Integer.parseInt(argument);
			} catch (NumberFormatException e)
			{
				channel = 0;
			}
			if (channel < 1 || channel > 8)
				return "-ERR 400 channel must be 1 to 8";
			outputs[channel - 1] = command.equalsIgnoreCase("SetDigital")
					|| (command.equalsIgnoreCase("ToggleDigital") && !outputs[channel - 1]);
		} else if (!command.equalsIgnoreCase("GetAllDigital"))
		{
			return "-ERR 500 unknown command";
		}
		String after = bits();
		if (!after.equals(before))
			System.out.println("outputs: " + after);
		return "+OK 101 " + after;
	}

	public String bits()
	{
		StringBuilder b = new StringBuilder();
		for (boolean o : outputs)
			b.append(o ? '1' : '0');
		return b.toString();
	}

	private static void send(OutputStream out, String line) throws IOException
	{
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
