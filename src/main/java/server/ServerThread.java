/*
 * Handles one received datagram whose text has the form "type,code[,data]". Type 1 records a
 * heartbeat for the code, replies to the sender's address and port with the DAO result, then
 * resends any cached data for that code. Type 2 forwards the data to the receiver with that code
 * and replies "receiveOK" or "ERROR". The socket is shared with the receive loop in server_2.
 */
package server;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

public class ServerThread extends Thread{
	private DatagramSocket socket;
	private ThreadPoolExecutor excutor;
	private DatagramPacket packet;
	public static final int length = 10;
	public static final int len_ip = 16;
	public static final int HEART_BEAT = 1;
	public static final int TRANSMIT_DATA = 2;
	private Thread t = this;
	
	ServerIdao dao = new ServerDao();
	
	public ServerThread(DatagramSocket socket, ThreadPoolExecutor executor,DatagramPacket packet) {
		this.socket = socket;
		excutor = executor;
		this.packet = packet;
	}
	
	public void run(){
        // The work is queued on the same pool that runs this thread, so each packet takes two pool
        // tasks.
        excutor.execute(
                new Runnable(){
        			public void run() {
						try {
							//get the message from packet
							String s = new String(packet.getData(), 0, packet.getLength());
		    				System.out.println(s);
		    				StringTokenizer st = new StringTokenizer(s,",");
		    				// Any type other than 1 or 2 matches no case below, so no reply is
		    				// sent.
		    				int type = Integer.parseInt(st.nextToken());
		    				InetAddress address = packet.getAddress();
		    				int port = packet.getPort();
		    				System.out.println("port:"+port);
		    				String code = st.nextToken();
		    				System.out.println("code:"+code);
		    				String result="";//response
		    				switch(type){
		    					case HEART_BEAT://received heart beat signal
		    						result = dao.receiveBeat(socket,code,address.toString().substring(1));
		    						//send the result back
		    						byte[] pack = new byte[128];
		    						pack = result.getBytes();
		    						DatagramPacket rPacket = new DatagramPacket(pack,0,pack.length,address,port);
		    						socket.send(rPacket);
		    						pack = null;
		    						System.out.println(result);
		    						// This runs after the reply is sent, so the sender's
		    						// acknowledgement is not held back by these resends.
		    						dao.checkCache(socket,code);
		    						break;
		    					case TRANSMIT_DATA://transmit data
		    						System.out.println("send");
		    						// An empty delimiter set returns the rest of the string. For
		    						// "2,B7,x,y" this gives ",x,y", and substring(1) leaves "x,y".
		    						String data = st.nextToken("").substring(1);//the rest of the message, commas included
		    						if(dao.transmitData(socket,data,code)){//sending objects is successful 
		    							result = "receiveOK";
		    						}else{//fail
		    							result = "ERROR";
		    						}
		    						pack = new byte[128];
		    						pack = result.getBytes();
		    						rPacket = new DatagramPacket(pack,0,pack.length,address,port);
		    						socket.send(rPacket);
		    						pack = null;
		    						break;
		    				}
		    				
		    				socket = null;
		    				t.interrupt();
						} catch (IOException e) {
							e.printStackTrace();
						}
        			}
        		}
        		);
	}
}
