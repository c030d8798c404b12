/*
 * Runs a JDK HttpServer on a free loopback port. Its handler answers fixed bodies by path and
 * records the query, method and body of the latest request. The tests start transfers through
 * GameManager and poll getDownloadStatus until it leaves -2. They then check the data, JSON and
 * XML parsing, an upload with a signed query, zip extraction and script loading. The last test
 * swaps in its own asset zip with resource.map and a pak file, and restores AdaResource's static
 * fields afterwards.
 */
package engine7.game;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import engine7.adapter.AdaResource;
import engine7.common.Hasher;
import engine7.common.ObjVector;
import engine7.engine.GsConfig;
import engine7.engine.ScriptVm;
import engine7.engine.detail.ScriptObj;
import engine7.testutil.ScriptAsm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Downloads, uploads and scripts from a download, served on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTest {
    HttpServer server;
    /**
     * Written by the handler thread on each request and read once settle returns.
     */
    String query, method;
    byte[] posted;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            query = ex.getRequestURI().getRawQuery();
            method = ex.getRequestMethod();
            posted = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            byte[] body;
            try {
                // /none has no body and gets a 404; any path not listed echoes its raw query after
                // "got ".
                body = path.equals("/json") ? "{\"a\":\"x\",\"n\":3}".getBytes()
                    : path.equals("/xml") ? "<r><a>1</a><b>2</b></r>".getBytes()
                    : path.equals("/s.cs") ? new ScriptAsm().fn("Main_0").gkey("D").num(7).gset().undef().ret().build()
                    : path.equals("/z.zip") ? zip()
                    : path.equals("/none") ? null : ("got " + query).getBytes();
            } catch (Exception e) {
                // Checked exceptions from ScriptAsm or zip() cannot leave the handler lambda, so
                // they are wrapped.
                throw new RuntimeException(e);
            }
            // A length of -1 tells HttpServer no body follows.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * A zip with a single entry, d/a.txt, holding "A".
     */
    static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("d/a.txt"));
        zip.write("A".getBytes());
        zip.close();
        return bytes.toByteArray();
    }

    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read()) out.write(c);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts a download as a script does and polls its status once per frame until it settles. */
    static int fetch(GameManager gm, String url) throws Exception {
        gm.download(url);
        return settle(gm);
    }

    /**
     * Up to 300 polls 10 ms apart, about 3 s. -2 means still running; a finished transfer reports
     * its byte count, and the 404 reports -1.
     */
    static int settle(GameManager gm) throws Exception {
        for (int i = 0; i < 300; i++) {
            int status = gm.getDownloadStatus();
            if (status != -2) return status;
            Thread.sleep(10);
        }
        throw new AssertionError("download hangs");
    }

    @Test
    public void downloadTextJsonXml() throws Exception {
        GameManager gm = Booted.boot();
        gm.download(url("/t?x=1"));
        // The message goes out with the pending download, so the server sees it joined to the
        // query: x=1&a=2.
        gm.sendMessage("a=2", false);
        int status = settle(gm);
        assertEquals("got x=1&a=2", gm.getDispatcher().readText("UTF-8"));
        assertEquals(status, gm.getDownloadData().length);

        // The JSON body {"a":"x","n":3} is 15 bytes, so every successful fetch settles at 15.
        for (int i = 0; i < 40; i++) assertEquals(15, fetch(gm, url("/json")));   // polled in the frame of the call
        // Each JSON member comes back as a [name, value] pair, so index 1 holds the value.
        ObjVector json = gm.getDispatcher().parseJson("UTF-8").getAry();
        assertEquals("x", ((ScriptObj) ((ScriptObj) json.get(0)).getAry().get(1)).getStr());
        assertEquals(3, ((ScriptObj) ((ScriptObj) json.get(1)).getAry().get(1)).getNum());

        fetch(gm, url("/xml"));
        ObjVector xml = gm.getDispatcher().parseXml("UTF-8").getAry();
        // XML children come back in the same pair shape, and the second child, b, holds "2".
        assertEquals("2", ((ScriptObj) ((ScriptObj) xml.get(1)).getAry().get(1)).getStr());

        assertEquals(-1, fetch(gm, url("/none")));
    }

    @Test
    public void uploadSendsFileWithToken() throws Exception {
        GameManager gm = Booted.boot();
        // This key is appended to the signed part of the query before hashing.
        GsConfig.setString("UploadKey", "k");
        AdaResource.setFileContent("shot.png", new byte[] {1, 2, 3}, false);
        // download sets the target URL, and upload then posts the file there.
        gm.download(url("/up"));
        gm.upload("shot.png");
        settle(gm);
        assertEquals("POST", method);
        assertArrayEquals(new byte[] {1, 2, 3}, posted);
        String signed = query.substring(0, query.indexOf("&token="));
        assertTrue(signed.startsWith("size=3&time="));
        // The token is Hasher.hash of everything before "&token=" followed by the key. Here size=3
        // is the length of the 3-byte file.
        assertEquals(Hasher.hash(signed + "k"), query.substring(query.indexOf("&token=") + 7));
    }

    @Test
    public void unzipDeleteAndClearFiles() throws Exception {
        GameManager gm = Booted.boot();
        fetch(gm, url("/z.zip"));
        // Extraction into update/ removes the stored download.zip and exposes each entry as a
        // resource under its own path.
        assertTrue(gm.getDispatcher().extractDownload("update/"));
        assertFalse(AdaResource.fileIsExist("download.zip"));
        assertTrue(AdaResource.resourceIsExist("d/a.txt"));
        assertEquals("A", gm.readScript("d/a.txt"));
        // Resource lookup also covers the shipped assets, not only the patch folder.
        assertTrue(AdaResource.resourceIsExist("start.cs"));   // asset
        AdaResource.deleteFile("update/d/a.txt");
        assertFalse(AdaResource.resourceIsExist("d/a.txt"));
        // The resource/ folder is searched too, and clearDirectory empties it.
        AdaResource.setFileContent("resource/r.txt", new byte[1], false);
        AdaResource.clearDirectory("resource");
        assertFalse(AdaResource.resourceIsExist("r.txt"));
    }

    @Test
    public void aDownloadThatIsNoZipDoesNotExtract() throws Exception {
        GameManager gm = Booted.boot();
        fetch(gm, url("/json"));
        // A JSON body is no zip, so extraction reports false.
        assertFalse(gm.getDispatcher().extractDownload("update/"));
    }

    @Test
    public void scriptFromADownloadLoadsAndReads() throws Exception {
        GameManager gm = Booted.boot();
        fetch(gm, url("/s.cs"));
        // The downloaded bytes are saved into the patch folder so loadScript finds s.cs by its
        // bare name.
        AdaResource.setFileContent("update/s.cs", gm.getDownloadData(), false);
        assertTrue(gm.loadScript("s.cs"));
        assertEquals(7, ScriptVm.getGlobal("D").getNum());
        assertFalse(gm.loadScript("missing.cs"));
        // readScript decodes UTF-8, so the two-byte é comes back intact.
        AdaResource.setFileContent("resource/note.txt", "hé".getBytes("UTF-8"), false);
        assertEquals("hé", gm.readScript("note.txt"));
        // A missing text file yields null, where a missing script made loadScript return false.
        assertNull(gm.readScript("missing.txt"));
    }

    /** resource.map with a NNNN.pak, and the language folder, from the test's own asset zip (asset prefix "t"). */
    @Test
    public void resourceMapPakAndLanguage() throws Exception {
        ByteArrayOutputStream pak = new ByteArrayOutputStream(), map = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pak), m = new DataOutputStream(map);
        p.writeInt(4);                                       // x.fs at 0: a 4-byte length, then its text
        p.writeBytes("voidplain");                           // p.txt at 8, plain to the end
        TreeMap<Integer, Integer> rows = new TreeMap<>();    // path hash -> offset, in hash order
        rows.put("x.fs".hashCode(), 0);
        rows.put("p.txt".hashCode(), 8);
        // Each map row holds the path's String.hashCode, the number 7 matching 0007.pak, and the
        // offset into that pak.
        m.writeInt(rows.size());
        for (Map.Entry<Integer, Integer> row : rows.entrySet()) { m.writeInt(row.getKey()); m.writeInt(7); m.writeInt(row.getValue()); }
        // The zip stands in for an APK: its assets/t/ entries become assets under prefix t.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        Object[] files = {"resource.map", map.toByteArray(), "0007.pak", pak.toByteArray(), "en/p.txt", "lang".getBytes()};
        for (int i = 0; i < files.length; i += 2) { zip.putNextEntry(new ZipEntry("assets/t/" + files[i])); zip.write((byte[]) files[i + 1]); }
        zip.close();
        AssetManager assets = new AssetManager();                   // hidden framework API: assets of the zip alone
        assets.addAssetPath(apk.getPath());
        // Saved because AdaResource.context is static and later tests need the real one.
        Context app = AdaResource.context;
        AdaResource.context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
        try {
            // "t" selects the asset prefix used in the zip.
            AdaResource.initialize("t", "maptest");
            assertEquals("void", new String(readAll(AdaResource.getResourceContent("x.fs"))));
            assertEquals("plain", new String(readAll(AdaResource.getResourceContent("p.txt"))));
            // A name with neither a map row nor a file is reported absent.
            assertNull(AdaResource.getResourceContent("none.fs"));
            assertFalse(AdaResource.resourceIsExist("none.fs"));
            AdaResource.useLanguage("en");
            // Once "en" is in use, en/p.txt takes precedence over the pak entry of the same name.
            assertEquals("lang", new String(readAll(AdaResource.getResourceContent("p.txt"))));
        } finally {
            // Restored so later tests see the default assets with no map, prefix or language.
            AdaResource.context = app;
            AdaResource.resourceMap = null;
            AdaResource.assetPrefix = "";
            AdaResource.languageName = null;
        }
    }
}
