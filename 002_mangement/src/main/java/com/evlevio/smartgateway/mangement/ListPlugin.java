/*
 * Builds a JSON list of plugins from the subdirectories of Location. Each entry with a state file
 * gives Plugin_Name and Run, where Run is 1 only for state '1'. Returns {"Result":-1} when
 * Location is not a directory.
 */
package com.evlevio.smartgateway.mangement;

import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPlugin {
	
	public static String work() {
		JSONObject json = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		// Called only so that getConstant refreshes the debug flag from ./debuginfo.
		Constant.getConstant();
		
		File f = new File(Constant.Location);
		
		if(!f.isDirectory()){
			return "{\"Result\":-1}";
			}

		String[] plugin = f.list();
		//读取每个插件的state文件
		for(int i=0;i<plugin.length;i++){
			try {
				String statefile=Constant.Location+plugin[i]+"/state";
				if ((new File(statefile)).exists()){
				FileReader stateread = new FileReader(statefile);
				char [] state = new char[1];
				stateread.read(state, 0, 1);
				stateread.close();
				JSONObject tmp = new JSONObject();
				tmp.put("Plugin_Name", plugin[i]);
				if(state[0]=='1')
				{
					tmp.put("Run",1);
				}
				else
				{
					tmp.put("Run",0);
				}
				jsonArr.put(tmp);
				}
			} catch (Exception e) {
				
				Constant.print("list "+plugin[i]+"error");
			} 
			
		}
		try {
			json.put("Result",0);
			json.put("Plugin", jsonArr);
		} catch (JSONException e) {
			String bundlestring = "{\"Result\":-1}";
			e.printStackTrace();
			return bundlestring;
		}
		Constant.print("ListPlugin "+json.toString());
		return json.toString();	
		}
}
