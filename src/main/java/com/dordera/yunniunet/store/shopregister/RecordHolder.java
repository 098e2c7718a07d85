/*
 * Collects record maps under a name, appending each batch to one list that getRecords returns
 * directly instead of a copy.
 */
package com.dordera.yunniunet.store.shopregister;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordHolder {
	
	String name;
	ArrayList<HashMap<String, Object>> records=new ArrayList<HashMap<String,Object>>();
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void addRecords(ArrayList<HashMap<String, Object>> recordlist){
		// A null batch is ignored.
		if (recordlist!=null)
		records.addAll(recordlist);
	}
	public ArrayList<HashMap<String, Object>> getRecords() {
		return records;
	}
	
}
