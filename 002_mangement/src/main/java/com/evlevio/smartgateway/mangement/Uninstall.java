/*
 * Uninstalls a plugin's OSGi bundle by name and returns a JSON string whose Result code gives the
 * outcome. The name must resolve inside Constant.Location and pass allowUninstall. It is then
 * recorded in the shared uninstallhash under uninstalllock's write lock, so a concurrent request
 * for the same name gets -5. The bundle id comes from bundlemap; the bundle's felix-cache data
 * path is deleted, the bundle is uninstalled and unmapped, and "3" is written to the plugin's
 * state file.
 */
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

    /**
     * Both paths are canonicalized, which resolves ".." and symlinks before comparing. The added
     * separator stops a sibling such as /opt/p2 matching root /opt/p. Example: root /opt/p with
     * plname "../x" gives /opt/x, which lacks the prefix "/opt/p/", so the result is false.
     */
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
        // A name with no mapped bundle yields a null id, which is reported later as -12.
        Long bundleid = myconstant.bundlemap.get(plname);
        BundleContext ctx = Constant.context;
        boolean flag = false;

        if(plname == null || !isInsideLocation(plname))
            return "{\"Result\":-15}";
        if(!myconstant.allowUninstall(Constant.Location+plname+"/Info.plugin"))
            return "{\"Result\":-15}";
        ReentrantReadWriteLock uninstalllock = myconstant.uninstalllock;

        try {
            uninstalllock.writeLock().lock();
            // The check and the add share one write-lock hold, so only one thread at a time gets
            // past here for a given name.
            if(myconstant.uninstallhash.contains(plname)) {
                jo.put("Result", -5);
                uninstalllock.writeLock().unlock();
                return jo.toString();
            }
            // flag records that this call added the name, so finally can remove it if an exception
            // skips the normal removal.
            flag=true;
            myconstant.uninstallhash.add(plname);
            uninstalllock.writeLock().unlock();

            if ( bundleid != null) {
                Bundle bundle = ctx.getBundle(bundleid);
                if ( bundle != null ) {
                    Constant.getConstant().sendtomanbye(plname);
                    String filePath = "/tmp/felix-cache/bundle" + bundle.getBundleId() + "/data";
                    File delFile = new File(filePath);
                    if ( delFile.exists() )
                        delFile.delete();
                    bundle.uninstall();
                    Constant.getConstant().bundlemap.remove(plname);
                    jo.put("Result", 0);
                    filePath = Constant.Location + plname + "/state";
                    Constant.print("ctreate before");

                    // Result is already 0 here; if writing the state file throws, the IOException
                    // branch returns -1 even though the bundle was uninstalled.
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

            uninstalllock.writeLock().lock();
            myconstant.uninstallhash.remove(plname);
            uninstalllock.writeLock().unlock();
            // Clearing flag stops finally from removing the name a second time.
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
            if(uninstalllock.isWriteLockedByCurrentThread()){
                if(flag==true && myconstant.uninstallhash.contains(plname))
                    myconstant.uninstallhash.remove(plname);
                uninstalllock.writeLock().unlock();
            }else{
                if(flag==true){
                    uninstalllock.writeLock().lock();
                    if(myconstant.uninstallhash.contains(plname))
                        myconstant.uninstallhash.remove(plname);
                    uninstalllock.writeLock().unlock();
                }
            }
        }
    }
}
