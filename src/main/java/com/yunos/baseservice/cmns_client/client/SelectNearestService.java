/*
 * Picks a push server by racing TCP connects. Each "host:port" entry gets a NearestIpThread that
 * opens a socket with a 10 s timeout, and getNearestIp waits for them all and returns the recorded
 * host and port. The result is kept in static fields, so if no connect succeeds the call returns
 * whatever an earlier call stored, or "null:0" on the first call.
 */
package com.yunos.baseservice.cmns_client.client;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectNearestService {
    private static String TAG = LoginStatus.TAG;
    private static String WS_HOST = null;
    private static int WS_PORT ;
    private JSONArray jsonArray = null;
    public SelectNearestService(JSONArray jsonArray){
        this.jsonArray = jsonArray;
    }
    public String getNearestIp(){


        int count = jsonArray.length();
        NearestIpThread [] nip = new NearestIpThread[count];
        for(int i=0;i<count;i++) {
            try {
                // Each entry is split on ':', so an entry such as "h:8000" becomes host h and port
                // 8000.
                String [] array = jsonArray.getString(i).split(":");
                nip[i] =new NearestIpThread(array[0],Integer.parseInt(array[1]));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "JSONException:", e);
            }
        }
        for(int i=0;i<count;i++) {
            nip[i].start();
        }
        for(int i=0;i<count;i++) {
            try {
                nip[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "JSONException:", e);
            }
        }
        // Clears the shared static list so a later call starts with only its own threads.
        synchronized (NearestIpThread.threadlist) {
            NearestIpThread.threadlist.clear();
        }
        return WS_HOST+":"+WS_PORT;
    }
    private static class NearestIpThread extends Thread{
        private  String host = null;
        private  int port ;
        private Socket s = null;
        /**
         * Static and shared by all probes. The first thread to connect holds its monitor while it
         * closes every listed socket.
         */
        private static ArrayList<NearestIpThread> threadlist =new ArrayList<NearestIpThread>();
        private NearestIpThread(String host,int port){
            threadlist.add(this);
            this.host = host;
            this.port = port;
            s = new Socket();
        }
        @Override
        public void run() {
            super.run();
            try {
                // The connect timeout is 10000 ms; a failure is only logged and leaves the shared
                // host and port unchanged.
                s.connect(new InetSocketAddress(host,port), 10000);
                // the first host to connect wins; close the other probes
                synchronized (threadlist) {
                WS_HOST = host;
                WS_PORT = port;
                for (NearestIpThread ns:threadlist){
                    ns.s.close();
                }
                threadlist.clear();
                }

            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e(TAG, "UnknownHost:", e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception:", e);

            }

        }

    }

}
