package dao;

//whether the last sending was acked or cached, shared by the sending threads
public class Flag {
	/**
	 * Volatile, so a value set by one sending thread is seen by the others.
	 */
	private volatile boolean flag = false;
	
	public boolean getFlag(){
		return flag;
	}
	
	public void setFlag(boolean flag){
		this.flag = flag;
	}
}
