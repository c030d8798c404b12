/*
 * Bridges the script VM and the engine by handling each native call a script makes.
 * dispatchFunction picks a handler by the hash code of the function name and forwards the
 * arguments to rendering, audio, resources, networking, data storage, widgets and effect objects.
 * Most handlers write their answer into the single shared resultObj, so a caller must read it
 * before the next dispatch. Bytes downloaded through GsManager feed the text, XML, JSON, file and
 * unzip readers, which turn documents into nested ScriptObj arrays. startScene, stopScene,
 * pauseScene and resumeScene manage the one current ScriptVm, and drawCustom carries out
 * DrawCommand objects chosen by their target string.
 */
package engine7.engine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.Base64;
import engine7.common.HashMap;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.common.ObjectEquality;
import engine7.engine.detail.DrawCommand;
import engine7.engine.detail.ScriptEntry;
import engine7.engine.detail.ScriptObj;
import engine7.engine.detail.VideoMemory;
import engine7.extend.BaseEffect;
import engine7.extend.Camera;
import engine7.extend.ScriptDataStore;
import engine7.extend.FrameAnimation;
import engine7.extend.NavMesh;
import engine7.extend.Pickable;
import engine7.extend.DistanceEffect;
import engine7.extend.SpriteAnimation;
import engine7.extend.TextBlock;
import engine7.extend.TextureRef;
import engine7.extend.TimerEffect;
import engine7.extend.Widget;
import engine7.ext.Matrix;
import engine7.ext.Vector3;
import engine7.shader.EffectShader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * 脚本调度器实现类
 */
public class ScriptDispatcher {

    /**
     * The scene VM created by startScene; it stays null until the first start. The lifecycle
     * methods and callPageFunction all test for null before using it, and the stop and call paths
     * also test isAlive.
     */
    public ScriptVm     currentScene;
    /**
     * Reusable holder for return values. Cases that return a value write into this one object and
     * return it, so whatever a script got back is overwritten by the next call that fills it.
     * Cases that return null leave its content untouched.
     */
    public ScriptObj    resultObj        = new ScriptObj();
    /**
     * Source of download data, script loading, view host, network, scale and offset used
     * throughout the dispatcher.
     */
    public GsManager    gsManager;

    /** 全局临时对象池（多处复用） */
    public static ObjVector       sharedVector = new ObjVector();
    /**
     * sharedList is the output buffer for fillList, fillVector and the widget-bounds case and is
     * cleared at the start of each use. Because resultObj may point at it, the next such call
     * changes an array a script already received.
     */
    public static ObjVector       sharedList   = new ObjVector();
    /**
     * sharedNums collects the raw geometry numbers from an effect before they are converted into
     * sharedList.
     */
    public static NumVector       sharedNums   = new NumVector();
    /**
     * Scratch vector for matrix scale, translation and rotation and for fetched points; its
     * contents hold only until the next case that writes into it.
     */
    public static Vector3         tmpVector    = new Vector3();

    /** 构造并注入 GsManager 以访问底层能力 */
    public ScriptDispatcher(GsManager gsManager) {
        this.gsManager   = gsManager;
    }

    /**
     * 启动脚本，并执行
     * @param scenePath 启动脚本文件
     */
    public final void startScene(String scenePath, int depth, int stackSize, int varCount) {
        // A live scene is terminated first so the old VM does not keep running alongside the new
        // one. The new VM then takes its place with the given depth, stack and variable sizes.
        if (currentScene != null && currentScene.isAlive()) currentScene.terminate();
        currentScene = ScriptVm.spawn(this, depth, stackSize, varCount, false);
        // The script is loaded only after currentScene has been replaced, so calls such as
        // callPageFunction reach the new VM.
        currentScene.loadScript(scenePath);
    }
    
    /**
     * 停止脚本并释放资源
     */
    public final void stopScene() {
        // The reference is kept after terminate, so a second stop sees isAlive false and does
        // nothing.
        if (currentScene != null && currentScene.isAlive()) currentScene.terminate();
    }

    /**
     * 暂停脚本执行
     */
    public final void pauseScene() {
        // Suspends only when the scene is not already suspended, so repeated pause calls have no
        // further effect.
        if (currentScene != null && !currentScene.isSuspended()) currentScene.suspend();
    }
    
    /**
     * 恢复脚本执行
     */
    public final void resumeScene() {
        // Resumes only a suspended scene; a running scene is left as is.
        if (currentScene != null && currentScene.isSuspended()) currentScene.resume();
    }

    /**
     * 读文本数据
     * @return 数据
     */
    public final String readText(String codeType) {
        try {
            // Decodes the whole download buffer with the named charset. An unknown charset or a
            // missing buffer throws here, which prints the stack trace and returns null instead of
            // passing the exception on.
            return new String(gsManager.getDownloadData(), codeType);
        } 
        catch(Exception e) {
            e.printStackTrace(System.out);
            return null;
        }  
    }

    /**
     * 把下载的内容保存到文件并解压
     */
    public final boolean extractDownload(String basePath) {
        try {
            // The download is first written to a fixed file name and then unpacked into basePath,
            // so two extractions must not overlap.
            AdaResource.setFileContent("download.zip", gsManager.getDownloadData(), false);
            AppInfo.unzip("download.zip", basePath);
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
        finally {
            // The finally block deletes the temporary archive whether unzip succeeded or threw, so
            // the next call starts without a leftover file.
            AdaResource.deleteFile("download.zip");
        }
        return true;
    }

    /**
     * 加载指定脚本，成功会返回true
     * @param script 要加载的脚本
     */
    public final boolean loadScript(String script) {
        // Delegates to GsManager; the boolean says whether the script was loaded.
        return gsManager.loadScript(script);
    }

    /**
     * 读取脚本内容
     * @return 数据
     */
    public final String readScript(String script) {
        // Returns whatever GsManager reads; the dispatch case that uses it treats null as "not
        // found" and clears resultObj.
        return gsManager.readScript(script);
    }    
    
    /**
     * 读XML数据
     * @param codeType 文字编码
     * @return 数据
     */
    public final ScriptObj parseXml(String codeType) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(gsManager.getDownloadData());
            InputSource    inputSource = new InputSource(stream);
            // The encoding is set on the InputSource so the parser decodes the downloaded bytes
            // with codeType.
            inputSource.setEncoding(codeType);
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // xmlElementToScriptObj returns [name, children-or-text]; taking index 1 gives the
            // root's child list, so <r><a>1</a></r> becomes [[a, 1]]. The cast and getAry assume
            // the root has child elements.
            ObjVector result = ((ScriptObj)xmlElementToScriptObj(reader.read(inputSource).getRootElement()).getAry().get(1)).getAry();
            return new ScriptObj(result);
        } 
        catch(Exception e) {
            // Any exception from reading, parsing or converting is printed and null is returned to
            // the caller.
            e.printStackTrace(System.out);
            return null;
        }  
    }

    /**
     * 读JSON数据
     * @param codeType 文字编码
     * @return 数据
     */
    public final ScriptObj parseJson(String codeType) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(gsManager.getDownloadData());
            // The bytes are decoded with codeType before Gson sees them.
            InputStreamReader reader = new InputStreamReader(stream, codeType);
            Gson    gson   = new Gson();
            // The top-level JSON value must be an object; an array or primitive root makes Gson
            // throw, and empty input yields null, whose conversion throws. Both end in the catch
            // and return null.
            JsonObject obj = gson.fromJson(reader, JsonObject.class);
            return jsonObjectToScriptObj(obj);
        } 
        catch(Exception e) {
            e.printStackTrace(System.out);
            return null;
        }  
    }
    
    /**
     * 生成效果实例的几何数据并写入结果
     * @param e 效果实例
     * @param frame 帧号，为负数时使用当前帧
     * @param elapsedSec 已进行时间，为负数时使用当前值
     */
    public final void fillList(BaseEffect e, int frame, int elapsedSec) {        
        // Both buffers are the shared static pools, cleared before each use, so the array placed
        // in resultObj is valid only until the next fill or bounds query.
        NumVector geometry = sharedNums; ObjVector result = sharedList; 
        geometry.clear();
        result.clear();

        if (frame  < 0) frame  = e.frame;
        // elapsedSec is multiplied by 100 into the effect's own elapsed unit, so 3 becomes 300. A
        // negative value reads e.elapsed directly, which is already in that unit.
        int elapsed = (elapsedSec < 0) ? e.elapsed : elapsedSec * 100;
        // The last argument is true only when the caller supplied a time, so appendGeometryEx
        // knows whether elapsed came from the effect or from the caller.
        e.appendGeometryEx(geometry, frame, elapsed, elapsedSec >= 0);
        // An empty geometry clears resultObj instead of returning an empty array.
        if (geometry.size() > 0) {
            AppInfo.toObjVector(geometry, result);
            resultObj.setAry(result);
        } else {
            resultObj.clear();
        }
    }

    /**
     * 调用page定义的函数
     * @param func 函数名字
     * @param args 参数列表
     * @return 返回值
     */
    public final ScriptObj callPageFunction(String func, ScriptObj[] args) {
        // A missing or finished scene is reported as NullPointerException, which propagates to the
        // caller; the sort comparator below meets this mid-sort if the scene is gone.
        if (currentScene == null || !currentScene.isAlive()) throw new NullPointerException();
        return currentScene.invoke(func, args);
    }

    /**
     * 生成效果实例的几何数据并写入结果
     * @param e 效果实例
     * @param frame 帧号，为负数时使用当前帧
     * @param elapsedSec 已进行时间，为负数时使用当前值
     */
    public final void fillVector(BaseEffect e, int frame, int elapsedSec) {        
        NumVector geometry  = sharedNums; 
        ObjVector result  = sharedList;

        geometry.clear();
        result.clear();

        if (frame < 0) frame = e.frame;
        int elapsed = (elapsedSec < 0) ? e.elapsed : elapsedSec * 100;
        // Same steps as fillList, except that appendGeometry is called without the flag telling
        // whether a time was supplied.
        e.appendGeometry(geometry, frame, elapsed);
        if (geometry.size() > 0) {
            AppInfo.toObjVector(geometry, result);
            resultObj.setAry(result);
        } else {
            resultObj.clear();
        }
    }

    /**
     * 调用指定的脚本函数，按函数名的哈希值分派
     * @param vm 脚本虚拟机
     * @param func 函数名称
     * @param args 参数列表
     * @return 执行的结果
     */
    public ScriptObj dispatchFunction(ScriptVm vm, String func, ScriptObj[] args) {        
        // Cases are keyed by String.hashCode of the function name, and the name itself is never
        // compared. Argument count and types are not checked: a missing argument throws
        // ArrayIndexOutOfBoundsException and a wrong object type throws ClassCastException, both
        // passing back to the VM. Cases returning null produce no value; the rest return
        // resultObj.
        switch(func.hashCode()) {
        case -2103450959:
            // Emits a custom render command tagged "fillRange" carrying the object and five
            // numbers; the two trailing zeros fill slots this command does not use.
            RenderController.emitCustom("fillRange", args[0].getObj(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
                    args[4].getNum(), args[5].getNum(), 0, 0);
            return null;
        case -2090648763:
            // The second number is a length, not an end index: start 2, length 3 on "abcdefg"
            // gives "cde". A range outside the string throws StringIndexOutOfBoundsException.
            resultObj.setStr(args[0].getStr().substring(args[1].getNum(), args[1].getNum() + args[2].getNum()));
            return resultObj;
        case -2078359409:
            try {
                // Percent-decodes as UTF-8. A malformed escape such as a lone % throws
                // IllegalArgumentException, which clears resultObj instead of failing the call.
                resultObj.setStr(URLDecoder.decode(args[0].getStr(), "UTF-8"));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case -2055969700:
            resultObj.setObj(new FrameAnimation(args[0].getStr(), args[1].getNum()));
            return resultObj;
        case -2055444833:
            RenderController.emitStartMask();
            return null;
        case -2055247305:
            AppInfo.saveData(args[0].getNum());
            return null;
        case -2055247304:
            AppInfo.installData(args[0].getNum(), args[1].getNum());
            return null;
        case -2011758053:
            // Starts a download. The bytes read later by the text, XML, JSON, unzip and
            // save-to-file cases all come from gsManager.getDownloadData, and the status case
            // below reports progress.
            gsManager.download(args[0].getStr());
            return null;
        case -2001811379: {
            // The separator goes through escapeRegex so characters such as "." are matched as
            // themselves: splitting "a.b.c" on "." gives [a, b, c]. String.split drops trailing
            // empty strings, so "a,b,," gives two parts.
            String[] parts = args[0].getStr().split(escapeRegex(args[1].getStr()));
            ObjVector elements = new ObjVector(parts.length + 1);
            for(int i = 0; i < parts.length; i++)
                elements.append(new ScriptObj(parts[i]));
            resultObj.setAry(elements);
            return resultObj;
        }
        case -1990479772:
            RenderController.emitSetOptions(args[0].getBol(), args[1].getBol());
            return null;
        case -1980250942:
            RenderController.captureViewMatrix();
            return null;
        case -1966667477:
            resultObj.setNum(AppInfo.checkData(args[0].getNum()));
            return resultObj;
        case -1966667476:
            resultObj.setNum(AppInfo.checkDataRange(args[0].getNum(), args[1].getNum()));
            return resultObj;
        case -1934672952: {
            Widget widget = (Widget) args[0].getObj();
            RenderController.emitWidget(widget, 0, 0);
            // The widget is emitted for drawing before its touch state is read. handleTouch
            // receives whether the VM can currently run, and the number it returns is the result.
            resultObj.setNum(widget.handleTouch(vm.canRun()));            
            return resultObj;
        }        
        case -1934672950: {
            Widget widget = (Widget) args[0].getObj();
            // Same as the previous case but with an explicit x and y offset for the emitted
            // widget.
            RenderController.emitWidget(widget, args[1].getNum(), args[2].getNum());
            resultObj.setNum(widget.handleTouch(vm.canRun()));            
            return resultObj;
        }
        case -1927375778:
            // selectSpace receives 2n+1 here and 2n in the matching case below, so one integer
            // carries both the index and a one-bit variant: index 3 becomes 7 here and 6 there.
            RenderController.selectSpace(args[0].getNum() * 2 + 1, args[1].getStr());            
            return null;
        case -1921341406:
            gsManager.setActive(false); 
            return null;
        case -1905666138:
            // The one-argument form passes true as the second flag; the next case lets the script
            // choose it.
            MusicTrack.play(args[0].getStr(), true);
            return null;
        case -1905666137:
            MusicTrack.play(args[0].getStr(), args[1].getBol());
            return null;
        case -1873562991:
            ((DistanceEffect) args[0].getObj()).setKeys(args[1].getAry());
            return null;
        case -1846236208:
            Widget.releaseFocus();
            return null;
        case -1840651903:
            // Translation with z defaulting to 0. This pair passes true as the last flag; the
            // otherwise identical pair further down passes false.
            RenderController.emitTranslateScaled(args[0].getNum(), args[1].getNum(), 0, true);
            return null;
        case -1840651902:
            RenderController.emitTranslateScaled(args[0].getNum(), args[1].getNum(), args[2].getNum(), true);
            return null;
        case -1794594775:
            RenderController.emitDrawPolyline(args[0].getAry(), true);
            return null;
        case -1759097887:
            RenderController.emitDrawRect(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), true);
            return null;
        case -1746358411: {
            // Converts the last raw touch X into script coordinates by removing the view offset
            // and dividing by the scale: raw 250 with offset 10 and scale 2 gives 120. The
            // raw-value cases further down skip this conversion.
            resultObj.setNum(Math.round((TouchQueue.getLastX() - gsManager.getOffsetX()) / gsManager.getScale()));
            return resultObj;
        }
        case -1746357450: {
            // Same conversion for the Y axis, using the Y offset.
            resultObj.setNum(Math.round((TouchQueue.getLastY() - gsManager.getOffsetY()) / gsManager.getScale()));
            return resultObj;
        }
        case -1740089500:
            ((Widget)args[0].getObj()).setResource(args[1].getStr(), args[2].getNum());
            return null;
        case -1706595569:
            gsManager.viewHost.showWebView(args[0].getStr(), args[1].getStr());
            return null;
        case -1700757820:
            ((BaseEffect)(args[0].getObj())).setArgs(args[1].type() == 0 ? null : (ObjVector) args[1].getObj());
            return null;
        case -1590243855:
            AdaResource.useLanguage(args[0].getStr());
            return null;
        case -1560965522:
            RenderController.selectSpace(args[0].getNum() * 2, args[1].getStr());            
            return null;
        case -1554351113:
            NavMesh.load(args[0].getStr());
            return null;
        case -1545521604: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            // update's boolean becomes the result; unlike the render-and-update cases, nothing is
            // drawn first.
            resultObj.setBol(effect.update());
            return resultObj;
        }
        case -1538362817:
            RenderController.emitStopMask();
            return null;
        case -1478424481:
            resultObj.setObj(new SpriteAnimation(args[0].getStr(), args[1].getNum()));
            return resultObj;
        case -1469125751:
            // Only the second argument is read; the first is ignored.
            RenderController.emitSetAddBlend(args[1].getBol());
            return null;
        case -1454060139:
            // Numeric status of the download started by the download case.
            resultObj.setNum(gsManager.getDownloadStatus());
            return resultObj;
        case -1393179633: {
            String result = gsManager.viewHost.getViewData();
            if (result == null) {
                resultObj.clear();
            } else {
                // Every $ becomes # and every newline becomes the two characters /n; replaceAll
                // needs \\$ because a bare $ is a regex anchor. The other view-data case further
                // down returns the string unchanged.
                result = result.replaceAll("\\$", "#").replaceAll("\n", "/n");
                resultObj.setStr(result);
            }
            return resultObj;
        }
        case -1378018409:
            // Selects nodes from the current render state with three numbers and returns them as
            // an array.
            resultObj.setAry(AppInfo.selectNodes(RenderController.getCurrentState(), args[0].getNum(), args[1].getNum(), args[2].getNum()));
            return resultObj;
        case -1358282018:
            gsManager.viewHost.hideInputView();
            return null;
        case -1347213752: {
            Matrix mat = ((Matrix) (args[0].getObj()));

            mat.getScale(tmpVector);
            // The scale is multiplied by 100 before rounding, so scripts get fixed-point values: a
            // scale of 1.25 is written as 125. The translation and rotation cases below write
            // their values without this factor.
            tmpVector.mult(100f);

            // Writes x, y and z into the referenced array starting at the given position, growing
            // the array if needed.
            writeVector3(tmpVector, args[1].getRef().getAry(), args[2].getNum());
            return null;
        }
        case -1320569657:
            ScriptDataStore.select(args[0].getStr());
            return null;
        case -1249449123:
            // Rotation about the z axis (0, 0, 1) when no axis is given. This pair passes false as
            // the last flag; the pair further down passes true.
            RenderController.emitRotate(args[0].getNum(), 0, 0, 1, false);
            return null;
        case -1249449120:
            RenderController.emitRotate(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), false);
            return null;
        case -1233137423:
            resultObj.setNum(gsManager.getAxisX());
            return resultObj;
        case -1233136462:
            resultObj.setNum(gsManager.getAxisY());
            return resultObj;
        case -1233135501:
            resultObj.setNum(gsManager.getAxisZ());
            return resultObj;
        case -1232834732:
            // Sends a packet with three numbers and a ScriptObj payload; the boolean reports
            // whether sending succeeded.
            resultObj.setBol(gsManager.sendPacket(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3]));
            return resultObj;
        case -1225625973:
            RenderController.emitTranslateScaled(args[0].getNum(), args[1].getNum(), 0, false);
            return null;
        case -1225625972:
            RenderController.emitTranslateScaled(args[0].getNum(), args[1].getNum(), args[2].getNum(), false);
            return null;
        case -1223786435: {
            // A script that cannot be read clears resultObj instead of returning null to the VM.
            String script = readScript(args[0].getStr());
            if (script != null) {
                resultObj.setStr(script);
            } else {
                resultObj.clear();
            }
            return resultObj;
        }
        case -1220648455:
            gsManager.setLoading(args[0].getBol());
            return null;
        case -1172673532:
            // Creates a HashMap with the given number as its constructor argument; the map cases
            // below put, get, remove, clear, count and list its entries.
            resultObj.setObj(new HashMap(args[0].getNum()));
            return resultObj;
        case -1163155950:
            // Full restart: pending work is cancelled, render state is reset and two buffer swaps
            // are skipped, then the caches of animations, composites, modules, music, particles,
            // data tables, scripts and video memory are released before restartGame runs.
            GsManager.cancelPending();
            RenderController.resetState();
            gsManager.renderView.skipSwap(2);
            Animation.clearCache();
            Composite.clearCache();
            ResourceModule.clearCache();
            MusicTrack.releaseAll();
            ParticleSystem.flushCache();
            DataTable.clearCache();
            ScriptVm.flushCache();
            VideoMemory.evictAll();
            gsManager.restartGame();
            return null;
        case -1163155948:
            GsManager.cancelPending();
            RenderController.resetState();
            gsManager.renderView.skipSwap(2);
            Animation.clearCache();
            Composite.clearCache();
            ResourceModule.clearCache();
            MusicTrack.releaseAll();
            ParticleSystem.flushCache();
            DataTable.clearCache();
            ScriptVm.flushCache();
            VideoMemory.evictAll();
            // Same teardown as the restart case, but instead of restarting it reinitializes
            // resources with two new strings, reinitializes ScriptVm and reloads. The teardown
            // comes first, so nothing cached under the old resource settings survives.
            AdaResource.initialize(args[0].getStr(), args[1].getStr());
            ScriptVm.reinitialize();
            gsManager.reload();
            return null;
        case -1146323782:
            // With no position given, the pickable is emitted at 0, 0, 0.
            RenderController.emitPickable((Pickable) args[0].getObj(), 0, 0, 0);
            return null;
        case -1146323779:
            RenderController.emitPickable((Pickable) args[0].getObj(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case -1142564935:
            AdaResource.deleteFile(args[0].getStr());
            return null;
        case -1135134035:
            // The second argument is passed as a ScriptObj rather than being read as a string or
            // number.
            resultObj.setObj(new TextBlock(args[0].getStr(), args[1], args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum()));
            return resultObj;
        case -1135134032:
            resultObj.setObj(new TextBlock(args[0].getStr(), args[1].getStr(), args[2], args[3].getNum(), args[4].getNum(), args[5].getNum(), args[6].getNum(), args[7].getNum(), args[8].getNum()));
            return resultObj;
        case -1091333471:
            // Writes the downloaded bytes to the given path; the boolean is false when writing
            // threw.
            resultObj.setBol(saveFile(gsManager.getDownloadData(), args[0].getStr()));
            return resultObj;
        case -1042738811:
            // The no-argument form passes 0, 0 with width and height of -1.
            RenderController.emitClipRect(0, 0, -1, -1);
            return null;
        case -1004558794:
            gsManager.viewHost.showVideoView(args[0].getStr(), args[1].getBol());
            return null;
        case -991651026:
            // Fixed UTF-8 decoding of the download; null on failure.
            resultObj.setStr(readText("UTF-8"));
            return resultObj;
        case -988292331:
            // The XML root's child list, or the null returned when parsing failed.
            resultObj.set(parseXml("UTF-8"));
            return resultObj;
        case -986560608:
            resultObj.setBol(extractDownload(args[0].getStr()));
            return resultObj;
        case -967483636:
            // JSON objects arrive as arrays of [key, value] pairs, as built by
            // jsonObjectToScriptObj.
            resultObj.set(parseJson("UTF-8"));
            return resultObj;
        case -950088683:
            resultObj.setObj(new TimerEffect(args[0].getStr()));
            return resultObj;
        case -943415345:
            RenderController.emitPushMatrix();
            return null;
        case -937950537:
            try {
                resultObj.setStr(URLEncoder.encode(args[0].getStr(), "UTF-8"));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case -933553187:
            // The last two numbers are multiplied by 1000 before they are passed on: 5 becomes
            // 5000.
            gsManager.connect(args[0].getStr(), args[1].getNum(), args[2].getNum() * 1000, args[3].getNum() * 1000);
            return null;
        case -903520643:
            ((BaseEffect)(args[0].getObj())).setElapsed(args[1].getNum() * 100);
            return null;
        case -897212306:
            RenderController.emitCustom("preloadAnimation", Animation.get(args[0].getStr()), args[1].getNum(), 0, 0, 0, 0, 0, 0);
            return null;
        case -894746414:
            // Square root rounded to nearest: 10 gives 3, 12 gives 3 (3.46) and 13 gives 4 (3.61).
            // A negative input makes NaN, which Math.round turns into 0.
            resultObj.setNum(Math.round((float) Math.sqrt(args[0].getNum())));
            return resultObj;
        case -891845361:
            // The two-argument form passes 25600 as the third value and false as the flag; the
            // pair further down with true passes 100.
            RenderController.emitScale(args[0].getNum(), args[1].getNum(), 25600, false);
            return null;
        case -891845360:
            RenderController.emitScale(args[0].getNum(), args[1].getNum(), args[2].getNum(), false);
            return null;
        case -863633313:
            // True when ScriptDataStore has a selected name, which the select case sets.
            resultObj.setBol(ScriptDataStore.selectedName != null);
            return resultObj;
        case -831972148:
            RenderController.emitFillColor(args[0].getNum(), args[1].getNum(), args[2].getNum());
            return null;
        case -816500179: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            resultObj.setNum(effect.getFrame());
            return resultObj;
        }
        case -816175512:
            gsManager.viewHost.hideWebView();
            return null;
        case -807672899:
            // Searches from the given index; a missing substring gives -1.
            resultObj.setNum(args[0].getStr().indexOf(args[1].getStr(), args[2].getNum()));
            return resultObj;
        case -804281613:
            resultObj.setNum(AppInfo.countData());
            return resultObj;
        case -799101026:
            RenderController.getCurrentState().setFov(args[0].getNum());
            return null;
        case -788613009:
            try {
                // The decoded bytes become a String with the platform default charset, whereas the
                // encode case takes UTF-8 bytes.
                resultObj.setStr(new String(Base64.decode(args[0].getStr())));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case -785566502:
            Widget.setPending(args[0].getStr(), args[1].getNum());
            return null;
        case -764115704:
            ((Widget)args[0].getObj()).setDisabled(!args[1].getBol());
            return null;
        case -749990975:
            ((HashMap)args[0].getObj()).clear();
            return null;
        case -719616053:
            RenderController.emitSetLabel(args[0].getStr());
            return null;
        case -705675979:
            RenderController.emitDrawLine(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case -693133939: {
            // The sizes are read before startScene, because startScene terminates the current
            // scene and replaces currentScene. sizes[0..2] feed depth, stackSize and
            // varCount in that order.
            int[] sizes = currentScene.getSizes();
            // Same teardown steps as a reload, and the loading indicator is turned on before the
            // new scene script starts.
            GsManager.cancelPending();
            RenderController.resetState();
            gsManager.renderView.skipSwap(2);
            gsManager.setLoading(true);
            gsManager.getDispatcher().startScene(args[0].getStr(), sizes[0], sizes[1], sizes[2]);
            return null;
        }
        case -692565051:
            // atan2 takes (y, x) and the result is in 1/256-degree units: atan2(1, 1) is 45
            // degrees, returned as 11520.
            resultObj.setNum(Math.round((float)(Math.toDegrees(Math.atan2(args[0].getNum(), args[1].getNum())) * 256)));
            return resultObj;
        case -663360961:
            // The first number selects a table path, the second an item and the boolean is passed
            // through; the loaded value replaces resultObj's content.
            resultObj.set(DataTable.loadItem(DataTable.tablePath(args[0].getNum()), args[1].getNum(), args[2].getBol()));
            return resultObj;
        case -663360960:
            // Like the previous case, but the item is loaded into the referenced array given as
            // the third argument.
            resultObj.set(DataTable.loadItemInto(DataTable.tablePath(args[0].getNum()), args[1].getNum(), args[2].getRef().getAry(), args[3].getBol()));
            return resultObj;
        case -546811362:
            ((BaseEffect)(args[0].getObj())).setVisible(args[1].getBol());
            return null;
        case -463879139:
            resultObj.setBol(NavMesh.contains(args[0].getNum(), args[1].getNum()));
            return resultObj;
        case -455417496: {
            // Both pattern and replacement pass through escapeRegex. In a replacement only \ and $
            // are special, so the other added backslashes are consumed: replacing "." with "-" in
            // "x.y" gives "x-y", and a $ in the replacement stays a literal $.
            String pattern = escapeRegex(args[1].getStr());
            String replacement = escapeRegex(args[2].getStr());
            resultObj.setStr(args[0].getStr().replaceAll(pattern, replacement));
            return resultObj;
        }
        case -453520785:
            // The translation is written with plain rounding, with no factor of 100.
            writeVector3(((Matrix)args[0].getObj()).getTranslation(tmpVector), args[1].getRef().getAry(), args[2].getNum());
            return null;
        case -381918848:
            RenderController.emitDrawRect(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), false);
            return null;
        case -371987544:
            // The rotation is also written with plain rounding.
            writeVector3(((Matrix)args[0].getObj()).getRotation(tmpVector), args[1].getRef().getAry(), args[2].getNum());
            return null;
        case -371755118:
            // Layer 1 is used when no layer is given.
            RenderController.emitLayer(1);
            return null;
        case -371755117:
            RenderController.emitLayer(args[0].getNum());
            return null;
        case -371755115:
            RenderController.setClearColor(args[0].getNum(), args[1].getNum(), args[2].getNum());
            return null;
        case -342368482: {
            TextureRef ref = (TextureRef) args[0].getObj();
            // The texture's resource and mode come from the TextureRef; the string and three
            // numbers come from the script.
            RenderController.emitString(ref.getResource(), args[1].getStr(), ref.mode, args[2].getNum(), args[3].getNum(), args[4].getNum());
            return null;
        }
        case -318620366:
            gsManager.upload(args[0].getStr());
            return null;
        case -299064051:
            RenderController.emitFontStyle(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case -295214299:
            RenderController.resetState();
            // The named page function is called with no arguments between the render-state reset
            // and a forced repaint; with no live scene it throws NullPointerException.
            callPageFunction(args[0].getStr(), null);
            gsManager.renderView.forcePaint();
            return null;
        case -277064392:
            RenderController.emitPopMatrix();
            return null;
        case -247726135:
            resultObj.setNum(DataTable.countItems(DataTable.tablePath(args[0].getNum())));
            return resultObj;
        case -211015951:
            MusicTrack.stop(args[0].getStr());
            return null;
        case -210896415:
            // Skips four buffer swaps here, where the restart and reload paths skip two.
            gsManager.renderView.skipSwap(4);
            gsManager.exitGame();
            return null;
        case -185436287:
            resultObj.setObj(new Widget(args[0].getStr(), args[1].getNum()));
            return resultObj;
        case -185436286:
            resultObj.setObj(new Widget(args[0].getNum(), args[1].getNum(), args[2].getNum()));
            return resultObj;
        case -169624391:
            // fetchPoint fills tmpVector. When it returns false the X value is divided by the
            // scale before rounding; when true it is used as is.
            if (!RenderController.fetchPoint(tmpVector)) tmpVector.x /= gsManager.getScale();
            resultObj.setNum(Math.round(tmpVector.x));
            return resultObj;
        case -169623430:
            if (!RenderController.fetchPoint(tmpVector)) tmpVector.y /= gsManager.getScale();
            resultObj.setNum(Math.round(tmpVector.y));
            return resultObj;
        case -136516174:
            // The three TextureRef constructors differ only in the numbers and flag: this one
            // gives a frame and passes 0 and false.
            resultObj.setObj(new TextureRef(args[0].getStr(), args[1].getNum(), 0, false));
            return resultObj;
        case -73412601:
            ((TextBlock)args[0].getObj()).attach(vm, args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum());
            return null;
        case -61787980:
            // Passing -1 for both means the effect's current frame and current elapsed time.
            fillList((BaseEffect)(args[0].getObj()), -1, -1);
            return resultObj;
        case -61787978:
            fillList((BaseEffect)(args[0].getObj()), args[1].getNum(), args[2].getNum());
            return resultObj;
        case -40305075:
            RenderController.emitRotate(args[0].getNum(), 0, 0, 1, true); 
            return null;
        case -40305072:
            RenderController.emitRotate(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), true); 
            return null;
        case -9374001:
            gsManager.viewHost.hideVideoView();
            return null;
        case 1437104:
            resultObj.clear();
            // resultObj is cleared first so a failed pick returns an empty value rather than the
            // previous result. On success the path is written into the referenced array, and the
            // number exportPath returns becomes the result.
            if (NavMesh.pickPath(0.0F, 0.0F, 0.0F, false)) {
                resultObj.setNum(NavMesh.exportPath(args[0].getRef()));
            }
            return resultObj;
        case 1437107:
            resultObj.clear();
            if (NavMesh.pickPath(args[0].getNum(), args[1].getNum(), args[2].getNum(), true)) {
                resultObj.setNum(NavMesh.exportPath(args[3].getRef()));
            }
            return resultObj;
        case 1437109:
            // findPath's own result is not checked; exportPath runs in every case.
            NavMesh.findPath(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum());
            resultObj.setNum(NavMesh.exportPath(args[5].getRef()));
            return resultObj;
        case 47615854:
            resultObj.setObj(ScriptEntry.upsert((ObjVector) args[0].getObj(), args[1].getStr(), args[2].getStr()));
            return resultObj;
        case 47615856:
            resultObj.setObj(ScriptEntry.upsert((ObjVector) args[0].getObj(), args[1].getStr(), args[2].getNum(), args[3].getStr(), args[4].getNum()));
            return resultObj;
        case 69312342: {
            resultObj.clear();
            // Returns the key of the picked object, or leaves resultObj cleared when nothing was
            // picked.
            Pickable pick = Pickable.pick();
            if (pick != null) resultObj.setNum(pick.key);
            return resultObj;
        }
        case 70773923:
            RenderController.emitCaptureNavMatrices();
            return null;
        case 81078048: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            // Renders at the origin, then calls update, whose boolean is the result; the next two
            // cases add x, y and z offsets.
            effect.render(vm, 0, 0, 0);
            resultObj.setBol(effect.update());
            return resultObj;
        }
        case 81078050: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            effect.render(vm, args[1].getNum(), args[2].getNum(), 0);
            resultObj.setBol(effect.update());
            return resultObj;
        }
        case 81078051: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            effect.render(vm, args[1].getNum(), args[2].getNum(), args[3].getNum());
            resultObj.setBol(effect.update());
            return resultObj;
        }
        case 94848889:
            // Input is in 1/256-degree units and the output is scaled by 256: 15360 (60 degrees)
            // gives cos 0.5, returned as 128.
            resultObj.setNum(Math.round((float)(Math.cos(Math.toRadians(args[0].getNum() * ((float)1/256))) * 256)));
            return resultObj;
        case 103696816:
            resultObj.setStr(AppInfo.encodeText(args[0].getStr()));
            return resultObj;
        case 109441674:
            // Same units as the cosine case: 7680 (30 degrees) gives sin 0.5, returned as 128.
            resultObj.setNum(Math.round((float)(Math.sin(Math.toRadians(args[0].getNum() * ((float)1/256))) * 256)));
            return resultObj;
        case 123695623:
            RenderController.emitClipRect(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 142479327:
            ScriptDataStore.setValue(args[0].getStr(), args[1]);
            return null;
        case 153060575:
            // Presence is tested by comparing the stored value with null, so a key whose stored
            // value is null reads as absent.
            resultObj.setBol(ScriptDataStore.getValue(args[0].getStr()) != null);
            return resultObj;
        case 157235680:
            gsManager.sendMessage(args[0].getStr(), false);
            return null;
        case 186000466:
            AppInfo.syncData(args[0].getNum());
            return null;
        case 188061737: {
            ObjVector vector  = args[0].getAry();
            // Sorts the array in place over its full range. Each comparison calls back into the
            // page function named by the second argument, which must return a boolean.
            vector.mergeSort(0, vector.size(), new ScriptComparator(args[1].getStr()));
            return null;
        }
        case 198845768:
            RenderController.getCurrentState().applyTo((SpriteAnimation)(args[0].getObj()));
            return null;
        case 207089077:
            resultObj.setNum(AppInfo.queryData());
            return resultObj;
        case 212506438:
            RenderController.emitColor(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 246106838:
            resultObj.setAry(RenderController.getCurrentState().toScriptArray());
            return resultObj;
        case 263664210:
            AdaResource.clearDirectory(args[0].getStr());
            return null;
        case 271150167: {
            TextureRef ref = (TextureRef) args[0].getObj();
            // The boolean is passed on as 1 or 0, alongside the texture's resource and mode.
            RenderController.emitDrawNumber(ref.getResource(), args[1].getNum(), args[2].getBol() ? 1 : 0, ref.mode, args[3].getNum(), args[4].getNum(),
                    args[5].getNum());
            return null;
        }
        case 271926859: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            // Duration is multiplied by 0.01 and truncated, so 250 becomes 2; the set-frame cases
            // further down return the unscaled duration.
            resultObj.setNum((int) (effect.getDuration() * 0.01F));
            return resultObj;
        }
        case 305246605:
            fillVector((BaseEffect)(args[0].getObj()), -1, -1);
            return resultObj;
        case 305246607:
            fillVector((BaseEffect)(args[0].getObj()), args[1].getNum(), args[2].getNum());
            return resultObj;
        case 337213420:
            // Raw touch X, without the offset and scale conversion used by the earlier case.
            resultObj.setNum(TouchQueue.getLastX());
            return resultObj;
        case 337214381:
            resultObj.setNum(TouchQueue.getLastY());
            return resultObj;
        case 351795863:
            try {
                // Encodes the UTF-8 bytes of the string; an encoding failure clears resultObj.
                resultObj.setStr(new String(Base64.encode(args[0].getStr().getBytes("UTF-8"), false)));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case 357096402:
            // Copies the stored value for the key into resultObj.
            resultObj.set(ScriptDataStore.getValue(args[0].getStr()));
            return resultObj;
        case 376774597:
            RenderController.emitCustom("drawNinePanel", args[0].getObj(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
                    args[4].getNum(), args[5].getNum(), 0, 0);
            return null;
        case 378410111:
            resultObj.setNum(gsManager.getFrameRate());
            return resultObj;
        case 378902920:
            RenderController.emitDrawPolyline(args[0].getAry(), false);
            return null;
        case 398655557:
            resultObj.setNum(TouchQueue.getState());
            return resultObj;
        case 414138742:
            resultObj.setObj(ScriptEntry.upsert((ObjVector) args[0].getObj(), args[1].getStr(), args[2].getStr(), args[3].getRef(), args[4].getStr(), args[5].getStr()));
            return resultObj;
        case 414138744:
            resultObj.setObj(ScriptEntry.upsert((ObjVector) args[0].getObj(), args[1].getStr(), args[2].getNum(), args[3].getStr(), args[4].getNum(), args[5].getRef(), args[6].getStr(), args[7].getStr()));
            return resultObj;
        case 484543176:
            resultObj.setBol(ScriptDataStore.load());
            return resultObj;
        case 488453731:
            // Passes -1 as the frame and true as the flag; the last constructor variant in this
            // switch passes false.
            resultObj.setObj(new TextureRef(args[0].getStr(), -1, args[1].getNum(), true));
            return resultObj;
        case 537897587:
            // Coordinates that are not given are filled with 0.
            resultObj.setObj(new Pickable(args[0].getNum(), 0.0F, 0.0F, 0.0F, args[1].getNum()));
            return resultObj;
        case 537897589:
            resultObj.setObj(new Pickable(args[0].getNum(), 0.0F, 0.0F, 0.0F, args[1].getNum(), args[2].getNum(),
                    args[3].getNum()));
            return resultObj;
        case 537897590:
            resultObj.setObj(new Pickable(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
                    args[4].getNum()));
            return resultObj;
        case 537897592:
            resultObj.setObj(new Pickable(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
                    args[4].getNum(), args[5].getNum(), args[6].getNum()));
            return resultObj;
        case 553317626:
            // Reload path: cancel pending work, reset render state, skip two swaps and show
            // loading before reloading.
            GsManager.cancelPending();
            RenderController.resetState();
            gsManager.renderView.skipSwap(2);
            gsManager.setLoading(true);
            gsManager.reload();
            return null;
        case 620836352:
            try {
                // Decodes Base64, passes the bytes and the UTF-8 key to AppInfo.crypt and reads
                // the output as UTF-8. The matching encode case applies crypt first and Base64
                // after.
                resultObj.setStr(new String(AppInfo.crypt(Base64.decode(args[0].getStr()), args[1].getStr().getBytes("UTF-8")), "UTF-8"));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case 645343958:
            ((HashMap)args[0].getObj()).put(new ScriptObj(args[1]), new ScriptObj(args[2]));
            return null;
        case 653557831:
            RenderController.emitCustom("preloadModule", ResourceModule.load(args[0].getStr()), 0, 0, 0, 0, 0, 0, 0);
            return null;
        case 667238461:
            RenderController.emitTopRender(args[0].getBol());
            return null;
        case 681844558:
            resultObj.setBol(loadScript(args[0].getStr()));
            return resultObj;
        case 699183305:
            ((TextBlock)args[0].getObj()).setAffix(args[1].getRef(), args[2].getStr(), args[3].getStr());
            return null;
        case 715737934:
            // Touch state is reported only while the VM can run and no widget holds focus;
            // otherwise the result is 0.
            if (vm.canRun() && Widget.getFocus() == null) {
                resultObj.setNum(TouchQueue.getState());
            } else {
                resultObj.setNum(0);
            }
            return resultObj;
        case 779566483:
            ((Widget)args[0].getObj()).setArgs(args[1].type() == 0 ? null : (ObjVector) args[1].getObj());
            return null;
        case 800425561:
            ((HashMap)args[0].getObj()).remove(args[1]);
            return null;
        case 815830021:
            resultObj.setBol(AdaResource.resourceIsExist(args[0].getStr()));
            return resultObj;
        case 846228218:
            gsManager.sendMessage(args[0].getStr(), true);
            return null;
        case 849995957:
            // The script path is stored under "sceneScript" before the usual teardown and the
            // switch to the "Game" scene.
            GsConfig.setString("sceneScript", args[0].getStr());
            GsManager.cancelPending();
            RenderController.resetState();
            gsManager.renderView.skipSwap(2);
            gsManager.setLoading(true);
            gsManager.switchScene("Game", true);
            return null;
        case 867433675:
            GsConfig.setSystemColor(args[0].getNum(), args[1].getNum());
            return null;
        case 881070873:
            EffectShader.setScriptName(args[0].getStr());
            return null;
        case 893353273:
            resultObj.setNum(((HashMap)args[0].getObj()).size());
            return resultObj;
        case 927922184: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            // Elapsed time is multiplied by 0.01 and truncated, matching the duration case; the
            // raw-value case further down returns it unscaled.
            resultObj.setNum((int) (effect.getElapsed() * 0.01F));
            return resultObj;
        }
        case 968341736:
            RenderController.emitFontString(args[0].getStr(), 0, 0, args[1].getNum());
            return null;
        case 968341738:
            RenderController.emitFontString(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 992586869:
            resultObj.setAry(AppInfo.selectNodesByDepth(RenderController.getCurrentState(), args[0].getNum(), args[1].getNum(), args[2].getNum()));
            return resultObj;
        case 1002926804: {
            // A fresh Camera takes the sprite animation's state and returns it as a script array;
            // the current render state is not touched.
            Camera camera  = new Camera();
            camera.applyTo((SpriteAnimation)args[0].getObj());
            resultObj.setAry(camera.toScriptArray());
            return resultObj;
        }
        case 1037696393:
            RenderController.getCurrentState().setRange(args[0].getNum(), args[1].getNum());
            return null;
        case 1052606391:
            ((BaseEffect)(args[0].getObj())).render(vm, 0, 0, 0);
            return null;
        case 1052606393:
            ((BaseEffect)(args[0].getObj())).render(vm, args[1].getNum(), args[2].getNum(), 0);
            return null;
        case 1052606394:
            ((BaseEffect)(args[0].getObj())).render(vm, args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 1053982825: {
            TextureRef ref = (TextureRef) args[0].getObj();
            RenderController.emitTexture(ref.getResource(), ref.frame, 0, 0);
            return null;
        }
        case 1053982826:
            RenderController.emitTexture(((TextureRef) args[0].getObj()).getResource(), args[1].getNum(), 0, 0);
            return null;
        case 1053982827: {
            TextureRef ref = (TextureRef) args[0].getObj();
            RenderController.emitTexture(ref.getResource(), ref.frame, args[1].getNum(), args[2].getNum());
            return null;
        }
        case 1053982828:
            RenderController.emitTexture(((TextureRef) args[0].getObj()).getResource(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 1101972379:
            resultObj.setObj(new TextureRef(args[0].getStr(), -1, args[1].getNum(), false));
            return resultObj;
        case 1136899400:
            RenderController.emitSetCenter(0, 0);
            return null;
        case 1136899402:
            // Converts script coordinates to raw view coordinates, the inverse of the touch
            // conversion: x 120 with scale 2 and offset 10 becomes 250.
            RenderController.emitSetCenter(Math.round(args[0].getNum() * gsManager.getScale() + gsManager.getOffsetX()), Math.round(args[1].getNum() * gsManager.getScale() + gsManager.getOffsetY()));
            return null;
        case 1156859363:
            RenderController.getCurrentState().loadFromScript(args[0]);
            return null;
        case 1158881376:
            FontRenderer.create(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 1169194103:
            RenderController.emitSystemFillColor(args[0].getNum());
            return null;
        case 1176175183:
            MusicTrack.playEffect(args[0].getStr(), args[1].getBol());
            return null;
        case 1218259637:
            gsManager.setViewport(args[0].getNum(), args[1].getNum());
            return null;
        case 1218276405: {
            TextureRef ref = (TextureRef) args[0].getObj();
            // The one-argument form uses the TextureRef's own frame; the next form takes the frame
            // from the script.
            resultObj.setNum(ref.getResource().getSliceY(ref.frame));
            return resultObj;
        }
        case 1218276406:
            resultObj.setNum(((TextureRef)args[0].getObj()).getResource().getSliceY(args[1].getNum()));
            return resultObj;
        case 1218290820: {
            TextureRef ref = (TextureRef) args[0].getObj();
            resultObj.setNum(ref.getResource().getSliceX(ref.frame));
            return resultObj;
        }
        case 1218290821:
            resultObj.setNum(((TextureRef)args[0].getObj()).getResource().getSliceX(args[1].getNum()));
            return resultObj;
        case 1232649432:
            RenderController.emitUseShader("default");
            return null;
        case 1232649433:
            RenderController.emitUseShader(args[0].getStr());
            return null;
        case 1234737279:
            ((BaseEffect)(args[0].getObj())).setElapsed(args[1].getNum());
            return null;
        case 1239390427:
            resultObj.setNum(GsManager.getFrameCount());
            return resultObj;
        case 1260738035:
            resultObj.setNum(gsManager.getStatus());
            return resultObj;
        case 1268465838:
            // The map lookup result is cast to ScriptObj and copied into resultObj.
            resultObj.set((ScriptObj) ((HashMap)args[0].getObj()).get(args[1]));
            return resultObj;
        case 1343431209: {
            TextBlock component = (TextBlock) args[0].getObj();
            resultObj.setNum(component.getLineCount());
            return resultObj;
        }
        case 1388460608:
            // Replaces a bit field; see setBits for how value, shift, mask and bits combine.
            resultObj.setNum(setBits(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum()));
            return resultObj;
        case 1392320946:
            RenderController.emitRegion(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum());
            return null;
        case 1412580017:
            RenderController.emitCustom("preloadComposite", Composite.obtain(args[0].getStr()), args[1].getNum(), 0, 0, 0, 0, 0, 0);
            return null;
        case 1433735848:
            // The font style is set first, with -1 for its three other fields, then the string is
            // measured and the width rounded.
            FontRenderer.getInstance().setStyle(args[0].getNum(), -1, -1, -1);
            resultObj.setNum(Math.round(FontRenderer.getInstance().measureString(args[1].getStr())));
            return resultObj;
        case 1442756237:
            ScriptDataStore.save();
            return null;
        case 1443576061:
            RenderController.beginSpace(args[0].getStr());
            return null;
        case 1450650531:
            // GsManager fills resultObj directly with the received packet.
            gsManager.receivePacket(resultObj);
            return resultObj;
        case 1532187900:
            resultObj.setObj(new DistanceEffect(args[0].getStr(), args[1].getNum()));
            return resultObj;
        case 1534176955:
            AppInfo.loadData(args[0].getNum());
            return null;
        case 1539951093:
            // Free space in bytes divided by 0x100000 gives whole mebibytes, truncated: 5,500,000
            // bytes gives 5.
            resultObj.setNum((int)(AdaResource.getFreeSpace() / 0x100000));
            return resultObj;
        case 1562633074:
            MusicTrack.setVolume(args[0].getNum());
            return null;
        case 1581860384:
            RenderController.emitFontNumber(args[0].getNum(), 0, 0, args[1].getNum());
            return null;
        case 1581860386:
            RenderController.emitFontNumber(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
            return null;
        case 1583548528:
            FontRenderer.getInstance().setStyle(args[0].getNum(), -1, -1, -1);
            resultObj.setNum(Math.round(FontRenderer.getInstance().measureCodePoint(args[1].getNum())));
            return resultObj;
        case 1601973143:
            MusicTrack.pauseAll();
            return null;
        case 1613773016:
            try {
                // Encrypts the UTF-8 bytes with the UTF-8 key and Base64-encodes the result; any
                // exception clears resultObj.
                resultObj.setStr(Base64.encode(AppInfo.crypt(args[0].getStr().getBytes("UTF-8"),
                        args[1].getStr().getBytes("UTF-8")), false));
            } catch (Exception e) {
                resultObj.clear();
            }
            return resultObj;
        case 1626490461:
            // The touch queue is reset, the script point is converted to raw coordinates and
            // enqueued with the third number, then dequeued right away.
            TouchQueue.reset();
            TouchQueue.enqueue(Math.round(args[0].getNum() * gsManager.getScale() + gsManager.getOffsetX()), Math.round(args[1].getNum() * gsManager.getScale() + gsManager.getOffsetY()), args[2].getNum());
            TouchQueue.dequeue();
            return null;
        case 1647024290: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            // Sets the frame, then returns the raw duration; the next case moves toward a frame
            // with a second number instead.
            effect.setFrame(args[1].getNum());
            resultObj.setNum(effect.getDuration()); 
            return resultObj;
        }
        case 1647024291: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            effect.transitionTo(args[1].getNum(), args[2].getNum());
            resultObj.setNum(effect.getDuration()); 
            return resultObj;
        }
        case 1655149287: {
            Matrix mat = RenderController.getCurrentMatrix();
            // In the overlay pass the matrix is scaled by 1/scale on x and y, and the translation
            // entries m03 and m13 are divided the same way: with scale 2 a translation of 200
            // becomes 100.
            if (RenderController.isOverlayPass()) {
                float dx = 1f / gsManager.getScale();
                float dy = 1f / gsManager.getScale(); 
                mat.scale(dx, dy, 1);
                mat.m03 = mat.m03 * dx;
                mat.m13 = mat.m13 * dy;
            }
            resultObj.setObj(mat);
            return resultObj;
        }
        case 1675413508:
            // Emits a preload for the cached TextureFont under the "preloadImage" tag.
            RenderController.emitCustom("preloadImage", TextureFont.loadCached(args[0].getStr()), 0, 0, 0, 0, 0, 0, 0);
            return null;
        case 1681701536:
            MusicTrack.setEffectVolume(args[0].getNum());
            return null;
        case 1688160214: {
            String result = gsManager.viewHost.getViewData();
            if (result == null) {
                resultObj.clear();
            } else {
                resultObj.setStr(result);
            }
            return resultObj;
        }
        case 1704062009:
            gsManager.pauseGame();
            return null;
        case 1714749573:
            MusicTrack.resumeAll();
            return null;
        case 1761278761:
            RenderController.emitDrawArc(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), true);
            return null;
        case 1845660682: {
            BaseEffect effect = (BaseEffect) args[0].getObj();
            resultObj.setNum(effect.getElapsed());
            return resultObj;
        }
        case 1878694584:
            MusicTrack.preload(args[0].getStr(), false);
            return null;
        case 1882134131:
            AdaResource.usePatch(args[0].getBol());
            // Script caches are flushed only when patching is turned on, not when it is turned
            // off.
            if (args[0].getBol()) ScriptVm.flushCache();
            return null;
        case 1910893181:
            RenderController.emitScale(args[0].getNum(), args[1].getNum(), 100, true);
            return null;
        case 1910893182:
            RenderController.emitScale(args[0].getNum(), args[1].getNum(), args[2].getNum(), true);
            return null;
        case 1931033070:
            TouchQueue.reset();
            return null;
        case 1941500487:
            // /N or /n in the text becomes a real newline, the reverse of the escaping in the
            // view-data case.
            gsManager.viewHost.showInputView(args[0].getStr().replaceAll("/N|/n", "\n"), args[1].getStr(), args[2].getNum(), args[3].getNum());
            return null;
        case 1948522691:
            resultObj.setStr(MusicTrack.getCurrent());
            return resultObj;
        case 1949573067:
            resultObj.setNum(getBits(args[0].getNum(), args[1].getNum(), args[2].getNum()));
            return resultObj;
        case 1969938922:
            RenderController.emitDrawArc(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), false);
            return null;
        case 1984998774:
            RenderController.emitAnchor(args[0].getNum(), args[1].getNum());
            return null;
        case 2006572433:
            gsManager.resumeGame();
            return null;
        case 2013521639:
            // Three delays of 100 each, the fixed form of the next case.
            GsManager.delay(100);
            GsManager.delay(100);
            GsManager.delay(100);
            return null;
        case 2013521640:
            GsManager.delay(args[0].getNum());
            return null;
        case 2036838439:
            RenderController.getCurrentState().setLookAt(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
                args[4].getNum(), args[5].getNum());
            return null;
        case 2036994156:
            RenderController.emitDefineMask();
            return null;
        case 2039140921:
            gsManager.openSettings();
            return null;
        case 2046125781: {
            HashMap table = (HashMap)args[0].getObj();
            // The second argument chooses a fresh array (true) or the shared sharedVector (false);
            // the shared one is cleared and refilled by the next such call.
            ObjVector result = args[1].getBol() ? new ObjVector() : sharedVector;
            result.clear();
            // The loop body is in the update clause, appending each map value in iterator order.
            for(HashMap.HashIterator it = table.values(); it.hasNext(); result.append(it.next()));
            resultObj.setAry(result);
            return resultObj;
        }
        case 2058609991: {
            ObjVector tuple = sharedList;
            tuple.clear();
            // Widget bounds are converted into the shared sharedList, so the same overwrite rule
            // applies as for fillList.
            AppInfo.toObjVector(((Widget)(args[0].getObj())).getBounds(), tuple);
            resultObj.setAry(tuple);
            return resultObj;
        }
        case 2065786573:
            // The no-argument form passes 100.
            RenderController.emitAlpha(100);            
            return null;
        case 2065786574:
            RenderController.emitAlpha(args[0].getNum()); 
            return null;
        default:
            // Names with no case here are offered to the view host, which may fill resultObj. If
            // it returns false, the call fails with error code 2 and the function name in the
            // message.
            if (!gsManager.viewHost.invokeFunction(func, args, resultObj)){
                throw new ErrorCodeException(2, "Invalid function :" + func);
            }
            return resultObj;
        }
    }
    
    /**
     * Carries out a custom draw command chosen by the hash of its target string; command.extra
     * holds the object and arg0 to arg4 the numbers. An unknown target raises error code 3.
     */
    public void drawCustom(AdaEGL20 egl, DrawCommand command) {
        switch(((String) command.target).hashCode()) {
            case -1128444550: {
                TextureRef ref = (TextureRef)command.extra;
                // Draws one frame of the texture, using the TextureRef's own frame and all five
                // numbers.
                TextureFont.drawFrame(egl, ref.getResource(), ref.frame, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4);
                break;
            }
            case -1062216066:
                ((Composite)command.extra).preload(egl, command.arg0, null);
                break;
            case -987316338:
                // Draws a nine-panel from the texture resource with five numbers.
                TextureFont.drawNinePanel(egl, ((TextureRef)command.extra).getResource(), command.arg0, command.arg1, command.arg2, command.arg3, command.arg4);
                break;
            case 1456047995:
                ((Animation)command.extra).preload(egl, command.arg0, null);
                break;
            case 1579395282:
                ((TextureFont)command.extra).ensureLoaded(egl);
                break;
            case 1833080277:
                ((ResourceModule)command.extra).preload(egl);
                break;
            default:
                throw new ErrorCodeException(3, "Don't find customDraw: " + command.target);
        }
    }    

    /**
     * Static, so the dispatch case can pass the download buffer directly; false means the write
     * threw and the trace was printed.
     */
    public static boolean saveFile(byte[] content, String path) {
        try {
            AdaResource.setFileContent(path, content, false);
        } 
        catch(Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
        return true;
    }

    /**
     * Used for split separators and for both sides of the replace case, so these characters are
     * matched as themselves.
     */
    public final String escapeRegex(String s) {
        // Puts a backslash before each of \ | ( ) { } , . + - $ [ ] * ? ^, so "a.b" becomes "a\.b".
        // Characters outside this set keep their regex meaning.
        return s.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\*\\?\\^])","\\\\$1");
    }

    /**
     * Converts a JSON object into an array of [key, value] pairs in the object's entry order:
     * {"a":1,"b":[true]} becomes [[a, 1], [b, [true]]]. Nested objects and arrays recurse, and
     * JSON null becomes an empty ScriptObj.
     */
    public final ScriptObj jsonObjectToScriptObj(JsonObject obj) {
        Iterator<Map.Entry<String,JsonElement>> iter = obj.entrySet().iterator();
        ObjVector kv, v = new ObjVector();
        JsonElement ele;
        while(iter.hasNext()) {
            Map.Entry<String,JsonElement> e = iter.next(); 
            kv = new ObjVector();
            kv.append(new ScriptObj(e.getKey()));

            ele = e.getValue();
            // Exactly one of the four checks matches any element, so each pair holds exactly two
            // entries.
            if (ele.isJsonPrimitive()) kv.append(jsonPrimitiveToScriptObj(ele.getAsJsonPrimitive()));
            if (ele.isJsonObject())  kv.append(jsonObjectToScriptObj(ele.getAsJsonObject()));
            if (ele.isJsonArray())   kv.append(jsonArrayToScriptObj(ele.getAsJsonArray()));
            if (ele.isJsonNull())    kv.append(new ScriptObj());

            v.append(new ScriptObj(kv));
        }
        return new ScriptObj(v);
    }
    /**
     * Array elements are converted with the same four checks, keeping their order; a JSON null
     * element still takes a slot.
     */
    public final ScriptObj jsonArrayToScriptObj(JsonArray array) {
        ObjVector v = new ObjVector();
        JsonElement ele;
        for(int i = 0; i < array.size(); i ++) {
            ele = array.get(i);
            if (ele.isJsonPrimitive()) v.append(jsonPrimitiveToScriptObj(ele.getAsJsonPrimitive()));
            if (ele.isJsonObject())  v.append(jsonObjectToScriptObj(ele.getAsJsonObject()));
            if (ele.isJsonArray())   v.append(jsonArrayToScriptObj(ele.getAsJsonArray()));
            if (ele.isJsonNull())    v.append(new ScriptObj());
        }
        return new ScriptObj(v);
    }
    public final ScriptObj jsonPrimitiveToScriptObj(JsonPrimitive prim) {
        if (prim.isBoolean()) return new ScriptObj(prim.getAsBoolean());
        // Numbers are read with getAsInt, so fractions are truncated (2.9 gives 2), and values
        // beyond int range keep only their low 32 bits.
        if (prim.isNumber())  return new ScriptObj(prim.getAsInt());
        if (prim.isString())  return new ScriptObj(prim.getAsString());
        return new ScriptObj();
    }
    /**
     * Each element becomes [name] followed either by its text (a leaf with content) or by an array
     * of its converted children. Attributes are not read, text mixed with child elements is
     * dropped, and an empty leaf yields just [name].
     */
    public final ScriptObj xmlElementToScriptObj(Element ele) {
        ObjVector v = new ObjVector();
        v.append(new ScriptObj(ele.getName()));
        List childs = ele.elements();
        if (childs.size() == 0) {
            if (ele.hasContent())    v.append(new ScriptObj(ele.getText()));
        } else {
            ObjVector arr = new ObjVector();
            for(int i = 0; i < childs.size(); i++) {
                arr.append(xmlElementToScriptObj((Element)childs.get(i)));
            }
            v.append(new ScriptObj(arr));
        }
        return new ScriptObj(v);
    }

    /**
     * Pads target with empty ScriptObj entries until it has pos+3 slots, then writes rounded x, y
     * and z. An empty array with pos 2 grows to five entries and receives values at positions 2, 3
     * and 4.
     */
    public final void writeVector3(Vector3 vec, ObjVector target, int pos) {        
        while(target.size() < pos + 3) target.append(new ScriptObj());
        ((ScriptObj) target.get(pos + 0)).setNum(Math.round(vec.x));
        ((ScriptObj) target.get(pos + 1)).setNum(Math.round(vec.y));
        ((ScriptObj) target.get(pos + 2)).setNum(Math.round(vec.z));
    }

    /** 取出 value 中自 shift 位起按 mask 选中的位 */
    public final int getBits(int value, int shift, int mask) {
        // mask << shift binds tighter than &, so the field is isolated and shifted down: value
        // 0xAB, shift 4, mask 0xF gives 0xA. The >> is arithmetic, so a field that includes bit 31
        // comes back negative.
        return (value & mask << shift) >> shift;
    }

    /** 将 value 中自 shift 位起按 mask 选中的位替换为 bits */
    public final int setBits(int value, int shift, int mask, int bits) {
        // Clears the masked field, then ORs in bits << shift: value 0xAB, shift 4, mask 0xF, bits
        // 3 gives 0x3B. bits itself is not masked, so a value wider than mask also sets
        // neighbouring bits.
        return value & ~(mask << shift) | bits << shift;
    }

    /**
     * Lets mergeSort compare elements by calling a named page function. The same two-slot args
     * array is refilled for every comparison.
     */
    public class ScriptComparator implements ObjectEquality {
        public ScriptObj[] args   = new ScriptObj[]{ new ScriptObj(), new ScriptObj() };
        public String func;
        public ScriptComparator(String func) {
            this.func  = func;
        }
        @Override
        public boolean compare(Object o1, Object o2) {
            args[0]     = (ScriptObj)o1;
            args[1]     = (ScriptObj)o2;
            // The page function's boolean is the comparison result; a missing or finished scene
            // throws from callPageFunction in the middle of the sort.
            return callPageFunction(func, args).getBol();
        }
    }

}
