package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import util.DBUtils;

//data access for heart beats and data forwarding
public class ServerDao implements ServerIdao{
	
	/**
	 * 5 * 60 * 1000 = 300000 ms. A heartbeat older than this makes getIP report "timeOut".
	 */
	private static final long DURATION = 5*60*1000; //heart beat time duration(5min)
	private volatile Flag flag = new Flag();
	private Thread t;
	DatagramSocket socket2;
	
	
	//receive heart beat signals 
	public String receiveBeat(DatagramSocket socket,String code,String ip){
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		String insertSql = "replace into Heart_Beat values(?,?,?)";
		int count = 0;
		try{
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, code.trim());
			ps.setString(2, ip);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count +=ps.executeUpdate();
			// REPLACE gives 1 for a code seen first and 2 when its old row is deleted and
			// rewritten. Both mean the beat was stored.
			if(count == 1||count==2){
				return "receiveOK";
			}else{
				return "ERROR";
			}
		}catch(SQLException e){
			e.printStackTrace();
			return "ERROR";
		}finally{
			DBUtils.closeAll(conn, ps, null);
		}
	}
	
	//find receiver's IP according to receiver's code
	private String getIP(String code){
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select IP,TIME from Heart_Beat where code=?";
		String ip="";
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1, code);
			rs = ps.executeQuery();
			if(rs.next()){
				ip = rs.getString(1);
				Timestamp t = rs.getTimestamp(2);
				// Only a beat younger than 300000 ms counts. At exactly 300000 ms the code is
				// already timed out.
				if(System.currentTimeMillis() - t.getTime()<DURATION){
					return ip;
				}
			}else{//no heart beat yet
				return "timeOut";
			}
		}catch(SQLException e){
			e.printStackTrace();
			// On a database error the empty initial value is returned, not "timeOut", so the data
			// is not cached.
			return ip;
		}finally{
			DBUtils.closeAll(conn, ps, rs);
		}
		return "timeOut";
	}
	
	//transmit data(repeat 3 times are allowed at most)
	public Boolean transmitData(DatagramSocket socket, String data,String to_code){
		// Each attempt blocks about 3 s, so three failed attempts take about 9 s.
		for(int count = 0;count<3;count++){
			if(sendData(socket, data, to_code)){
				return true;
			}
		}
		return false;
	}
	
	//private sendData method,which deal with the exception
	private boolean sendData(DatagramSocket socket, String data,String to_code){
		System.out.println("sned data");
		socket2 = null;
		// Reset before each attempt. Only the worker sets it true, after caching or a "receiveOK"
		// ack.
		flag.setFlag(false);
		/*
		 * in case of non-response, the thread must run for a period of time 
		 * when the ack is received or the data is cached, change the flag to true, otherwise set it to false
		 */
		t = new Thread(new Runnable(){
			@Override
			public void run(){
				byte[] datas = data.getBytes();
				try{
					String ip = getIP(to_code);//get IP according to code
					if(ip.equals("timeOut")){//no heart beat signal, or out of date
						System.out.println("超时");
						Cache.addData(to_code, data);//add to cache
						// Caching counts as success so callers stop retrying. The data goes out
						// from checkCache on the receiver's next heartbeat.
						flag.setFlag(true);
						System.out.println("true");
						return;
					}else{//send data
						System.out.println("ip:"+ip);
						InetAddress address = InetAddress.getByName(ip);
						DatagramPacket packet = new DatagramPacket(datas,0,datas.length,address,1995);
						System.out.println("wocao arready?");
						socket.send(packet);//send packet
						//get ack
				    	byte[] data2 = new byte[1024];
				    	DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
				    	// The ack is awaited on local port 1995, the same port the data was sent
				    	// to. A 2 s timeout lands in the catch and leaves the flag false.
				    	socket2 = new DatagramSocket(1995);
				    	socket2.setSoTimeout(2000);//stop waiting before the next try
				    	socket2.receive(packet2);
						// The whole 1024-byte buffer becomes the string, so a substring test is
						// used rather than equality.
						String s = new String(packet2.getData());
						System.out.println("ack :"+s);
						if(s.contains("receiveOK")){//if get correct ack
							flag.setFlag(true);
						}else{//please resend
							flag.setFlag(false);
						}
					}
				}catch(Exception e){
					System.out.println(e.toString());
				}
				finally{
					//close relative resources
					if(socket2!=null){
						socket2.close();
						socket2 = null;
					}
					if(t!=null){
						t.interrupt();
						t= null;
					}
				}
			}
		});
		t.start();
		// Watchdog: the worker is interrupted 5 s after this attempt starts.
		new Thread(new Runnable(){
			public void run(){
				try {
					Thread.sleep(5000);//timeout(5s)
					if(t!=null){
						t.interrupt();
						t = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try {
			// The flag is read after a fixed 3 s, whatever state the worker is in.
			Thread.sleep(3000);//give the sending thread time to set the flag
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return flag.getFlag();
	}
	
	//check cache and resend the cached data for this code
	public void checkCache(DatagramSocket socket, String code){
		ArrayList<String> list = Cache.getList(code);
		String data = null;
		if(list!=null){//cache is not empty
			for(int i =0;i<list.size();i++){
				data = list.get(i);
				for(int count = 0;count<3;count++){
					// An item still failing after three attempts stays in the cache.
					if(sendData(socket, data, code)){
						Cache.RemoveData(code, data);
						break;
					}
				}
			}
		}
		return ;
	}
}
