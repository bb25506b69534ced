package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cache.Cache;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import util.DBUtils;

//the server's jobs, tried over UDP on loopback against the real MariaDB
public class ServerTest {
	/**
	 * Gathers the server's log, so tests can check what it wrote.
	 */
	private static StringWriter log = new StringWriter();
	
	@BeforeClass
	public static void start() throws Exception{
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		// The server runs in this JVM, so tests can read the static Cache. As a daemon it does not
		// keep the JVM alive after the tests.
		Thread server = new Thread(() -> server_2.main(null));
		server.setDaemon(true);
		server.start();
		// Gives the server time to bind before the first packet; UDP sent earlier is lost.
		Thread.sleep(1000);
	}
	
	//send a message to the server's port 1996 and return its reply, null when none comes in time
	private static String ask(DatagramSocket socket, String message, int wait) throws Exception{
		send(socket, message, 1996);
		return reply(socket, wait);
	}
	
	private static void send(DatagramSocket socket, String message, int port) throws Exception{
		byte[] data = message.getBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}
	
	private static String reply(DatagramSocket socket, int wait) throws Exception{
		// Replies longer than 128 bytes are cut off.
		DatagramPacket packet = new DatagramPacket(new byte[128], 128);
		socket.setSoTimeout(wait);
		try{
			socket.receive(packet);
		}catch(SocketTimeoutException e){
			return null;
		}
		return new String(packet.getData(), 0, packet.getLength());
	}
	
	//a recipient that keeps acking on port 1995 until it is interrupted
	private static Thread acker(){
		Thread t = new Thread(() -> {
			try(DatagramSocket socket = new DatagramSocket()){
				// Interrupting during the sleep throws, which ends the loop and closes the socket.
				while(true){
					send(socket, "receiveOK", 1995);
					Thread.sleep(100);
				}
			}catch(Exception e){
			}
		});
		t.start();
		return t;
	}
	
	@Test
	public void startListensAndLogs() throws Exception{
		try(DatagramSocket socket = new DatagramSocket(); DatagramSocket burst = new DatagramSocket()){
			assertEquals("receiveOK", ask(socket, "1,START", 5000));
			//more packets than the pool and its queue hold do not stop the server
			for(int i = 0; i < 130; i++){
				// A separate socket, so replies to the burst never reach socket and pass for the
				// START reply.
				send(burst, "2,BUSY," + i, 1996);
			}
			// A longer wait, as the server may still be working through the burst.
			assertEquals("receiveOK", ask(socket, "1,START", 15000));
		}
		assertTrue(log.toString().contains("waiting for connection"));
	}
	
	@Test
	public void heartBeatIsStoredOrRefused() throws Exception{
		try(DatagramSocket socket = new DatagramSocket()){
			assertEquals("receiveOK", ask(socket, "1,BEAT", 5000));
			Connection conn = DBUtils.getConnection();
			PreparedStatement ps = conn.prepareStatement("select IP,TIME from Heart_Beat where code=?");
			ps.setString(1, "BEAT");
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("127.0.0.1", rs.getString(1));
			assertTrue(System.currentTimeMillis() - rs.getTimestamp(2).getTime() < 60000);
			DBUtils.closeAll(conn, ps, rs);
			assertEquals("ERROR", ask(socket, "1,CODE_TOO_LONG", 5000));
			// Type 3 gets no reply at all, so a short wait is enough.
			assertNull(ask(socket, "3,X", 1000));
		}
	}
	
	@Test
	public void forwardWaitsForTheAck() throws Exception{
		try(DatagramSocket socket = new DatagramSocket()){
			assertEquals("receiveOK", ask(socket, "1,FWD", 5000));
			// Acking starts before the send, so an ack is there while the server waits.
			Thread acker = acker();
			assertEquals("receiveOK", ask(socket, "2,FWD,one", 15000));
			acker.interrupt();
			// Join so the acker's socket is closed before the next steps.
			acker.join();
			//the recipient gets the data on port 1995 but does not ack it
			try(DatagramSocket device = new DatagramSocket(1995); DatagramSocket other = new DatagramSocket()){
				send(socket, "2,FWD,two,2", 1996);
				// The recipient gets everything after the code, commas kept: "2,FWD,two,2" gives
				// "two,2".
				assertEquals("two,2", reply(device, 5000));
				//data for a code that never beat is kept meanwhile, and is no ack for this one
				assertEquals("receiveOK", ask(other, "2,AWAY,kept", 5000));
				assertEquals(Arrays.asList("kept"), Cache.getList("AWAY"));
			}
			assertEquals("ERROR", reply(socket, 15000));
			// The bind throws if port 1995 is still held.
			new DatagramSocket(1995).close();//the ack waits ended with their tries
			acker = acker();
			assertEquals("receiveOK", ask(socket, "2,FWD,three", 15000));
			acker.interrupt();
		}
	}
	
	@Test
	public void dataForStaleRecipientWaitsForItsBeat() throws Exception{
		try(DatagramSocket socket = new DatagramSocket()){
			assertEquals("receiveOK", ask(socket, "1,STALE", 5000));
			Connection conn = DBUtils.getConnection();
			PreparedStatement ps = conn.prepareStatement("update Heart_Beat set TIME=? where code=?");
			// Six minutes back, so this beat counts as out of date.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 6*60*1000));
			ps.setString(2, "STALE");
			ps.executeUpdate();
			DBUtils.closeAll(conn, ps, null);
			assertEquals("receiveOK", ask(socket, "2,STALE,one", 10000));
			assertEquals("receiveOK", ask(socket, "2,STALE,two", 10000));
			assertEquals(Arrays.asList("one", "two"), Cache.getList("STALE"));
			//the recipient acks the first item only, so the second waits for its next beat
			Thread acker = acker();
			assertEquals("receiveOK", ask(socket, "1,STALE", 5000));
			// Acking stops after 1.5 s, so only the first delivery finds an ack.
			Thread.sleep(1500);
			acker.interrupt();
			// Leaves time for the second item's ack wait to run out.
			Thread.sleep(12000);
			assertEquals(Arrays.asList("two"), Cache.getList("STALE"));
			acker = acker();
			assertEquals("receiveOK", ask(socket, "1,STALE", 5000));
			// Polls for up to 100 × 200 ms = 20 s, and stops once the code's entry is gone.
			for(int i = 0; i < 100 && Cache.getList("STALE") != null; i++){
				Thread.sleep(200);
			}
			acker.interrupt();
			assertNull(Cache.getList("STALE"));
		}
	}
}
