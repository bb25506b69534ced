/*
 * Runs the UDP server on port 1996. It loads the cache, then loops forever, receiving each
 * datagram of at most 1024 bytes and handing it to a ServerThread task on a pool of 100 threads
 * with a 20-slot queue. When the pool and queue are full, the receive loop runs the task itself.
 * Any exception ends the loop and is only logged.
 */
package server;

import cache.Cache;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class server_2{
	static PrintWriter pw = null;
	static FileWriter fw = null;
	private static DatagramSocket socket;
	private static Logger logger = Logger.getLogger(server_2.class);
	public static void main(String[] args){
		ThreadPoolExecutor executor = new ThreadPoolExecutor(100,100, 2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(20), new ThreadPoolExecutor.CallerRunsPolicy());//a full pool makes the caller run the task
		executor.allowCoreThreadTimeOut(true);
		int port = 1996;
	    Cache.getCache();
		try {
			socket = new DatagramSocket(port);
			while(true){
				logger.debug("waiting for connection");
				// A fresh buffer is needed for each packet because its handler reads it after the
				// loop moves on.
				byte[] data = new byte[1024];
		    	DatagramPacket packet = new DatagramPacket(data,data.length);
		    	socket.receive(packet);
		    	System.out.println("received");
		    	logger.debug("received");
		    	executor.execute(new ServerThread(socket,executor,packet));
		    	logger.debug(executor.toString());
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
