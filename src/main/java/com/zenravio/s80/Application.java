/*
 * Connects a game engine host to Android. Script calls reach invokeFunction, which picks a case by
 * the hash code of the function name and fills the result ScriptObj from device queries, a
 * microphone recorder or the Platform object. Actions posted from any thread through putAction are
 * queued and then run on the frame loop in beforeFrameProcess, where doAction loads config values
 * or restarts or exits the game. Activity lifecycle callbacks are forwarded to Platform as named
 * actions once initMoudle has created it. Two inner classes each run a worker thread:
 * AudioRecorder captures mono 16-bit PCM and saves it ADPCM-encoded, and HttpNotifier sends queued
 * URLs one at a time.
 */
package com.zenravio.s80;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaContext;
import engine7.adapter.AdaDownloader;
import engine7.adapter.AdaManager;
import engine7.adapter.AdaResource;
import engine7.common.Hasher;
import engine7.common.ObjQueue;
import engine7.common.ObjVector;
import engine7.engine.GsConfig;
import engine7.engine.detail.ScriptObj;
import engine7.extend.ScriptDataStore;
import engine7.game.AdpcmEncoder;
import engine7.game.GameManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable {
    /**
     * Set to 2 by share and read back by script through invokeFunction; it is static, so every
     * Application instance shares it.
     */
    public static int shareState=0;
    public Platform platform;
    public GameManager gameManager;
    public HttpNotifier httpNotify;
    public AudioRecorder audioRecorder;
    /**
     * Holds Object[] actions whose first element is the action name; it is filled by putAction and
     * drained by beforeFrameProcess, and each side locks it.
     */
    public ObjQueue actionQueue = new ObjQueue();

    public Application() {
        System.out.println("BuildVersion:" + "1.0.1.110");
    }
    /**
     * Can be called from any thread; the action only runs later, on the next beforeFrameProcess.
     */
    @Override
    public void putAction(final Object[] parm) {
        synchronized (actionQueue) {
            actionQueue.appendLast(parm);
        }
    }

    /**
     * Holds the queue lock while each action runs, so a putAction from another thread blocks until
     * the whole queue has drained.
     */
    @Override
    public void beforeFrameProcess() {
        synchronized (actionQueue) {
            while (actionQueue.size()>0) {
                doAction((Object[])actionQueue.removeFirst());
            }
        }
    }

    /**
     * Unknown action names are ignored; parm[0] must be a String or the cast throws.
     */
    public void doAction(final Object[] parm) {
        String action = (String)parm[0];

        if (action.equals("InitializeConfig")) {
            // The rest of the array is read as key, type, value triples, e.g. {"InitializeConfig",
            // "AppWillCheckExit", "Boolean", "true"} sets one boolean; a type other than the three
            // handled is skipped.
            for (int i=1; i<parm.length; i+=3) {
                String key = (String)parm[i];
                String dataType = (String)parm[i+1];
                String value = (String)parm[i+2];

                if (dataType.equals("Boolean")) {
                    GsConfig.setBoolean(key, Boolean.parseBoolean(value));
                }
                else if (dataType.equals("Number")) {
                    // A value that is not a decimal integer throws NumberFormatException out of
                    // the frame callback.
                    GsConfig.setNumber(key, Integer.parseInt(value));
                }
                else if (dataType.equals("String")) {
                    GsConfig.setString(key, value);
                }
            }
        }
        else if (action.equals("RestartGame")) {
            gameManager.restartGame();
        }
        else if (action.equals("ExitGame")) {
            gameManager.exitGame();
        }
    }

    @Override
    public void exitConfirm() {
        // When AppWillCheckExit is set, the exit is handed to the platform
        if (GsConfig.getBoolean("AppWillCheckExit")) {
            platform.doAction("Exit", null);
        }
        else {
            super.exitConfirm();
        }
    }

    /**
     * Quality and OS are written to GsConfig before the GameManager is built, so they are already
     * set when it is constructed.
     */
    @Override
    public AdaManager getAdaManager(AdaContext adaContext) {
        GsConfig.setNumber("Quality", getQuality());
        GsConfig.setNumber("OS", 1);
        gameManager = new GameManager(this, adaContext);
        return gameManager;
    }

    /**
     * Until this runs, platform and httpNotify are null, which is why the lifecycle callbacks
     * check platform before using it.
     */
    @Override
    public void initMoudle() {
        platform = new Platform(this, this);
        httpNotify = new HttpNotifier();
    }

    /**
     * param is cast to a ScriptObj array of arguments and result receives the return value;
     * returning false for an unmatched hash lets the caller treat the function as not handled
     * here.
     */
    @Override
    public boolean invokeFunction(String name, Object param, Object result) {
        ScriptObj[] p = (ScriptObj[])param;

        ScriptObj s = (ScriptObj)result;

        // functions are dispatched by the hash code of their name
        switch (name.hashCode()) {
        case 1958493066:
            s.setStr(getMAC());
            break;
        case 472058909:
            s.setStr(getIMEI());
            break;
        case 491580797:
            s.setStr(getUniqueID());
            break;
        case -1257113030:
            s.setNum(getQuality());
            break;
        case 2054217684:
            share(p[0].getNum(), p[1].getStr(), p[2].getBol(), p[3].getStr());
            break;
        case 1482933689:
            s.setNum(Application.shareState);
            break;
        case -1626702538:
            s.setNum(platform.getState());
            break;
        case 44414001:
            s.setNum(5);
            break;
        case -2031559549:
            s.setNum(getNetworkType());
            break;
        case 2142093539:
            s.setStr(getResources().getConfiguration().locale.getLanguage());
            break;
        case -849777381:
            s.setStr("");
            break;
        case -1990370973:
            httpNotify.enqueue(p[0].getStr());
            break;
        case 1716809025:
            // Reports 0 until the recorder has been created by the start-recording case.
            s.setNum(audioRecorder == null ? 0 : audioRecorder.getLevel());
            break;
        case -672117178:
            if (audioRecorder == null) {
                audioRecorder = new AudioRecorder();
            }
            // The second argument is a percentage scaled to a factor, e.g. 80 becomes 0.8f, which
            // saveRecording later passes to the ADPCM encoder.
            s.setBol(audioRecorder.startRecording(p[0].getStr(), p[1].getNum()*0.01f));
            break;
        case -1972506140:
            s.setBol(audioRecorder != null && audioRecorder.saveRecording());
            break;
        case -65120089:
            // A second argument that is not an array reaches Platform as null arguments (see
            // toArguments).
            platform.doAction(p[0].getStr(), toArguments(p[1]));
            break;
        case -542156326:
            s.set(toScriptObj(platform.getResult()));
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the field once into a local so the null check and the call use the same object.
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Result", new Object[]{requestCode, resultCode, data});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The Platform gets Destroy first, the HTTP worker is told to stop, and stopRecording waits on
     * the capture thread, which saves any pending clip before the superclass is destroyed.
     */
    @Override
    public void onDestroy() {
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Destroy", null);
        }
        HttpNotifier httpNotify = this.httpNotify;
        if (httpNotify != null) {
            httpNotify.stop();
            this.httpNotify = null;
        }
        AudioRecorder audioRecorder = this.audioRecorder;
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Intent", new Object[]{intent});
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Pause", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Resume", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Start", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Platform platform = this.platform;
        if (platform != null) {
            platform.doAction("Stop", null);
        }
    }

    public String getMAC() {
        try {
            WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            // Colons become dashes, e.g. 02:00:00:00:00:00 becomes 02-00-00-00-00-00; any failure,
            // including a null address, falls back to the all-zero form.
            return wi.getMacAddress().replaceAll(":", "-");
        } catch (Exception exception) {
            return "00-00-00-00-00-00";
        }
    }

    public String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String s = tm.getDeviceId();
            // An id shorter than 15 characters is treated like a failure, so the caller gets the
            // 15-zero fallback.
            if (s == null || s.length()<15) {
                throw new RuntimeException();
            }
            return s;
        } catch (Exception exception) {}
        return "000000000000000";
    }

    /**
     * The stored uid is kept only while the hash of uid plus the serial and IMEI still matches the
     * stored hash; on a mismatch the store is deleted and the recursive call takes the else branch
     * to create and save a new random uid.
     */
    public String getUniqueID() {
        String imei = Build.SERIAL + getIMEI();

        String storeName = "uniqueid";
        String uidKey = "uid";
        String md5Key = "md5";

        try {
            if (ScriptDataStore.select(storeName)) {
                ScriptDataStore.load();
                String md5 = ScriptDataStore.getValue(md5Key).getStr();
                String uid = ScriptDataStore.getValue(uidKey).getStr();
                if (!Hasher.hash((uid + imei)).equals(md5)) {
                    ScriptDataStore.delete();
                    return getUniqueID();
                }
                return uid;
            }
            else {
                String uid = UUID.randomUUID().toString();
                String md5 = new String(Hasher.hash((uid + imei)));
                ScriptDataStore.setValue(md5Key, new ScriptObj(md5));
                ScriptDataStore.setValue(uidKey, new ScriptObj(uid));
                ScriptDataStore.save();
                return uid;
            }
        }
        catch (Exception e) {
            return "";
        }
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // 0: unknown, 1: mobile, 2: wifi
        int nt = 0;
        if (ni != null && ni.isConnected()) {
            String typeName = ni.getTypeName();
            // The second test overrides the first, so "WIFI" gives 2, "MOBILE" gives 1 and any
            // other connected type name gives 0.
            nt = typeName.equalsIgnoreCase("MOBILE")?1:0;
            nt = typeName.equalsIgnoreCase("WIFI")?2:nt;
        }
        return nt;
    }

    /**
     * Reads the first CPU core's maximum frequency, which the kernel reports in kHz, and returns 1
     * for high quality or 0 for low.
     */
    public int getQuality() {
        boolean high = true;
        try {
            String[] cmd = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder p = new ProcessBuilder(cmd);
            InputStream is = p.start().getInputStream();
            byte[] b = new byte[24];
            String s = "";
            while (is.read(b) != -1) {
                s += new String(b);
            }
            is.close();
            // Dividing by 1000 gives MHz, e.g. "1800000" becomes 1800, which is high; 1000 would
            // be low, and values from 1100 to 1299 or a failed read keep the initial high.
            int cpuFreq = Integer.parseInt(s.trim())/1000;
            if (cpuFreq>=1300) {
                high = true;
            }
            if (cpuFreq<1100) {
                high = false;
            }
        }
        catch (Exception e) {}
        return high?1:0;
    }

    /**
     * Only records state 2 for script to read; the arguments are not used.
     */
    public void share(int type, String text, boolean flag, String extra) {
        Application.shareState = 2;
    }

    /**
     * Turns a script array into plain strings for Platform; each element goes through
     * ScriptObj.toString, whatever its script type.
     */
    public Object[] toArguments(ScriptObj v) {
        // 5: array
        if (v.type()!=5) {
            return null;
        }

        ObjVector params = v.getAry();

        Object[] arguments = new Object[params.size()];

        for (int i=0; i<params.size(); i++) {
            ScriptObj o = (ScriptObj)params.get(i);
            arguments[i] = o.toString();
        }

        return arguments;
    }

    /**
     * The reverse of toArguments: every element must be a String or the cast throws, and the
     * strings are wrapped into one script array.
     */
    public ScriptObj toScriptObj(Object[] arguments) {
        ObjVector params = new ObjVector();

        for (int i=0; i<arguments.length; i++) {
            params.append(new ScriptObj((String)arguments[i]));
        }

        return new ScriptObj(params);
    }

    /**
     * Owns one capture thread for its whole life; recording, outputPath and the recorder are set
     * by the script thread in startRecording and saveRecording while the thread reads into
     * pcmBuffer.
     */
    public class AudioRecorder implements Runnable {
        public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        public int sampleRate = 11025;
        /**
         * 11025 samples per second at 2 bytes each is 22050 bytes per second, so this caps a clip
         * at 30 seconds.
         */
        public int maxBytes = 661500;

        public boolean running = true;
        public Thread thread;
        /**
         * Twice the platform minimum, so each read can take a larger chunk; readBuffer is sized to
         * match.
         */
        public int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)*2;
        public ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream(maxBytes);
        public byte[] readBuffer = new byte[bufferSize];
        public AudioRecord recorder;
        public boolean recording;
        public String outputPath;
        public float volume;

        /**
         * The thread starts at once and sleeps in captureAudio until startRecording notifies it.
         */
        public AudioRecorder() {
            thread = new Thread(this);
            thread.start();
        }

        public boolean startRecording(String path, float volume) {
            try {
                // A recorder left over from an earlier start is released before a new one is
                // opened, and pcmBuffer is reset so the clip starts empty.
                if (recorder != null) {
                    recorder.release();
                }
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
                recorder.startRecording();
                pcmBuffer.reset();
                outputPath = path;
                this.volume = volume;
            }
            catch (Exception e) {
                outputPath = null;
                return false;
            }

            // Setting recording under the monitor and notifying wakes the capture thread out of
            // its wait so it starts reading.
            synchronized (this) {
                recording = true;
                notify();  // cancel the wait()
            }
            return true;
        }

        public void stopRecording() {
            // running is cleared under the monitor with the wakeup, so the capture thread either
            // sees it before waiting or is woken; run then saves any pending clip before join returns.
            try {
                synchronized (this) {
                    running = false;
                    notify();  // cancel the wait()
                }
                thread.join();
            }
            catch (Exception e) {}
        }

        /**
         * Returns false when nothing is recording or no path is set, which also makes the call
         * from run at shutdown a no-op when idle.
         */
        public boolean saveRecording() {
            if (recording==false || outputPath==null) {
                return false;
            }
            recording = false;

            try {
                // Encoding under the monitor keeps the capture thread from writing to pcmBuffer
                // while it is being copied.
                synchronized (this) {
                    byte[] adpcmEnc = new AdpcmEncoder().encode(pcmBuffer.toByteArray(), sampleRate, volume);
                    AdaResource.setFileContent(outputPath, adpcmEnc, false);
                }
            }
            catch (Exception e) {
                return false;
            }
            finally {
                // Runs whether or not the write succeeded, so each start is paired with exactly
                // one release and a later save returns false until the next start.
                recorder.release();
                recorder = null;
                outputPath = null;
            }
            return true;
        }

        /**
         * Combines the first two bytes of the last read as a big-endian value, e.g. 0x12 and 0x34
         * give 0x1234 = 4660, in the range 0 to 65535.
         */
        public int getLevel() {
            return (readBuffer[0]&0xFF)<<8|(readBuffer[1]&0xFF);
        }

        @Override
        public void run() {
            System.out.println("Recording start");
            while (running) {
                try {
                    captureAudio();
                }
                catch (Exception e) {}
            }
            // Runs after stopRecording has cleared running, so a clip still in progress is written
            // before the thread ends.
            saveRecording();
            System.out.println("Recording stop");
        }

        public final void captureAudio() {
            synchronized (this) {
                // While idle and still running the thread blocks until startRecording or
                // stopRecording notifies, then returns so run rechecks running.
                if (recording==false) {
                    try {
                        if (running) wait();
                    }
                    catch (Exception e) {}
                    return;
                }

                // Blocks until audio arrives; a negative result is an error code from AudioRecord.
                int num = recorder.read(readBuffer, 0, readBuffer.length);
                // Once a read would reach the 30-second cap, further data is dropped and the clip
                // keeps what it has.
                if (pcmBuffer.size()+num>=maxBytes) {
                    return;
                }
                // Zero or an error code ends the clip, so saveRecording is still needed to write
                // it.
                if (num<1) {
                    recording = false;
                    return;
                }
                else {
                    pcmBuffer.write(readBuffer, 0, num);
                }
            }
        }
    }

    /**
     * Sends each queued URL through AdaDownloader on its own thread so that enqueue, called from
     * script, never waits on the network.
     */
    public class HttpNotifier implements Runnable {
        public LinkedList<String> urlQueue = new LinkedList<String>();
        public boolean running = true;
        public Thread thread;

        public HttpNotifier() {
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Clears running, then wakes the worker if it is waiting; a URL already taken still
         * finishes, but URLs left in the queue when the loop ends are not sent.
         */
        public void stop() {
            running = false;
            synchronized (urlQueue) {
                urlQueue.notify();
            }
        }

        /**
         * The notify wakes the worker if it is waiting on an empty queue.
         */
        public void enqueue(String s) {
            synchronized (urlQueue) {
                urlQueue.addLast(s);
                urlQueue.notify();
            }
        }

        @Override
        public void run() {
            System.out.println("httpNotify start");
            while (running) {
                String url = null;
                try {
                    synchronized (urlQueue) {
                        if (urlQueue.size()>0) {
                            url = urlQueue.removeFirst();
                        }
                        else {
                            // Woken by enqueue or stop; the loop then rechecks running before
                            // taking the next URL.
                            urlQueue.wait();
                        }
                    }
                }
                catch (Exception e) {}

                // url stays null after a wait, so only a URL actually taken from the queue is
                // sent.
                if (url != null) {
                    notifyUrl(url);
                }
            }
            System.out.println("httpNotify stop");
        }

        public final void notifyUrl(String url) {
            System.out.println("notify url " + url);
            AdaDownloader.httpNotify(url);
            System.out.println("notify ok");
        }
    }
}
