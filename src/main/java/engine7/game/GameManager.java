/*
 * Connects the game to the engine's manager: it builds GameStage dispatchers for stage names,
 * rebuilds the shader set when the configured quality changes, saves screenshots as PNG and draws
 * a column of debug counters. createStage and the GameStage constructor share the "sceneScript"
 * config value, so the scene script must be written before the stage is built.
 */
package engine7.game;

import android.graphics.Bitmap;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaContext;
import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.engine.DataTable;
import engine7.engine.ErrorCodeException;
import engine7.engine.FontRenderer;
import engine7.engine.GsConfig;
import engine7.engine.GsManager;
import engine7.engine.MemoryManager;
import engine7.engine.ScriptDispatcher;
import engine7.engine.ScriptVm;
import engine7.engine.ShaderRegistry;
import engine7.engine.detail.VideoMemory;
import engine7.shader.BrightShader;
import engine7.shader.EffectShader;
import engine7.shader.ExtShader;
import engine7.shader.GrayShader;
import engine7.shader.OutlineFogShader;
import engine7.shader.OutlineShader;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.opengles.GL10;

public class GameManager extends GsManager {
	public AdaApplication application;

	public GameManager(AdaApplication application, AdaContext context) {
		super(application, context);
		this.application = application;
	}

	@Override
	public ScriptDispatcher createStage(String stageName) {
		// The config write has to come before the constructor, because GameStage reads
		// "sceneScript" there. "Game" reuses whatever value is already stored, and any other name
		// throws error code 2.
		if (stageName.equals("Start")) {
			GsConfig.setString("sceneScript", "start.cs");
			return new GameStage(this);
		} else if (stageName.equals("Game")) {
			return new GameStage(this);
		} else {
			throw new ErrorCodeException(2, "Invalid stage " + stageName);
		}
	}

	@Override
	public String getFirstStage() {
		// Has to be a name that createStage accepts.
		return "Start";
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void loadShaders(AdaEGL20 gl) {
		int quality = GsConfig.getNumber("Quality");

		// The registry id caches the last quality loaded, so programs are only disposed and
		// rebuilt when the setting differs.
		if (ShaderRegistry.getCurrentId() == quality) {
			return;
		}

		// Old programs are released before any name is registered again. Only "default" differs
		// between qualities; "bright" and "gray" are the same.
		ShaderRegistry.disposeAll(gl);
		ShaderRegistry.setCurrentId(quality);

		switch (quality) {
		case 1:
			ShaderRegistry.register("default", new OutlineShader());
			ShaderRegistry.register("bright", new BrightShader());
			ShaderRegistry.register("gray", new GrayShader());
			break;
		case 2:
			ShaderRegistry.register("default", new OutlineFogShader());
			ShaderRegistry.register("bright", new BrightShader());
			ShaderRegistry.register("gray", new GrayShader());
			break;
		case 0:
			ShaderRegistry.register("default", new EffectShader());
			ShaderRegistry.register("bright", new BrightShader());
			ShaderRegistry.register("gray", new GrayShader());
		}

		// Extension shaders take ids 9 up to the table's item count inclusive, each under its own
		// program name. A count below 9 adds none.
		int shaderCount = DataTable.countItems("0039.te");
		for (int i = 9; i <= shaderCount; i++) {
			ExtShader extShader = new ExtShader(i);
			ShaderRegistry.register(extShader.programName(), extShader);
		}
	}

	@Override
	public void saveScreenshot(int width, int height, byte[] rgbaPixels) {
		// Four bytes per pixel in the source buffer. The same figure sizes the memory check and
		// the output stream's starting capacity.
		int byteCount = width * height * 4;
		MemoryManager.ensureFree(byteCount);

		Bitmap bitmapImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		int rowOffset = 0;
		int row = 0;
		int[] pixelRow = new int[width];
		while (row < height) {
			int pixelIndex = 0;
			// rowOffset counts pixels, so multiplying by four gives the row's first byte. Rows are
			// copied top to bottom in buffer order.
			int byteIndex = rowOffset * 4;
			int col = 0;
			while (col < width) {
				// Packs R, G and B into an ARGB int: bytes 0x12, 0x34, 0x56, 0x78 become
				// 0xFF123456.
				int pixel = (rgbaPixels[byteIndex++] & 0xFF) << 16;
				pixel |= (rgbaPixels[byteIndex++] & 0xFF) << 8;
				pixel |= (rgbaPixels[byteIndex++] & 0xFF);
				pixel |= 0xFF000000;
				// the source alpha byte is skipped, the pixel is always opaque
				byteIndex++;
				pixelRow[pixelIndex] = pixel;
				col += 1;
				pixelIndex += 1;
			}
			bitmapImage.setPixels(pixelRow, 0, width, 0, row, width, 1);
			rowOffset += width;
			row += 1;
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(byteCount);
		bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		// The bitmap's pixels are released once the PNG bytes are in the stream, before the file
		// is written.
		bitmapImage.recycle();
		AdaResource.setFileContent("screenshot.png", byteArrayOutputStream.toByteArray(), false);
	}

	@Override
	public void drawDebugInfo(AdaEGL20 gl) {
		if (!GsConfig.getBoolean("Debug")) {
			return;
		}

		// The GL state is changed before the font check, so it stays changed even when no renderer
		// exists.
		gl.useOrthoProjection();
		gl.loadIdentity();
		gl.setTopRender(true);
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_BLEND);
		gl.setAddBlend(false);
		gl.stopMask();

		FontRenderer fontRenderer = FontRenderer.getInstance();
		if (fontRenderer == null) {
			return;
		}

		fontRenderer.setStyle(18, 1, 0, 0);

		// Rows sit 18 units apart to match the font size, with a 36-unit gap between groups: y =
		// 108, 126, 144, 162, then 198, 216, then 252, 270.
		int fontRow = 108;
		float fontX = 2.0F;
		int anchor = 0;

		fontRenderer.drawNumber(gl, ScriptVm.getOpCount(), fontX, fontRow, anchor);
		int row = fontRow + 18;

		int[] runInfo = renderView.getRunInfo();
		fontRenderer.drawNumber(gl, runInfo[0], fontX, row, anchor);
		row += 18;
		fontRenderer.drawNumber(gl, runInfo[1], fontX, row, anchor);
		row += 18;
		fontRenderer.drawNumber(gl, runInfo[2], fontX, row, anchor);
		row += 36;
		fontRenderer.drawNumber(gl, stageStack.size() + 1, fontX, row, anchor);
		row += 18;
		fontRenderer.drawNumber(gl, ScriptVm.activeCount(), fontX, row, anchor);
		row += 36;
		fontRenderer.drawNumber(gl, VideoMemory.getFreeBytes(), fontX, row, anchor);
		row += 18;
		fontRenderer.drawNumber(gl, MemoryManager.getAvailable(), fontX, row, anchor);
	}
}
