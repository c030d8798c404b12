/*
 * Runs the engine's frame loop and scene lifecycle on top of the platform adapter. The constructor
 * loads edition.cs and fits the configured logical screen to the device, setting scale, centring
 * offsets and a ratio-based inset, and publishes ScreenW and ScreenH. restartGame then clears
 * scenes, drops globals named from above 'Z', loads config.cs and starts the first stage.
 * updateFrame ticks the scripts and paintFrame draws the current scene. Both are synchronized with
 * hide, show and destroyEGL, so none of them overlap. One downloader and one socket connection,
 * with its packet buffers, are held for scripts.
 */
package engine7.engine;

import engine7.adapter.AdaContext;
import engine7.adapter.AdaDownloader;
import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaManager;
import engine7.adapter.AdaResource;
import engine7.adapter.AdaSupport;
import engine7.common.Hasher;
import engine7.common.HashMap;
import engine7.common.ObjQueue;
import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;
import engine7.engine.detail.VideoMemory;
import engine7.extend.Camera;
import engine7.extend.GeometryRenderer;
import engine7.extend.Log;
import engine7.extend.Pickable;
import engine7.extend.Widget;
import engine7.network.PacketReader;
import engine7.network.PacketWriter;
import engine7.network.SocketConnection;

import android.content.Intent;
import android.opengl.GLES20;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class GsManager implements AdaManager {
  /**
   * Subclass hooks: the first stage key, stage creation by key, debug overlay, shader loading, the
   * background policy and screenshot output.
   */
  public abstract String getFirstStage();
  public abstract ScriptDispatcher createStage(String key);
  public abstract void drawDebugInfo(AdaEGL20 egl);
  public abstract void loadShaders(AdaEGL20 egl);
  public abstract boolean runsInBackground();
  public abstract void saveScreenshot(int width, int height, byte[] buffer);

  public AdaContext renderView;
  public boolean exitRequested;
  public AdaDownloader downloader;
  public SocketConnection connection;
  public PacketWriter sendBuffer;
  public PacketReader receiveBuffer;
  public boolean hidden;
  public long hideTime;
  public long startTime;
  public ScriptDispatcher rootScene;
  public AdaSupport viewHost;
  public ScriptDispatcher currentScene;
  public boolean inputEnabled = true;
  public boolean loading;
  public int bufferWidth;
  public int bufferHeight;
  public float scale;
  public float offsetX;
  public float offsetY;
  public boolean viewportChanged;
  /**
   * Last gravity reading per axis, multiplied by ten and truncated.
   */
  public int[] accel = new int[3];
  /**
   * Scenes paused by switchScene with keep set. The last one appended is the next one resumed.
   */
  public ObjQueue stageStack = new ObjQueue();
  public static int frameCount;
  /**
   * Performance level, 0 to 100. loadHistory[0] holds the level it replaced and loadHistory[1] the
   * one before that.
   */
  public static int loadLimit = 100;
  public static int[] loadHistory = {100, 100};

  /**
   * The fit reads MinScreenW/H and MaxScreenW/H as globals, so edition.cs must define them before
   * this point. The side whose ratio is tighter fixes scale. The other side grows in logical units
   * up to its maximum, and any surplus becomes a centred offset in screen pixels.
   */
  public GsManager(AdaSupport support, AdaContext context) {
    this.viewHost = support;
    this.renderView = context;
    this.rootScene = new ScriptDispatcher(this);
    AdaResource.usePatch(true);
    this.loadScript("edition.cs");
    int[] size = context.getScreenSize();
    float maxW = GsConfig.getNumber("MaxScreenW");
    float maxH = GsConfig.getNumber("MaxScreenH");
    float logicalW = GsConfig.getNumber("MinScreenW");
    float logicalH = GsConfig.getNumber("MinScreenH");
    float screenW = size[0];
    float screenH = size[1];
    float screenRatio = screenW / screenH;
    // The screen is no wider than the logical ratio, so width fits exactly and the spare height
    // becomes extra logical rows.
    if (screenRatio <= logicalW / logicalH)
    {
      this.scale = screenW / logicalW;
      screenH /= this.scale;
      if (screenH > maxH)
      {
        // Portrait example: a 1080x2400 screen with min 640x960 and MaxScreenH 1280. scale is
        // 1.6875 and logical height is 1422.2, capped to 1280. offsetY = (2400 - 1080 / max(0.45,
        // 0.5)) / 2 = 120.
        this.offsetY = ((float)((size[1] - screenW / Math.max(screenRatio, logicalW / maxH)) / 2.0D));
        screenH = maxH;
      }
      else {
        this.offsetY = 0.0F;
      }
      this.offsetX = 0.0F;
      // Extra logical height widens the camera, e.g. 1280 / 960; the landscape branch keeps 1.
      Camera.setFovScale(screenH / logicalH);
      logicalH = screenH;
    }
    else {
      this.scale = screenH / logicalH;
      screenW /= this.scale;
      if (screenW > maxW)
      {
        // Landscape example: a 2400x1080 screen with min 960x640 and MaxScreenW 1280. scale is
        // 1.6875 and logical width is 1422.2, capped to 1280. offsetX = (2400 - min(2.22, 2.0) *
        // 1080) / 2 = 120.
        this.offsetX = ((float)((size[0] - Math.min(screenRatio, maxW / logicalH) * screenH) / 2.0D));
        screenW = maxW;
      }
      else {
        this.offsetX = 0.0F;
      }
      this.offsetY = 0.0F;
      Camera.setFovScale(1.0F);
      logicalW = screenW;
    }
    // The inset looked up for the long side's ratio moves the image in by delta screen pixels.
    float delta;
    if (logicalW > logicalH) {
      delta = insetForRatio(logicalW, logicalH);
      this.offsetX += delta;
      // In landscape, twice the inset, converted to logical units, comes off logicalW. In portrait
      // the inset is taken off logicalH once.
      logicalW -= delta * 2.0F / this.scale;
    } else {
      delta = insetForRatio(logicalH, logicalW);
      this.offsetY += delta;
      logicalH -= delta / this.scale;
    }
    GsConfig.setNumber("ScreenW", (int)logicalW);
    GsConfig.setNumber("ScreenH", (int)logicalH);

    // Memory, video, font, music and geometry tables are prepared before restartGame runs the
    // first stage.
    MemoryManager.initBudget();
    VideoMemory.init();
    TextureFont.reserveIndexBuffer();
    MusicTrack.initMemory();
    GeometryRenderer.initTables();
    // The render buffer is the logical size clamped to the physical screen, then to 1024 by 512.
    logicalW = (int)Math.min(logicalW, size[0]);
    logicalH = (int)Math.min(logicalH, size[1]);
    this.bufferWidth = Math.min(1024, (int)logicalW);
    this.bufferHeight = Math.min(512, (int)logicalH);
    this.restartGame();
  }

  /**
   * Clamps load to 0..100. Example: with limit 80 and history {100, 100}, a load of 60 gives
   * history {80, 100} and limit 60. If the old limit was 0, the history resets to {100, 100}. A
   * load of 0 or less zeroes the history.
   */
  public static void updateLoadHistory(int load) {
    load = Math.max(0, Math.min(load, 100));
    if (load > 0)
    {
      int previous = loadLimit;
      if (previous != 0) {
        loadHistory[1] = loadHistory[0];
        loadHistory[0] = previous;
      }
      else {
        loadHistory[1] = 100;
        loadHistory[0] = 100;
      }
    }
    else
    {
      loadHistory[1] = 0;
      loadHistory[0] = 0;
    }
    loadLimit = load;
  }

  public static int getFrameCount() {
    return frameCount;
  }

  public static int getPreviousLoad() {
    return loadHistory[1];
  }

  public static int getPerformanceLevel() {
    return loadLimit;
  }

  public static void incrementFrameCount() {
    frameCount += 1;
  }

  // Each update is one frame: effects advance by 100 hundredths of a frame.
  public static int getDeltaTime() {
    return 100;
  }

  // Touches queued for the stage being left are dropped.
  public static void cancelPending() {
    TouchQueue.reset();
  }

  public static void delay(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  public void setActive(boolean enabled) {
    this.inputEnabled = enabled;
    TouchQueue.reset();
  }

  // While loading, frames are not painted, so the last one stays on screen.
  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void nextScene() {
    // With no stacked scene, downloader and connection are closed and nothing is popped.
    if (this.stageStack.size() < 1) {
      this.destroy();
      return;
    }
    if (this.currentScene != null) {
      this.currentScene.stopScene();
    }
    // The stack is last-in, first-out: switchScene appends at the end and this removes from the
    // end.
    ScriptDispatcher next = (ScriptDispatcher)this.stageStack.removeLast();
    next.resumeScene();
    this.currentScene = next;
  }

  /**
   * Any exception while loading or running the script is printed to standard output and reported
   * as false.
   */
  public final boolean loadScript(String file) {
    try {
      ScriptVm scriptRunner = ScriptVm.spawn(this.rootScene, 0, 0, 0, true);
      scriptRunner.loadScript(file);
      // Main_0 is called and run to completion before returning; a sleep inside is spent a tick
      // per pass.
      scriptRunner.callFunction("Main_0", null);
      while (!scriptRunner.execute()) {
        if (scriptRunner.sleepTicks > 0) {
          scriptRunner.sleepTicks--;
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace(System.out);
      return false;
    }
  }

  // The text of a script or other file from the resource folders, or null.
  public String readScript(String file) {
    try {
      InputStream is = AdaResource.getResourceContent(file);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Bytes are collected first and decoded as UTF-8 only at the end, so multibyte characters
      // are never split.
      for (int c = is.read(); c >= 0; c = is.read()) {
        out.write(c);
      }
      return out.toString("UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void destroy() {
    if (this.downloader != null) {
      this.downloader.close();
    }
    if (this.connection != null) {
      this.connection.close();
    }
  }

  @Override
  public synchronized void destroyEGL(AdaEGL20 egl) {
    RenderController.resetState();
    VideoMemory.evictAll();
    TextureFont.releaseBuffers(egl);
    ResourceModule.releaseGraphics(egl);
    FontRenderer.clearTexture(egl);
    ParticleSystem.releaseAll(egl);
    ShaderRegistry.disposeAll(egl);
  }

  public void exitGame() {
    this.renderView.exitApplication();
    this.exitRequested = true;
  }

  /**
   * Only one downloader is held; an existing one is closed before the new one replaces it.
   */
  public void download(String url) {
    if (this.downloader != null) {
      this.downloader.close();
    }
    this.downloader = new AdaDownloader(url);
  }

  public ScriptDispatcher getDispatcher() {
    return this.currentScene;
  }

  @Override
  public int getFramePerSecond() {
    return GsConfig.getNumber("FramesPerSecond");
  }

  /**
   * The cast truncates toward zero: 9.81 becomes 98 and -0.55 becomes -5.
   */
  @Override
  public void gravityChanged(float x, float y, float z) {
    this.accel[0] = ((int)(x * 10.0F));
    this.accel[1] = ((int)(y * 10.0F));
    this.accel[2] = ((int)(z * 10.0F));
  }

  @Override
  public synchronized void hideNotify() {
    this.hideTime = System.currentTimeMillis();
    if (runsInBackground()) {
      MusicTrack.setMuted(true);
    }
    else {
      MusicTrack.pauseAll();
    }
    TouchQueue.reset();
    RenderController.resetState();
    this.hidden = true;
  }

  public int getAxisX() {
    return this.accel[0];
  }

  public int getAxisY() {
    return this.accel[1];
  }

  public int getAxisZ() {
    return this.accel[2];
  }

  public float getOffsetX() {
    return this.offsetX;
  }

  public float getOffsetY() {
    return this.offsetY;
  }

  /**
   * Needs a downloader; before download is called, this throws a NullPointerException.
   */
  public int getReceiveSize() {
    return this.downloader.getReceiveSize();
  }

  @Override
  public synchronized void paintFrame(AdaEGL20 egl, boolean forceDirty)
  {
    // Nothing is drawn once exit is requested, while hidden or while loading.
    if ((!this.exitRequested) && (!this.hidden) && (!this.loading)) {
      loadShaders(egl);
      // After setViewport, this frame is drawn into the requested buffer size and read back
      // further below.
      if (this.viewportChanged) {
        egl.changeViewPort(this.bufferWidth, this.bufferHeight);
      }
      TextureFont.releaseTextures(egl);
      ResourceModule.initGraphics(egl);
      FontRenderer.checkStringMap(egl);
      ParticleSystem.deleteBuffers(egl);
      TouchQueue.dequeue();
      try {
        Pickable.clearPickables();
        egl.resetMatrixStack();
        RenderController.renderFrame(egl, this.currentScene, this.offsetX, this.offsetY, this.scale, forceDirty);
        Widget.updateFocus();
      }
      catch (Exception e) {
        e.printStackTrace(System.out);
        throw new ErrorCodeException(4, buildStackTrace(e));
      }

      // The flag is cleared as soon as it is seen, so each setViewport call gives exactly one
      // capture. The viewport is then restored.
      if (this.viewportChanged) {
        this.viewportChanged = false;
        captureFrame(egl);
        egl.resetViewPort();
      }
      drawDebugInfo(egl);
    }
  }

  @Override
  public void pointerDragged(int x, int y) {
    if (this.inputEnabled)
      TouchQueue.enqueue(x, y, 2);
  }

  @Override
  public void pointerPressed(int x, int y)
  {
    if (this.inputEnabled)
      TouchQueue.enqueue(x, y, 1);
  }

  @Override
  public void pointerReleased(int x, int y)
  {
    if (this.inputEnabled)
      TouchQueue.enqueue(x, y, 0);
  }

  public float getScale() {
    return this.scale;
  }

  /**
   * w must be at most 4096, because captureFrame reads each w * 4 byte row into a 16384-byte
   * buffer.
   */
  public void setViewport(int w, int h) {
    this.renderView.skipSwap(2);
    this.viewportChanged = true;
    this.bufferWidth = w;
    this.bufferHeight = h;
  }

  public String getProperty(String key) {
    return  (String) this.renderView.getProperty(key);
  }

  public void sendMessage(String requestURL, boolean post) {
    if (this.downloader != null)
      this.downloader.setRequest(requestURL, post);
  }

  public int getDownloadSize()
  {
    return this.downloader.getContentSize();
  }

  // The size request runs first (-2 while pending, -1 on failure), then the transfer (-2 until
  // the content is in); the content size is returned once the content is complete.
  public int getDownloadStatus() {
    int size = getDownloadSize();
    if (size >= 0 && getDownloadData() == null) {
      startDownload();
      return -2;
    }
    return size;
  }

  public void startDownload() {
    this.downloader.download();
  }

  public byte[] getDownloadData() {
    return this.downloader.getContent();
  }

  public boolean platformRequest(String url) {
    return this.renderView.platformRequest(url);
  }

  public int getFrameRate() {
    return this.renderView.framesPerSecond;
  }

  public void pauseGame() {
    this.currentScene.pauseScene();
  }

  public void resumeGame() {
    this.currentScene.resumeScene();
  }

  public void openSettings() {
    this.renderView.app.startActivity(new Intent(Settings.ACTION_SETTINGS));
  }

  /**
   * Nothing happens without a downloader. The whole file becomes the request body.
   */
  public void upload(String fname)
  {
    if (this.downloader != null)
      try (InputStream is = AdaResource.getFileContent(fname)) {
        byte[] buffer = new byte[is.available()];
        is.read(buffer, 0, buffer.length);
        // For example, a 2048-byte file at time 12345 gives
        // size=2048&time=12345&token=hash("size=2048&time=12345" + UploadKey).
        String url = "size=" + buffer.length + "&time=" + System.currentTimeMillis();
        url = url + "&token=" + Hasher.hash(url + GsConfig.getString("UploadKey"));
        this.downloader.setRequest(url, buffer);
      }
      catch (Exception e) {
        // On any read or hashing failure, an empty non-POST request is set instead.
        this.downloader.setRequest("", false);
      }
  }

  /**
   * Stops every scene and removes globals whose name starts above 'Z', such as lowercase or '_'
   * names. It reruns config.cs, closes the network and starts the first stage. Globals starting
   * with an uppercase letter or a digit, such as ScreenW, survive.
   */
  public void restartGame()
  {
    this.startTime = System.currentTimeMillis();
    clearScenes(true);
    HashMap.HashIterator i = ScriptVm.globals.keys();
    String key;
    ObjVector extras = new ObjVector();

    while (i.hasNext()) {
      key = (String)i.next();
      // lastReceCode is removed here, so the duplicate-message check starts over. An empty key
      // would throw at charAt.
      if (key.charAt(0) > 'Z') {
        extras.append(key);
      }
    }
    // Removal waits until iteration ends, so the map is not changed under its own iterator.
    for (int e = 0; e < extras.size(); e++) {
      ScriptVm.removeGlobal((String)extras.get(e));
    }

    this.loadScript("config.cs");

    if (this.downloader != null) {
      this.downloader.close();
    }
    if (this.connection != null) {
      this.connection.close();
    }
    switchScene(getFirstStage(), false);
  }

  /**
   * Same as restartGame, but edition.cs is rerun before config.cs. The screen fit from the
   * constructor is not recomputed.
   */
  public void reload()
  {
    this.startTime = System.currentTimeMillis();
    clearScenes(true);
    HashMap.HashIterator i = ScriptVm.globals.keys();
    String key;
    ObjVector extras = new ObjVector();
    while (i.hasNext()) {
      key = (String)i.next();
      if (key.charAt(0) > 'Z') {
        extras.append(key);
      }
    }
    for (int e = 0; e < extras.size(); e++) {
      ScriptVm.removeGlobal((String)extras.get(e));
    }
    this.loadScript("edition.cs");
    this.loadScript("config.cs");

    if (this.downloader != null) {
      this.downloader.close();
    }
    if (this.connection != null) {
      this.connection.close();
    }
    switchScene(getFirstStage(), false);
  }

  @Override
  public synchronized void showNotify()
  {
    if (runsInBackground()) {
      MusicTrack.setMuted(false);
    }
    else {
      MusicTrack.resumeAll();
    }
    TouchQueue.reset();
    RenderController.resetState();
    this.hidden = false;
  }

  @Override
  public synchronized void updateFrame()
  {
    // Updates continue while hidden only when runsInBackground is true.
    if (!this.exitRequested && (!this.hidden || runsInBackground())) {
      // quit after ten minutes running hidden in the background
      if (this.hidden && runsInBackground() && System.currentTimeMillis() - this.hideTime > 600000L) {
        exitGame();
        return;
      }
      try {
        // The counter rises before scripts run, so a script reading getFrameCount sees this
        // frame's number.
        incrementFrameCount();
        RenderController.resetState();
        ScriptVm.tickAll();
      }
      catch (Exception e) {
        e.printStackTrace(System.out);
        throw new ErrorCodeException(4, buildStackTrace(e));
      }
    }
  }

  /**
   * With keep, the current scene is paused and stacked for nextScene. Without it, the scene is
   * stopped. The new scene always comes from createStage.
   */
  public void switchScene(String key, boolean keep) {
    if (this.currentScene != null) {
      if (keep) {
        this.stageStack.appendLast(this.currentScene);
        this.currentScene.pauseScene();
      } else {
        this.currentScene.stopScene();
      }
    }
    this.currentScene = createStage(key);
  }

  /**
   * Stacked scenes are stopped oldest first, then the current one. With deactivate false, the
   * current scene stays set and running.
   */
  public void clearScenes(boolean deactivate) {
    ObjVector removed = new ObjVector();
    while (this.stageStack.size() > 0) {
      removed.append(this.stageStack.removeFirst());
    }
    if (deactivate) {
      if (this.currentScene != null) {
        removed.append(this.currentScene);
        this.currentScene = null;
      }
    }
    for (int i = 0; i < removed.size(); i++)
      ((ScriptDispatcher)removed.get(i)).stopScene();
  }

  /**
   * The text is a header, then each script call-stack entry on its own CRLF-ended line, then the
   * exception's toString.
   */
  public final String buildStackTrace(Exception e)
  {
    StringBuffer sb = new StringBuffer("Call function stack :\r\n");
    ObjVector stack = ScriptVm.getCallStack();
    for (int i = 0; i < stack.size(); i++) {
      sb.append(stack.get(i)).append("\r\n");
    }
    sb.append(e);
    return sb.toString();
  }

  public final void captureFrame(AdaEGL20 egl)
  {
    // One row is at most 16384 bytes, i.e. 4096 RGBA pixels. At 1024 by 512 the frame reserves
    // 2,097,152 bytes before the array is made.
    ByteBuffer buffer = ByteBuffer.allocateDirect(16384);
    int size = this.bufferWidth * this.bufferHeight * 4;
    MemoryManager.reserve(size);
    byte[] data = new byte[size];
    for (int y = 0; y < this.bufferHeight; y++) {
      // GL rows start at the bottom, so reading in reverse stores the image top-down.
      egl.glReadPixels(0, this.bufferHeight - y - 1, this.bufferWidth, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
      buffer.get(data, y * this.bufferWidth * 4, this.bufferWidth * 4);
      ((Buffer) buffer).clear();
    }
    saveScreenshot(this.bufferWidth, this.bufferHeight, data);
  }

  /**
   * Replaces any open connection. The send buffer holds 65536 bytes and the receive buffer 262144.
   */
  public void connect(String host, int port, int idleTimeout, int keepAlive) {
    if (this.connection != null) {
      this.connection.close();
    }
    this.connection = new SocketConnection(host, port, idleTimeout, keepAlive);
    this.sendBuffer = new PacketWriter(65536);
    this.receiveBuffer = new PacketReader(262144);
  }

  /**
   * The buffers are dropped first. Afterwards sendPacket returns true and receivePacket yields an
   * empty string without touching them.
   */
  public void disconnect() {
    this.sendBuffer = null;
    this.receiveBuffer = null;
    if (this.connection != null) {
      this.connection.close();
      this.connection = null;
    }
  }

  public void closeDownloader() {
    if (this.downloader != null) {
      this.downloader.close();
    }
    this.downloader = null;
  }

  /**
   * -1 means there is no connection; any other value comes from the connection itself.
   */
  public int getStatus() {
    if (this.connection != null) {
      return this.connection.getState();
    }
    return -1;
  }

  /**
   * With no connection, nothing is sent and true is returned.
   */
  public boolean sendPacket(int cmd, int seq, int len, ScriptObj data) {
    if (this.connection == null) {
      return true;
    }
    this.sendBuffer.setCmd(cmd);
    this.sendBuffer.setSeq(seq);
    this.sendBuffer.setLen(len);
    encodeMessage(data, this.sendBuffer);
    return this.connection.sendPacket(this.sendBuffer);
  }

  /**
   * Outcomes: no connection or seq 0 gives an empty string, and seq -1 clears data. A duplicate
   * command also gives an empty string. Otherwise data becomes an array that starts with seq and 2
   * and holds the decoded body.
   */
  public void receivePacket(ScriptObj data) {
    if (this.connection == null) {
      data.setStr("");
      return;
    }
    this.connection.receivePacket(this.receiveBuffer);
    if (this.receiveBuffer.getSeq() == -1) {
      data.clear();
      return;
    }
    if (this.receiveBuffer.getSeq() == 0) {
      data.setStr("");
      return;
    }

    if (this.receiveBuffer.getCmd() > 0)
    {
      // Commands above zero must rise. If lastReceCode is 7, a command of 7 is logged and dropped,
      // while 8 is accepted and stored.
      if (this.receiveBuffer.getCmd() <= GsConfig.getNumber("lastReceCode")) {
        Log.log("Duplicate server message " + this.receiveBuffer.getCmd() + ":" + GsConfig.getNumber("lastReceCode"));
        data.setStr("");
        return;
      }
      GsConfig.setNumber("lastReceCode", this.receiveBuffer.getCmd());
    }

    ObjVector tmp = new ObjVector();
    tmp.append(new ScriptObj(this.receiveBuffer.getSeq()));
    tmp.append(new ScriptObj(2));
    ScriptObj pack = new ScriptObj(tmp);
    data.set(pack);
    decodeMessage(pack, this.receiveBuffer);
  }

  public final void encodeMessage(ScriptObj data, PacketWriter buffer)
  {
    try {
      // Type 5 values are written whole. Type 0 becomes the byte 5 followed by int 0. Any other
      // type adds no body.
      if (data.type() == 5) {
        buffer.writeObject(data);
      }
      else if (data.type() == 0) {
        buffer.writeByte(5);
        buffer.writeInt(0);
      }
    }
    catch (Exception e) {
      // Any write failure becomes error code 4 naming the data.
      throw new ErrorCodeException(4, "Send message error " + data);
    }
  }

  public final void decodeMessage(ScriptObj data, PacketReader buffer)
  {
    try {
      buffer.readObject(data);
    }
    catch (Exception localException) {
      // A read failure becomes error code 4 naming the packet's cmd and seq.
      throw new ErrorCodeException(4, "Rece message error " + buffer.getCmd() + ":" + buffer.getSeq());
    }
  }

  /**
   * MaxScreenRatio must be a global array of threshold and inset pairs; without it, getAry runs on
   * null. The result is the inset of the last pair whose threshold the ratio reaches. Example:
   * 1422 by 640 gives ratio 222, so pairs [150, 0, 200, 40] give 40.
   */
  public final float insetForRatio(float width, float height) {
    ScriptObj ratios = GsConfig.getScriptObj("MaxScreenRatio");
    float ratio = width * 100.0F / height;
    float inset = 0.0F;
    ObjVector ary = ratios.getAry();
    for (int i = 0; i < ary.size(); i += 2)
      if (ratio >= ((ScriptObj)ary.get(i)).getNum())
        inset = ((ScriptObj)ary.get(i + 1)).getNum();
    return inset;
  }

  @Override
  public void keyPressed(int key)
  {
  }

  @Override
  public void keyReleased(int key)
  {
  }
}
