/*
 * loads the url, user and password from db.properties once, when the class is first used; each
 * getConnection call then opens a new connection with them, and closeAll closes a result set,
 * statement and connection, skipping nulls
 */
package util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

//open and close database connections, with the settings in db.properties
public class DBUtils {
	private static Properties props = new Properties();
	
	static{
		try(InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("db.properties")){
			// if the file is missing, the exception is only printed and props stays empty
			props.load(in);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static Connection getConnection(){
		try{
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
		}catch(SQLException e){
			e.printStackTrace();
			// callers get null rather than an exception, so they must check for it
			return null;
		}
	}
	
	//close relative resources
	public static void closeAll(Connection conn, PreparedStatement ps, ResultSet rs){
		// one try covers all three closes, so an exception from rs.close leaves ps and conn open
		try{
			if(rs!=null){
				rs.close();
			}
			if(ps!=null){
				ps.close();
			}
			if(conn!=null){
				conn.close();
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
}
