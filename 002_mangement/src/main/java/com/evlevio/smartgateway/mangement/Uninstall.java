package com.evlevio.smartgateway.mangement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Uninstall {

    private static boolean isInsideLocation(String plname) {
        try {
            String base = new File(String.valueOf(Constant.Location)).getCanonicalPath();
            String target = new File(Constant.Location + plname).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public  String work( String plname ) {
        JSONObject jo = new JSONObject();
        Constant myconstant = Constant.getConstant();
        Long tid = myconstant.bundlemap.get(plname);
        BundleContext ctx = Constant.context;
        boolean flag = false;

        if(plname == null || !isInsideLocation(plname))
            return "{\"Result\":-15}";
        if(!myconstant.bundleuninstall(Constant.Location+plname+"/Info.plugin"))
            return "{\"Result\":-15}";
        ReentrantReadWriteLock rm = myconstant.uninstalllock;

        try {
            rm.writeLock().lock();
            if(myconstant.uninstallhash.contains(plname)) {
                jo.put("Result", -5);
                rm.writeLock().unlock();
                return jo.toString();
            }
            flag=true;
            myconstant.uninstallhash.add(plname);
            rm.writeLock().unlock();

            if ( tid != null) {
                Bundle tb = ctx.getBundle(tid);
                if ( tb != null ) {
                    Constant.getConstant().sendtomanbye(plname);
                    String filePath = "/tmp/felix-cache/bundle" + tb.getBundleId() + "/data";
                    File delFile = new File(filePath);
                    if ( delFile.exists() )
                        delFile.delete();
                    tb.uninstall();
                    Constant.getConstant().bundlemap.remove(plname);
                    jo.put("Result", 0);
                    filePath = Constant.Location + plname + "/state";
                    Constant.print("ctreate before");

                    FileWriter fileWriter = new FileWriter(filePath);
                    fileWriter.write("3");
                    fileWriter.close();
                    Constant.print("ctreate after");
                } else {
                    jo.put("Result", -12);
                }
            } else {
                jo.put("Result", -12);
            }

            rm.writeLock().lock();
            myconstant.uninstallhash.remove(plname);
            rm.writeLock().unlock();
            flag=false;
            return jo.toString();

        } catch (BundleException e) {
            e.printStackTrace();
            return "{\"Result\":-1}";
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"Result\":-1}";
        } catch (IOException e) {
            e.printStackTrace();
            return "{\"Result\":-1}";
        }finally{
            if(rm.isWriteLockedByCurrentThread()){
                if(flag==true && myconstant.uninstallhash.contains(plname))
                    myconstant.uninstallhash.remove(plname);
                rm.writeLock().unlock();
            }else{
                if(flag==true){
                    rm.writeLock().lock();
                    if(myconstant.uninstallhash.contains(plname))
                        myconstant.uninstallhash.remove(plname);
                    rm.writeLock().unlock();
                }
            }
        }
    }
}
