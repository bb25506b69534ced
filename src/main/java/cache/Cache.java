package cache;

import java.util.ArrayList;
import java.util.HashMap;

//data waiting for the receivers whose heart beat is out of date, kept in order per code
public class Cache {
	private static HashMap<String, ArrayList<String>> cache = new HashMap<String, ArrayList<String>>();
	
	//make the cache ready
	public static synchronized HashMap<String, ArrayList<String>> getCache(){
		return cache;
	}
	
	//keep data for this code
	public static synchronized void addData(String code, String data){
		// The list for a code is made on its first data, and items keep their order of arrival.
		cache.computeIfAbsent(code, k -> new ArrayList<String>()).add(data);
	}
	
	//a copy of the data waiting for this code, null when nothing waits
	public static synchronized ArrayList<String> getList(String code){
		ArrayList<String> list = cache.get(code);
		// Callers get a copy, so they can go through it without holding the lock while others add
		// or remove.
		return list == null ? null : new ArrayList<String>(list);
	}
	
	//take delivered data out of the cache
	public static synchronized void RemoveData(String code, String data){
		ArrayList<String> list = cache.get(code);
		// Only the first equal item goes, and a code whose list empties is dropped, so getList
		// gives null rather than an empty list.
		if(list != null && list.remove(data) && list.isEmpty()){
			cache.remove(code);
		}
	}
}
