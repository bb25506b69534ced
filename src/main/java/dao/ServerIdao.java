/*
 * Declares the heartbeat, forwarding and cache-resend operations that ServerThread runs for each
 * received packet.
 */
package dao;

import java.net.DatagramSocket;

public interface ServerIdao {
	String receiveBeat(DatagramSocket socket, String code, String ip);
	Boolean transmitData(DatagramSocket socket, String data, String code);
	void checkCache(DatagramSocket socket,String code);
}
