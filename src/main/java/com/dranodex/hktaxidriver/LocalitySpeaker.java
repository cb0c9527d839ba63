/*
 * Speaks queued order routes aloud one at a time, as a start-place clip, a connecting clip and an
 * end-place clip played back to back. enqueue appends to a shared Vector and calls speak, which
 * starts a worker thread only while the volatile speaking flag is clear. That worker takes the
 * head item, gets the clips through download from the cache or the server, joins them into one
 * file and plays it. The worker and the player's completion callback clear speaking when an item
 * ends, and on several paths call speak again, so the queue drains as a chain of threads. When the
 * activity is hidden or the speaker is turned off, the queue is emptied instead. In the off case a
 * local broadcast asks for the new-order notification sound.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Vector;

public class LocalitySpeaker {

    /**
     * Pending routes in arrival order. enqueue adds to it on the caller's thread, workers take
     * from it, and clear empties it.
     */
    Vector<LocalityData> data = new Vector<LocalityData>();
    Context context;
    /**
     * One player is reused across items: reset if it is still set, created if null, and released
     * and nulled by the completion callback.
     */
    MediaPlayer myMP;
    /**
     * Stays true from the moment speak starts a worker until that item ends. It is volatile
     * because worker threads and the completion callback write it and speak reads it.
     */
    volatile boolean speaking;

    public LocalitySpeaker(Context context) {
        this.context = context;
        File mp3Folder = new File(Environment.getExternalStorageDirectory() + File.separator + C.TAG + File.separator + "sound");
        // Creates the sound folder that download caches clips in and that holds the joined file.
        mp3Folder.mkdirs();
    }

    public void enqueue(Long id, String startPt, String endPt) {
        // Visibility is checked first, so a hidden activity drops the queue silently even when the
        // speaker is off. Only a visible activity with the speaker off gets the fallback
        // broadcast.
        if(C.isActivityVisible() == false){
            this.clear();
        } else if (C.isLocalitySpeakerEnable == false) {
            this.clear();
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "playNewOrderNotificationSound"));
        } else {
            Log.v(C.TAG, "enqueue " + startPt + " 去 " + endPt);
            // The item is added even while another route is playing. speak then only logs that it
            // is busy, and the item waits for the running one to finish.
            data.add(new LocalityData(id, startPt, endPt));
            Log.v(C.TAG, "size now = " + data.size());
            speak();
        }
    }

    /**
     * synchronized so two callers cannot both see speaking as false and start two workers. The
     * flag is set before the thread starts.
     */
    public synchronized void speak() {
        if(C.isActivityVisible() == false){
            this.clear();
        } else if (C.isLocalitySpeakerEnable == false) {
            this.clear();
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "playNewOrderNotificationSound"));
        } else {
            if (speaking == true) {
                Log.v(C.TAG, "Busy Speaking");
            } else if (data != null && data.size() > 0) {
                Log.v(C.TAG, "Set Speaking to Busy");
                speaking = true;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (data != null && data.size() > 0) {
                            try {
                                // The worker takes and removes only the head, so each thread
                                // handles at most one route.
                                LocalityData localityData = data.get(0);
                                data.remove(0);

                                if(C.outstandingOrdersWeb != null && C.outstandingOrdersWeb.size() > 0){

                                    boolean isFound = false;

                                    // A route whose order is no longer in C.outstandingOrdersWeb
                                    // is skipped: speaking is cleared and speak moves on to the
                                    // next queued item.
                                    for(com.dranodex.hktaxidriver.Order order : C.outstandingOrdersWeb){
                                        if(order.id.equals(localityData.id)){
                                            isFound = true;
                                            break;
                                        }
                                    }

                                    if(isFound == false){
                                        Log.v(C.TAG, "cannot find in C.outstandingOrdersWeb");
                                        speaking = false;
                                        speak();
                                        return;
                                    }

                                    Log.v(C.TAG, "start downloading " + localityData.startPt + " 去 " + localityData.endPt);

                                    // These are three blocking downloads on this worker thread.
                                    // The middle clip is the fixed connecting word, cached once
                                    // under its own name.
                                    String startPtMp3Path = download(localityData.startPt);
                                    String goMp3Path = download("去");
                                    String endPtMp3Path = download(localityData.endPt);

                                    // All three clips must be present. If any fetch returned null,
                                    // the route is not spoken, the notification-sound broadcast is
                                    // sent instead, and speak moves on.
                                    if (TextUtils.isEmpty(startPtMp3Path) == false && TextUtils.isEmpty(goMp3Path) == false && TextUtils.isEmpty(endPtMp3Path) == false) {

                                        FileInputStream fistream1 = new FileInputStream(startPtMp3Path);
                                        FileInputStream fistream2 = new FileInputStream(goMp3Path);
                                        FileInputStream fistream3 = new FileInputStream(endPtMp3Path);

                                        Vector<InputStream> inputStreams = new Vector<InputStream>();
                                        inputStreams.add(fistream1);
                                        inputStreams.add(fistream2);
                                        inputStreams.add(fistream3);

                                        Enumeration<InputStream> enu = inputStreams.elements();
                                        // SequenceInputStream reads the three files end to end, so
                                        // the joined file holds start, connector and end in that
                                        // order. It is rewritten at the same fixed path for every
                                        // route.
                                        SequenceInputStream sistream = new SequenceInputStream(enu);
                                        FileOutputStream fostream = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + C.TAG + File.separator + "sound" + File.separator + "join");
                                        int temp;
                                        while ((temp = sistream.read()) != -1) {
                                            fostream.write(temp);
                                        }
                                        fostream.close();
                                        sistream.close();
                                        fistream1.close();
                                        fistream2.close();
                                        fistream3.close();

                                        // The order list is checked again after the network
                                        // downloads, because the order may have been removed while
                                        // they ran. If the list is empty by now, speaking is
                                        // cleared without calling speak.
                                        if(C.outstandingOrdersWeb != null && C.outstandingOrdersWeb.size() > 0) {

                                            isFound = false;

                                            for (com.dranodex.hktaxidriver.Order order : C.outstandingOrdersWeb) {
                                                if (order.id.equals(localityData.id)) {
                                                    isFound = true;
                                                    break;
                                                }
                                            }

                                            if(isFound == false){
                                                speaking = false;
                                                speak();
                                                return;
                                            }

                                            // A player left from an earlier item is reset rather
                                            // than replaced. After a completed playback it is null
                                            // and a new one is made.
                                            if (myMP == null) {
                                                Log.v(C.TAG, "mp is null");
                                                myMP = new MediaPlayer();
                                            } else {
                                                Log.v(C.TAG, "mp not null");
                                                myMP.reset();
                                            }
                                            myMP.setDataSource(Environment.getExternalStorageDirectory() + File.separator + C.TAG + File.separator + "sound" + File.separator + "join");
                                            myMP.prepare();
                                            // This callback ends a successful item: it releases
                                            // the player, clears speaking and calls speak for the
                                            // next route, so speaking stays true for the whole
                                            // playback.
                                            myMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                public void onCompletion(MediaPlayer mp) {
                                                    Log.v(C.TAG, "Speaked " + localityData.startPt + " 去 " + localityData.endPt);
                                                    mp.release();
                                                    myMP = null;
                                                    Log.v(C.TAG, "mp released and set to null");
                                                    speaking = false;
                                                    speak();
                                                }
                                            });

                                            // A third check runs just before start, after prepare.
                                            // If the order is gone, the prepared player is not
                                            // started and the next item is tried.
                                            if(C.outstandingOrdersWeb != null && C.outstandingOrdersWeb.size() > 0) {

                                                isFound = false;

                                                for (com.dranodex.hktaxidriver.Order order : C.outstandingOrdersWeb) {
                                                    if (order.id.equals(localityData.id)) {
                                                        isFound = true;
                                                        break;
                                                    }
                                                }

                                                if(isFound == false){
                                                    speaking = false;
                                                    speak();
                                                    return;
                                                }

                                                myMP.start();
                                            }else{
                                                speaking = false;
                                            }
                                        }else{
                                            speaking = false;
                                        }
                                    } else {
                                        Log.v(C.TAG, "file path problem");
                                        speaking = false;
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "playNewOrderNotificationSound"));
                                        speak();
                                    }
                                }else{
                                    // With no outstanding orders at all, the taken item is dropped
                                    // and speaking is cleared without calling speak, so the
                                    // remaining items wait for the next enqueue.
                                    Log.v(C.TAG, "C.outstandingOrdersWeb = 0");
                                    speaking = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                speaking = false;
                                speak();
                            }
                        }
                    }
                });
                t.start();
            }
        }
    }

    /**
     * Returns the cached file path for text, fetching it first if absent. The text itself is the
     * file name, so "去" maps to sound/去. Returns null if the name resolves outside the folder, the
     * server has no clip, or the fetch or parse throws.
     */
    public String download(String text) {
        File soundFolder = new File(Environment.getExternalStorageDirectory() + File.separator + C.TAG + File.separator + "sound");
        String mp3Path = soundFolder.getPath() + File.separator + text;
        File f = new File(mp3Path);

        try {
            // Canonical paths resolve ".." segments and links. Requiring the folder path plus a
            // separator as the prefix means text like "../x", which resolves one level up, returns
            // null.
            if (!f.getCanonicalPath().startsWith(soundFolder.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        // A cached file is reused as is, with no network call.
        if (f.exists()) {
            Log.v(C.TAG, text + " exists");
        } else {
            MyRequestParams params = new MyRequestParams();
            params.put("text", text);

            // SyncHttpClient runs the POST on the calling thread, which here is the worker. The
            // override makes a failed request return null to this code.
            SyncHttpClient client = new SyncHttpClient() {
                @Override
                public String onRequestFailed(Throwable throwable, String s) {
                    return null;
                }
            };

            String responseString = client.post(Common.getHomeDomain() + "/speech/get/", params);

            try {
                Gson gson = new Gson();
                // Gson returns null for a null response, so json.result then throws and the catch
                // treats it as a failed fetch.
                SpeechJSON json = gson.fromJson(responseString, SpeechJSON.class);

                if (json.result) {

                    // json.data holds the clip as Base64 text. Try-with-resources closes the
                    // stream even if the write throws.
                    byte[] mp3 = Base64.decode(json.data, Base64.DEFAULT);
                    try (FileOutputStream fos = new FileOutputStream(mp3Path)) {
                        fos.write(mp3);
                    }
                } else {
                    // A false result writes no file and yields null, so the same text is requested
                    // again the next time.
                    mp3Path = null;
                }

                Log.v(C.TAG, text + " downloaded");

            } catch (Exception e) {
                // A clip only partly written is not kept as if it were whole.
                f.delete();
                mp3Path = null;
            }
        }
        return mp3Path;
    }

    /**
     * Drops only items not yet taken. A worker that is already running keeps its item and its
     * playback.
     */
    public void clear() {
        data.clear();
    }

    /**
     * One queued route. Its id is matched against the ids in C.outstandingOrdersWeb before the
     * download, before prepare and before playback starts.
     */
    class LocalityData {
        Long id;
        String startPt;
        String endPt;

        public LocalityData(Long id, String startPt, String endPt) {
            this.id = id;
            this.startPt = startPt;
            this.endPt = endPt;
        }
    }
}
