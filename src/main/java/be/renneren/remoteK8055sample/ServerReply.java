/*
 * Parses one server reply into a status, a numeric code and parameter text, and decodes
 * eight-digit 0/1 parameters into booleans. The constructor keeps only the text from the last
 * "+OK" onward and parses it at once.
 */
package be.renneren.remoteK8055sample;

public class ServerReply
{
	private boolean isValidResponse = false;
	private Response serverResponse;
	private int serverCode = -1;
	private String serverParameter = "";
	
	private String response;
	
	private boolean isOk;
	
	public enum Response
	{
		LINE_OK, 
		LINE_ERROR,
		LINE_INVALID			
	};
	
	public ServerReply(String response)
	{
		// For "+ERR x +OK 101 00000001" only "+OK 101 00000001" is parsed. Without any "+OK" the
		// whole text is used.
		int lastPos = response.lastIndexOf("+OK");
		this.response = lastPos > -1 ? response.substring(lastPos) : response;		
		processLine();
	}
	
	public boolean isValidResponse()
	{
		return isValidResponse;
	}
	
	public int getServerCode()
	{
		return serverCode;
	}
	
	public String getServerParameter()
	{
		return serverParameter;
	}
	
	public Response getServerResponse()
	{
		return serverResponse;
	}
	
	@Override
	public String toString()
	{
		return response;
	}
	
	public boolean isDigitalData()
	{
		// Requires "+OK", code 101 and exactly eight characters, each 0 or 1. getDigitalData then
		// maps character i to element i, so "10000001" is true at 0 and 7.
		return (getServerResponse() == Response.LINE_OK && getServerCode() == 101) ? getServerParameter().matches("^[0-1]{8}$") : false;
	}
	
	public boolean[] getDigitalData()
	{
		int len = getServerParameter().length();
		boolean[] res = new boolean[len];
		for (int i = 0; i < len; i++) {
			res[i] = getServerParameter().charAt(i) == '1';			
		}		
		return res;
	}
		
	
	public void processLine()
	{
				
		// Needs a status word and a code that Tools.isInteger accepts. Any first word other than
		// "+OK" with a valid code becomes LINE_ERROR, for example "+ERR 3 x".
		String[] data = response.split("\\s+");
		if(data.length >= 2 && Tools.isInteger(data[1]))
		{
			serverResponse = data[0].equals("+OK") ? Response.LINE_OK : Response.LINE_ERROR;
			serverCode = Integer.parseInt(data[1]);
			serverParameter = getParameter(data);
			isValidResponse = true;
		} else
		{
			serverResponse = Response.LINE_INVALID;
		}		
		

	}
	
	/**
	 * Rejoins the third word onward with single spaces, so "+OK 101 a  b" gives "a b". Returns an
	 * empty string when the line has only two words.
	 */
	public String getParameter(String[] lineElements)
	{
		
		StringBuilder parameter = new StringBuilder();
		
		if(lineElements.length > 2)
		{				
			for (int i = 2; i < lineElements.length; i++) {
				parameter.append(lineElements[i]);
				if(i < lineElements.length - 1)
					parameter.append(" ");				
			}			
		}	
		
		return parameter.toString();
		
	}
	
	
}
