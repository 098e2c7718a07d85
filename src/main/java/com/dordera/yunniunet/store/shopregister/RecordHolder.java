package com.dordera.yunniunet.store.shopregister;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * getRecords returns the live list, so callers share it with this holder.
 */
public class RecordHolder {
	
	String path;
	ArrayList<HashMap<String, Object>> records=new ArrayList<HashMap<String,Object>>();
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public void addRecords(ArrayList<HashMap<String, Object>> recordlist){
		// A null list is ignored.
		if (recordlist!=null)
		records.addAll(recordlist);
	}
	public ArrayList<HashMap<String, Object>> getRecords() {
		return records;
	}
	
}
