/*
 * Unit tests of how ServerReply parses a line. The first word decides between OK and error and the
 * second must be a number. A 101 code with exactly eight binary digits is read as digital data.
 */
package be.renneren.remoteK8055sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerReplyTest
{
	@Test
	public void repliesAreReadByTheirFirstTwoWords()
	{
		ServerReply ok = new ServerReply("+OK 101 10100001\r\n");
		assertEquals(ServerReply.Response.LINE_OK, ok.getServerResponse());
		assertEquals(101, ok.getServerCode());
		assertTrue(ok.isValidResponse());
		assertTrue(ok.isDigitalData());
		// "10100001" gives outputs 1, 3 and 8 on, with the first digit standing for output 1.
		assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, true}, ok.getDigitalData());

		ServerReply error = new ServerReply("-ERR 401 invalid user or password\r\n");
		assertEquals(ServerReply.Response.LINE_ERROR, error.getServerResponse());
		// The parameter is the rest of the line after the code, without the line ending.
		assertEquals("invalid user or password", error.getServerParameter());
		assertTrue(error.isValidResponse());

		ServerReply invalid = new ServerReply("+OK ready\r\n");
		// "ready" is not a number, so the reply is invalid.
		assertEquals(ServerReply.Response.LINE_INVALID, invalid.getServerResponse());
		assertFalse(invalid.isValidResponse());
		// Four digits are too few, and code 200 is not read as digital data even with eight
		// digits.
		assertFalse(new ServerReply("+OK 101 1010").isDigitalData());
		assertFalse(new ServerReply("+OK 200 10100001").isDigitalData());
	}
}
