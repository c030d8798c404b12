/*
 * Records drawing as numbered opcode commands into a tree of named render spaces per layer, then
 * replays them against the GL adapter each frame. The emit methods fill the next pooled
 * DrawCommand and append it to currentSpace. renderFrame walks the six layers as scene and overlay
 * pairs and calls RenderSpace.render, which replays each batch through executeCommands and then
 * recurses into child spaces. Blended draws are captured as RenderCommand snapshots by the queue
 * methods into currentVector, then sorted and replayed by renderLayer when the owning space
 * flushes. All state is static and pooled, so the counters rewound by resetState, resetLayers,
 * renderFrame and runScript decide which pooled objects are reused.
 */
package engine7.engine;

import android.opengl.GLES20;
import engine7.adapter.AdaEGL20;
import engine7.common.AppInfo;
import engine7.common.HashMap;
import engine7.common.ObjVector;
import engine7.common.ObjectEquality;
import engine7.engine.detail.Color;
import engine7.engine.detail.DrawCommand;
import engine7.engine.detail.FloatBlockPool;
import engine7.engine.detail.Mesh;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Frustum;
import engine7.ext.Matrix;
import engine7.ext.Vector3;
import engine7.extend.TextBlock;
import engine7.extend.Camera;
import engine7.extend.DistanceEffect;
import engine7.extend.GeometryRenderer;
import engine7.extend.NavMesh;
import engine7.extend.FrameAnimation;
import engine7.extend.Pickable;
import engine7.extend.SpriteAnimation;
import engine7.extend.Widget;

public final class RenderController {
	public static AdaEGL20 currentEgl;
	public static String currentShaderName;
	public static String currentLabel;
	public static int currentLayer;
	public static ScriptVm currentObj;
	public static ScriptDispatcher currentDrawer;
	public static boolean inOpaquePass;
	public static boolean inOverlayPass;
	public static boolean scriptActive;
	public static int commandCount;
	public static int commandPoolUsed;
	public static int vectorPoolIndex;
	public static ObjVector currentVector;
	public static int listIndex;
	public static int spaceUsed;
	public static int stateUsed;
	public static RenderSpace currentSpace;
	public static int matrixUsed;
	public static int matrixDepth;
	public static int invokeDepth;
	public static float[] defaultColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
	/**
	 * Preallocated commands shared by every emit method; commandCount indexes the next free one,
	 * so more than 2048 emits between rewinds throws ArrayIndexOutOfBoundsException.
	 */
	public static DrawCommand[] commandBuffer = new DrawCommand[2048];
	/**
	 * Pool of 512 snapshots for queued blended draws; the queue methods skip a draw once
	 * commandPoolUsed reaches 512, and renderFrame rewinds the count for each layer pair.
	 */
	public static RenderCommand[] commandPool;
	public static ObjVector[] vectorPool;
	public static ObjVector[] listPool;
	public static RenderSpace[] spacePool;
	public static Camera[] statePool;
	public static Frustum frustum;
	/**
	 * One list of RenderSpace per layer, with the root space added by resetState at index 0;
	 * renderFrame treats even layers as scene layers and the following odd layer as their overlay.
	 */
	public static ObjVector[] layerSpaces;
	/**
	 * Per layer, view-model matrices keyed by space name and stored by opcode 95; cleared each
	 * frame by resetLayers and read back by RenderSpace.render and fetchPoint.
	 */
	public static HashMap[] layerMatrices;
	public static Matrix[] matrixPool;
	/**
	 * Stack of matrix ids; pushMatrixId writes at the pre-incremented depth, so slot 0 is the base
	 * entry and currentMatrixId reads the top when a RenderCommand is captured.
	 */
	public static int[] matrixStack;
	public static ObjectEquality commandOrder;
	public static ScriptObj[] scriptHolder;
	public static String[] invokeNames;
	/**
	 * Shared scratch matrix: captureViewMatrix and getCurrentMatrix overwrite it, so a returned
	 * reference changes on the next call.
	 */
	public static Matrix viewMatrix;
	public static boolean viewMatrixSet;
	public static Color clearColor;
	public static Vector3 center;
	public static Color fillColor;
	/**
	 * Screen-space x, y, width and height written by computeClipRect; width and height are zeroed
	 * when the requested clip is empty.
	 */
	public static float[] clipRect;

	public static boolean isOverlayPass() {
		return inOverlayPass;
	}

	/**
	 * Opcode 22 pops the GL matrix at replay, so it must follow a matching emitPushMatrix in the
	 * same replay sequence.
	 */
	public static void emitPopMatrix() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 22;
		currentSpace.addCommand(command);
	}

	public static void decrementMatrixDepth() {
		--matrixDepth;
	}

	public static void emitPushMatrix() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 21;
		currentSpace.addCommand(command);
	}

	/**
	 * Rewinds the command, list, state and space counters and rebuilds every layer with one root
	 * space named "default"; because spaceUsed and listIndex start at zero, the root of layer 0
	 * takes spacePool[0] and listPool[0].
	 */
	public static void resetState() {
		commandCount = 0;
		listIndex = 0;
		stateUsed = 0;
		spaceUsed = 0;
		currentSpace = null;

		for (int layer = 0; layer < layerSpaces.length; ++layer) {
			layerSpaces[layer].clear();
			addSpace(layer, (RenderSpace) null, "default");
		}

		// The layer 0 root becomes the recording target, so emits after a reset land in the scene
		// layer.
		currentSpace = (RenderSpace) layerSpaces[0].get(0);
		currentShaderName = "default";
		currentLabel = null;
		currentLayer = 0;
		invokeDepth = 0;
		matrixDepth = 0;
	}

	public static void emitStartMask() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 3;
		currentSpace.addCommand(command);
	}

	public static void emitStopMask() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 4;
		currentSpace.addCommand(command);
	}

	public static String getCurrentShaderName() {
		return currentShaderName;
	}

	public static Vector3 getCenter() {
		return center;
	}

	public static ObjVector[] getVectorPool() {
		return vectorPool;
	}

	/**
	 * Pre-decrements, undoing one acquireVector; the pair is used by prepareBatch and flushBatch.
	 */
	public static int releaseVector() {
		return --vectorPoolIndex;
	}

	/**
	 * Returns the old index and then increments: after resetLayers the index is 1, so the first
	 * call returns 1 and hands out vectorPool[1].
	 */
	public static int acquireVector() {
		return vectorPoolIndex++;
	}

	public static ObjVector getCurrentVector() {
		return currentVector;
	}

	public static ScriptVm getCurrentObj() {
		return currentObj;
	}

	public static ObjVector[] getListPool() {
		return listPool;
	}

	public static int nextListIndex() {
		return listIndex++;
	}

	public static Camera[] getStatePool() {
		return statePool;
	}

	public static int nextStateIndex() {
		return stateUsed++;
	}

	public static HashMap[] getLayerMatrices() {
		return layerMatrices;
	}

	public static Frustum getFrustum() {
		return frustum;
	}

	/**
	 * Records only when currentEgl is non-null, which runScript sets for its outermost call;
	 * opcodes 50 and 65 read viewMatrixSet to decide whether to restore the captured matrix.
	 */
	public static void captureViewMatrix() {
		AdaEGL20 egl = currentEgl;
		if (egl != null) {
			viewMatrix.fromMatrix(egl.getViewModelMatrix());
			viewMatrixSet = true;
		}
	}

	/**
	 * vectorPool[0] becomes the frame's base queue, and the index starts at 1 so nested queues
	 * acquired by prepareBatch never reuse it.
	 */
	public static void resetLayers() {
		for (int layer = 0; layer < layerMatrices.length; ++layer) {
			layerMatrices[layer].clear();
		}

		matrixUsed = 0;
		vectorPoolIndex = 1;
		currentVector = vectorPool[0];
	}

	public static void emitDefineMask() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 2;
		currentSpace.addCommand(command);
	}

	public static void emitCaptureNavMatrices() {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 94;
		currentSpace.addCommand(command);
	}

	/**
	 * Returns null on odd layers, because getOrCreateState creates state only for even layers.
	 */
	public static Camera getCurrentState() {
		return currentSpace.getOrCreateState();
	}

	public static float[] getClipRect() {
		return clipRect;
	}

	public static String getCurrentLabel() {
		return currentLabel;
	}

	public static int getCurrentLayer() {
		return currentLayer;
	}

	public static int currentMatrixId() {
		return matrixStack[matrixDepth];
	}

	/**
	 * Copies the view-model matrix in the overlay pass and the model matrix otherwise into the
	 * shared viewMatrix; returns null when no script call has set currentEgl.
	 */
	public static Matrix getCurrentMatrix() {
		if (currentEgl != null) {
			viewMatrix.fromMatrix(isOverlayPass() ? currentEgl.getViewModelMatrix() : currentEgl.getModelMatrix());
			return viewMatrix;
		} else {
			return null;
		}
	}

	public static ScriptVm getActiveObj() {
		return currentObj;
	}

	public static boolean isScriptActive() {
		return scriptActive;
	}

	public static boolean isOpaquePass() {
		return inOpaquePass;
	}

	public static void dispatchCommands(AdaEGL20 egl, ObjVector commands) {
		executeCommands(egl, commands);
	}

	public static void drawLayer(AdaEGL20 egl, ObjVector queued) {
		renderLayer(egl, queued);
	}

	/**
	 * At replay a negative width or height turns masking off instead of clipping; see opcode 5 in
	 * executeCommands.
	 */
	public static void emitClipRect(int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 5;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static void emitFontStyle(int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 40;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static void emitColor(int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 75;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static ObjVector setCurrentVector(ObjVector vector) {
		currentVector = vector;
		return vector;
	}

	/**
	 * arg0 = 3 marks an RGB triple in 0 to 255; replay divides by 255, so 255 becomes 1.0 and the
	 * current alpha is kept.
	 */
	public static void emitFillColor(int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 27;
		command.arg0 = 3;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static ScriptVm setCurrentObj(ScriptVm obj) {
		currentObj = obj;
		return obj;
	}

	public static boolean setOverlayPass(boolean overlay) {
		inOverlayPass = overlay;
		return overlay;
	}

	/**
	 * Rejects a name whose hashCode equals that of a space already in the layer, and a parent from
	 * another layer; otherwise takes the next of the 64 pooled spaces and starts its first batch.
	 */
	public static void addSpace(int layer, RenderSpace parent, String name) {
		ObjVector spaces = layerSpaces[layer];

		for (int index = 0; index < spaces.size(); ++index) {
			RenderSpace space = (RenderSpace) spaces.get(index);
			if (space.name.hashCode() == name.hashCode()) {
				throw new ErrorCodeException(4, "Duplicate space name " + name);
			}
		}

		if (parent != null && parent.layer != layer) {
			throw new ErrorCodeException(4, "Invalid space layer " + layer);
		} else {
			RenderSpace space = spacePool[spaceUsed++];
			space.init(layer, parent, name);
			spaces.append(space);
		}
	}

	/**
	 * arg0 = 1 marks arg1 as a system colour index, which GsConfig.getSystemColor resolves at
	 * replay time.
	 */
	public static void emitSystemFillColor(int arg1) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 27;
		command.arg0 = 1;
		command.arg1 = arg1;
		currentSpace.addCommand(command);
	}

	public static void emitLayer(int arg0) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 81;
		command.arg0 = arg0;
		currentSpace.addCommand(command);
	}

	/**
	 * Alpha is a percentage: 50 replays as 0.5 while the RGB of the GL colour is kept.
	 */
	public static void emitAlpha(int arg0) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 28;
		command.arg0 = arg0;
		currentSpace.addCommand(command);
	}

	/**
	 * Replays queued blended draws with blending on and depth writes off, then restores the opaque
	 * state that renderFrame's scene pass expects.
	 */
	public static void renderLayer(AdaEGL20 egl, ObjVector queued) {
		egl.setTopRender(false);
		egl.glDepthMask(false);
		egl.glEnable(GLES20.GL_BLEND);
		egl.setAddBlend(false);
		// Sorting first makes the commandOrder comparator decide draw order rather than queue
		// order.
		queued.mergeSort(0, queued.size(), commandOrder);
		// Clears the replay caches so the first command's blend mode is compared against a known
		// false state, and zeroes the GL centre to match the cleared centre cache.
		RenderCommand.resetLastCenter();
		egl.setCenter(0.0F, 0.0F);
		// The opaque flag is cleared only while queued draws replay and is set back to true
		// afterwards.
		inOpaquePass = false;

		for (int index = 0; index < queued.size(); ++index) {
			((RenderCommand) queued.get(index)).replay(egl);
		}

		inOpaquePass = true;
		egl.setAddBlend(false);
		egl.setColor(defaultColor);
		egl.glDisable(GLES20.GL_BLEND);
		egl.glDepthMask(true);
		egl.setCenter(0.0F, 0.0F);
	}

	/**
	 * unscaled false stores 1, which replay treats as 1/256 fixed point: 384 translates by 1.5;
	 * unscaled true passes the integers through.
	 */
	public static void emitTranslateScaled(int arg0, int arg1, int arg2, boolean unscaled) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 23;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = unscaled ? 0 : 1;
		currentSpace.addCommand(command);
	}

	/**
	 * Stored inverted: true records 0, and replay enables top render when arg0 is 0.
	 */
	public static void emitTopRender(boolean topRender) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 6;
		command.arg0 = topRender ? 0 : 1;
		currentSpace.addCommand(command);
	}

	public static void emitSetLabel(String label) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 80;
		command.target = label;
		currentSpace.addCommand(command);
	}

	/**
	 * Records opcode 95 in the current space and then creates a child space under it; currentSpace
	 * is not switched. At replay the view-model matrix at this point is stored under the child's
	 * name, and because children render after their parent's batches, the child's render finds and
	 * loads it.
	 */
	public static void beginSpace(String name) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 95;
		command.target = name;
		command.arg0 = currentSpace.layer;
		currentSpace.addCommand(command);
		addSpace(currentSpace.layer, currentSpace, name);
	}

	/**
	 * Only the angle in arg0 is fixed point when unscaled is false; the axis components arg1 to
	 * arg3 always replay as given.
	 */
	public static void emitRotate(int arg0, int arg1, int arg2, int arg3, boolean unscaled) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 24;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = unscaled ? 0 : 1;
		currentSpace.addCommand(command);
	}

	// Replays recorded draw commands against the GL adapter.
	public static void executeCommands(AdaEGL20 egl, ObjVector commands) {
		for (int index = 0; index < commands.size(); ++index) {
			DrawCommand command = (DrawCommand) commands.get(index);
			// Each case reads the same argument slots its emit method wrote; opcodes with no case
			// fall to default and are skipped.
			switch (command.opcode) {
				case 2 :
					egl.defineMask();
					break;
				case 3 :
					egl.startMask();
					break;
				case 4 :
					egl.stopMask();
					break;
				case 5 :
					// The clip rectangle is computed before the branch, so getClipRect also
					// reflects an empty clip.
					computeClipRect(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					// Non-negative width and height draw the rectangle into the mask and start
					// masking; for example (10, 20, -1, 5) only stops masking.
					if (command.arg2 >= 0 && command.arg3 >= 0) {
						egl.defineMask();
						GeometryRenderer.drawRect(egl, command.arg0, command.arg1, command.arg2, command.arg3, 6);
						egl.startMask();
					} else {
						egl.stopMask();
					}
					break;
				case 6 :
					// Top-render changes are ignored in the overlay pass and while a script call
					// is running.
					if (!isOverlayPass() && !isScriptActive()) {
						egl.setTopRender(command.arg0 == 0);
					}
					break;
				case 7 :
					egl.setAddBlend(command.arg0 == 1);
					break;
				case 10 :
					GeometryRenderer.drawRect(egl, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4 == 0 ? 2 : 6);
					break;
				case 11 :
					GeometryRenderer.drawArc(egl, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5 == 0 ? 3 : 6);
					break;
				case 12 :
					GeometryRenderer.drawLine(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 13 :
					GeometryRenderer.drawPolyline(egl, (ObjVector) command.target, command.arg0 != 0 ? 4 : 2);
					break;
				case 21 :
					egl.pushMatrix();
					break;
				case 22 :
					egl.popMatrix();
					break;
				case 23 :
					// values flagged with 1 are fixed point in 1/256 units
					if (command.arg3 == 1) {
						egl.translate(command.arg0 * 0.00390625F, command.arg1 * 0.00390625F, command.arg2 * 0.00390625F);
					} else {
						egl.translate(command.arg0, command.arg1, command.arg2);
					}
					break;
				case 24 :
					// Fixed-point angles use 1/256 units: 23040 replays as 90.
					if (command.arg4 == 1) {
						egl.rotate(command.arg0 * 0.00390625F, command.arg1, command.arg2, command.arg3);
					} else {
						egl.rotate(command.arg0, command.arg1, command.arg2, command.arg3);
					}
					break;
				case 25 :
					// Fixed-point scale is in 1/25600 units (25600 is 1.0); otherwise values are
					// percentages, so 150 scales by 1.5.
					if (command.arg3 == 1) {
						egl.scale(command.arg0 * 3.90625E-5F, command.arg1 * 3.90625E-5F, command.arg2 * 3.90625E-5F);
					} else {
						egl.scale(command.arg0 * 0.01F, command.arg1 * 0.01F, command.arg2 * 0.01F);
					}
					break;
				case 27 :
					if (command.arg0 == 3) {
						fillColor.set(command.arg1 * 0.003921569F, command.arg2 * 0.003921569F, command.arg3 * 0.003921569F, fillColor.alpha);
						fillColor.apply(egl);
					} else {
						Color systemColor = GsConfig.getSystemColor(command.arg1);
						fillColor.set(systemColor.red, systemColor.green, systemColor.blue, fillColor.alpha);
						fillColor.apply(egl);
					}
					break;
				case 28 :
					// Loading the GL colour first keeps its RGB when only the alpha changes.
					fillColor.load(egl);
					fillColor.alpha = command.arg0 * 0.01F;
					fillColor.apply(egl);
					break;
				case 30 :
					((TextureFont) command.target).drawNumber(egl, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5);
					break;
				case 31 :
					((TextureFont) command.target).drawText(egl, (String) command.extra, command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 32 :
					((TextureFont) command.target).drawSlice(egl, command.arg0, command.arg1, command.arg2);
					break;
				case 40 :
					FontRenderer.getInstance().setStyle(command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 41 :
					FontRenderer.getInstance().drawString(egl, (String) command.target, command.arg0, command.arg1, command.arg2);
					break;
				case 42 :
					FontRenderer.getInstance().drawNumber(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 43 :
					((TextBlock) command.target).draw(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 50 :
					// Clearing the flag means only a matrix captured during this render is
					// restored afterwards.
					viewMatrixSet = false;
					((FrameAnimation) command.target).render(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					if (viewMatrixSet) {
						egl.setViewModelMatrix(viewMatrix);
					}
					break;
				case 51 :
					((Widget) command.target).draw(egl, command.arg0, command.arg1);
					break;
				case 60 :
					((DistanceEffect) command.target).drawEffect(egl, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4, command.arg5, command.arg6, command.arg7);
					break;
				case 65 :
					viewMatrixSet = false;
					((SpriteAnimation) command.target).render(egl, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4);
					if (viewMatrixSet) {
						egl.setViewModelMatrix(viewMatrix);
					}
					break;
				case 70 :
					((ParticleSystem) command.target).render(egl, command.arg0, command.arg1, command.arg2, command.arg3);
					break;
				case 75 :
					// arg0 is divided by 10000 (10000 becomes 1.0) and the other three by 255.
					RenderState.setArg2Vec4(egl, command.arg0 * 1.0E-4F, command.arg1 * 0.003921569F, command.arg2 * 0.003921569F, command.arg3 * 0.003921569F);
					break;
				case 76 :
					RenderState.setArg34(egl, command.arg0, command.arg1, command.arg2 * 0.003921569F, command.arg3 * 0.003921569F, command.arg4 * 0.003921569F);
					break;
				case 77 :
					// Thousandths: 500 replays as 0.5.
					RenderState.setArg1Vec2(egl, command.arg0 * 0.001F, command.arg1 * 0.001F);
					break;
				case 80 :
					currentLabel = (String) command.target;
					break;
				case 81 :
					currentLayer = command.arg0;
					break;
				case 90 :
					currentShaderName = (String) command.target;
					ShaderRegistry.use(currentShaderName);
					break;
				case 91 :
					center.set(command.arg0, command.arg1, 0.0F);
					egl.setCenter(command.arg0, command.arg1);
					break;
				case 92 :
					AppInfo.setOptions(egl, command.arg0 == 1, command.arg1 == 1);
					break;
				case 93 :
					((Pickable) command.target).register(egl, command.arg0, command.arg1, command.arg2);
					break;
				case 94 :
					NavMesh.captureMatrices(egl);
					break;
				case 95 :
					// Stores the current view-model matrix under the space name recorded by
					// beginSpace; storeMatrix keeps the first one stored for that name.
					storeMatrix(command.arg0, (String) command.target, egl.getViewModelMatrix());
					break;
				case 100 :
					currentDrawer.drawCustom(egl, command);
					break;
				default :
					break;
			}

			// Drops the object reference so the pooled command holds no drawn object after replay.
			command.target = null;
		}
	}

	/**
	 * Matches names by hashCode and falls back to the layer's root space when no name matches.
	 */
	public static void selectSpace(int layer, String name) {
		ObjVector spaces = layerSpaces[layer];

		for (int index = 0; index < spaces.size(); ++index) {
			RenderSpace space = (RenderSpace) spaces.get(index);
			if (space.name.hashCode() == name.hashCode()) {
				currentSpace = space;
				return;
			}
		}

		currentSpace = (RenderSpace) spaces.get(0);
	}

	public static void emitUseShader(String name) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 90;
		command.target = name;
		currentSpace.addCommand(command);
	}

	public static void emitFontNumber(int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 42;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	/**
	 * Keeps the first matrix stored per name until resetLayers clears the map; each new name takes
	 * one of the 64 pooled matrices for the frame.
	 */
	public static void storeMatrix(int layer, String name, Matrix source) {
		Matrix existing = (Matrix) layerMatrices[layer].get(name);
		if (existing == null) {
			Matrix stored = matrixPool[matrixUsed++];
			layerMatrices[layer].put(name, stored);
			stored.fromMatrix(source);
		}

	}

	public static void emitSetAddBlend(boolean addBlend) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 7;
		command.arg0 = addBlend ? 1 : 0;
		currentSpace.addCommand(command);
	}

	/**
	 * Maps the last touch point through the inverse of the current space's stored matrix and
	 * returns true; with no stored matrix it leaves the raw touch point in vector and returns
	 * false.
	 */
	public static boolean fetchPoint(Vector3 vector) {
		HashMap matrices = layerMatrices[currentSpace.layer];
		Matrix matrix = (Matrix) matrices.get(currentSpace.name);
		vector.set(TouchQueue.getLastX(), TouchQueue.getLastY(), 0.0F);
		if (matrix != null) {
			// m33 == 1 marks a stored matrix that has not been inverted yet
			if (matrix.m33 == 1.0F) {
				matrix.invert();
				// Setting m33 to 0 records the inversion, so later calls in the same frame reuse
				// the inverse instead of inverting again.
				matrix.m33 = 0.0F;
			}

			matrix.transform(vector);
			return true;
		} else {
			return false;
		}
	}

	public static void emitAnchor(int arg0, int arg1) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 77;
		command.arg0 = arg0;
		command.arg1 = arg1;
		currentSpace.addCommand(command);
	}

	public static void setCurrentObjIfSet(ScriptVm obj) {
		if (obj != null) {
			currentObj = obj;
		}

	}

	/**
	 * Overlay content always counts as visible; scene content is tested against the frustum built
	 * in RenderSpace.render.
	 */
	public static boolean isVisible(Vector3 position, float radius) {
		return !isOverlayPass() ? frustum.check(position, radius) : true;
	}

	/**
	 * Pre-increments, so the first push after a reset writes slot 1; decrementMatrixDepth pops it.
	 */
	public static void pushMatrixId(int matrixId) {
		matrixStack[++matrixDepth] = matrixId;
	}

	public static void emitScale(int arg0, int arg1, int arg2, boolean unscaled) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 25;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = unscaled ? 0 : 1;
		currentSpace.addCommand(command);
	}

	/**
	 * Replayed through currentDrawer.drawCustom, which receives the whole command.
	 */
	public static void emitCustom(String target, Object extra, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 100;
		command.target = target;
		command.extra = extra;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		command.arg5 = arg5;
		command.arg6 = arg6;
		currentSpace.addCommand(command);
	}

	public static void emitSetCenter(int arg0, int arg1) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 91;
		command.arg0 = arg0;
		command.arg1 = arg1;
		currentSpace.addCommand(command);
	}

	public static void emitSetOptions(boolean first, boolean second) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 92;
		command.arg0 = first ? 1 : 0;
		command.arg1 = second ? 1 : 0;
		currentSpace.addCommand(command);
	}

	public static void emitPickable(Pickable target, int arg0, int arg1, int arg2) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 93;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		currentSpace.addCommand(command);
	}

	public static void emitDrawNumber(TextureFont target, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 30;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		command.arg5 = arg5;
		currentSpace.addCommand(command);
	}

	public static void emitString(TextureFont target, String text, int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 31;
		command.target = target;
		command.extra = text;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static void emitTexture(TextureFont target, int arg0, int arg1, int arg2) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 32;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		currentSpace.addCommand(command);
	}

	public static void emitFontString(String text, int arg0, int arg1, int arg2) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 41;
		command.target = text;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		currentSpace.addCommand(command);
	}

	public static void emitTextBlock(TextBlock target, int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 43;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static void emitFrameAnimation(FrameAnimation target, int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 50;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	public static void emitWidget(Widget target, int arg0, int arg1) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 51;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		currentSpace.addCommand(command);
	}

	public static void emitDistanceEffect(DistanceEffect target, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 60;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		command.arg5 = arg5;
		command.arg6 = arg6;
		command.arg7 = arg7;
		currentSpace.addCommand(command);
	}

	public static void emitSpriteAnimation(SpriteAnimation target, int arg0, int arg1, int arg2, int arg3, int arg4) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 65;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		currentSpace.addCommand(command);
	}

	public static void emitParticles(ParticleSystem target, int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 70;
		command.target = target;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	/**
	 * Takes effect at the next renderFrame, which reads clearColor for glClearColor.
	 */
	public static void setClearColor(int red, int green, int blue) {
		clearColor.setIntColor(red, green, blue, 100);
	}

	public static void emitRegion(int arg0, int arg1, int arg2, int arg3, int arg4) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 76;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		currentSpace.addCommand(command);
	}

	/**
	 * filled true stores 1, which replay maps to mode 6 for drawRect, and false maps to mode 2.
	 */
	public static void emitDrawRect(int arg0, int arg1, int arg2, int arg3, boolean filled) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 10;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = filled ? 1 : 0;
		currentSpace.addCommand(command);
	}

	public static void emitDrawArc(int arg0, int arg1, int arg2, int arg3, int arg4, boolean filled) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 11;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		command.arg5 = filled ? 1 : 0;
		currentSpace.addCommand(command);
	}

	public static void emitDrawPolyline(ObjVector points, boolean closed) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 13;
		command.target = points;
		command.arg0 = closed ? 1 : 0;
		currentSpace.addCommand(command);
	}

	public static void emitDrawLine(int arg0, int arg1, int arg2, int arg3) {
		DrawCommand command = commandBuffer[commandCount++];
		command.opcode = 12;
		command.arg0 = arg0;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		currentSpace.addCommand(command);
	}

	/**
	 * Runs a script function that draws into a temporary child space and renders it straight away.
	 * It then restores commandCount, listIndex, spaceUsed, stateUsed and currentSpace, so everything
	 * the call used is reclaimed for reuse.
	 */
	public static void runScript(AdaEGL20 egl, String function, ScriptObj argument) {
		// Saves every pool counter and the current space so they can be restored after the nested
		// draw.
		boolean wasActive = scriptActive;
		RenderSpace savedSpace = currentSpace;
		int savedSpaceUsed = spaceUsed;
		int savedStateUsed = stateUsed;
		int savedListIndex = listIndex;
		int savedCommandCount = commandCount;
		// The argument goes through the shared one-element scriptHolder array, so a nested call
		// replaces it.
		scriptHolder[0].set(argument);
		currentSpace = spacePool[spaceUsed++];
		// The temporary space is not added to layerSpaces, so addSpace's duplicate check does not
		// apply; its name comes from the nesting depth, invoke1 to invoke6.
		currentSpace.init(savedSpace.layer, savedSpace, invokeNames[++invokeDepth]);
		// Only the outermost call sets scriptActive and currentEgl, so nested calls leave them as
		// they are.
		if (!wasActive) {
			scriptActive = true;
			currentEgl = egl;
		}

		currentDrawer.callPageFunction(function, scriptHolder);
		// Renders at once with no child list; with scriptActive set, render skips its own push and
		// pop of the GL matrix.
		currentSpace.render(egl, (ObjVector) null);
		--invokeDepth;
		if (!wasActive) {
			scriptActive = false;
			currentEgl = null;
		}

		// Restoring the counters hands every command, list, space and state used by the call back
		// to the pools.
		commandCount = savedCommandCount;
		listIndex = savedListIndex;
		spaceUsed = savedSpaceUsed;
		stateUsed = savedStateUsed;
		currentSpace = savedSpace;
	}

	/**
	 * Captures the GL state at queue time into a pooled snapshot and appends it to currentVector
	 * for sorting and replay when the owning space flushes.
	 */
	public static void queueParticles(AdaEGL20 egl, ParticleSystem graphic, int arg) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.kind = 1;
			command.target = graphic;
			command.intArg = arg;
			currentVector.append(command);
		}

	}

	public static void queueMesh(AdaEGL20 egl, Mesh mesh, FloatBlockPool pool, String[] names) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.kind = 2;
			command.target = mesh;
			command.payload = pool;
			command.extra = names;
			currentVector.append(command);
		}

	}

	/**
	 * Unlike particle and mesh snapshots, this one and the slice and text snapshots negate the Y
	 * column of the captured matrix.
	 */
	public static void queueAnimation(AdaEGL20 egl, Animation model, int arg, int arg2, ObjVector parts) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.negateMatrixAxes();
			command.kind = 3;
			command.target = model;
			command.payload = parts;
			command.intArg = arg;
			command.intArg2 = arg2;
			currentVector.append(command);
		}

	}

	public static void queueSlice(AdaEGL20 egl, TextureFont sprite, int arg) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.negateMatrixAxes();
			command.kind = 4;
			command.target = sprite;
			command.intArg = arg;
			currentVector.append(command);
		}

	}

	public static void queueText(AdaEGL20 egl, FontRenderer renderer, String name) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.negateMatrixAxes();
			command.kind = 5;
			command.target = renderer;
			command.payload = renderer.getStyleBytes();
			command.extra = name;
			currentVector.append(command);
		}

	}

	public static void queueNumber(AdaEGL20 egl, FontRenderer renderer, int arg) {
		if (commandPoolUsed < 512) {
			RenderCommand command = commandPool[commandPoolUsed++];
			command.captureState(egl);
			command.negateMatrixAxes();
			command.kind = 6;
			command.target = renderer;
			command.payload = renderer.getStyleBytes();
			command.intArg = arg;
			currentVector.append(command);
		}

	}

	/**
	 * Draws one frame: clears the buffers unless keepBuffer is set, then for each layer pair
	 * renders the scene layer with depth and no blending, then the overlay layer with an
	 * orthographic projection, blending and no depth writes.
	 */
	public static void renderFrame(AdaEGL20 egl, ScriptDispatcher drawer, float offsetX, float offsetY, float scale, boolean keepBuffer) {
		currentDrawer = drawer;
		resetLayers();
		egl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
		egl.glDepthMask(true);
		if (!keepBuffer) {
			// keepBuffer skips both clears so the previous contents stay.
			egl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			egl.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		}

		// Fill colour starts each frame from the default white.
		fillColor.fromArray(defaultColor);
		// Each frame starts at a zero centre, so draws queued before a centre command keep none.
		egl.setCenter(0.0F, 0.0F);
		center.set(0.0F, 0.0F, 0.0F);

		// layers come in pairs: a 3D layer followed by its 2D overlay
		for (int layer = 0; layer < layerSpaces.length; layer += 2) {
			// Later pairs clear only depth, so their 3D draws are not
			// hidden by depth from earlier pairs while the colour stays.
			if (layer > 0) {
				// Later pairs clear only depth, so their 3D draws are not hidden by depth from
				// earlier pairs while the colour stays.
				egl.glDepthMask(true);
				egl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
			}

			ShaderRegistry.use("default");
			egl.setTopRender(false);
			egl.glDepthMask(true);
			egl.glDisable(GLES20.GL_BLEND);
			egl.setAddBlend(false);
			egl.loadIdentity();
			egl.setColor(defaultColor);
			inOpaquePass = true;
			inOverlayPass = false;
			// Each layer pair gets the full 512 snapshots.
			commandPoolUsed = 0;
			ObjVector sceneSpaces = layerSpaces[layer];
			((RenderSpace) sceneSpaces.get(0)).render(egl, sceneSpaces);
			ShaderRegistry.use("default");
			egl.setTopRender(true);
			egl.glDepthMask(false);
			egl.glEnable(GLES20.GL_BLEND);
			egl.setAddBlend(false);
			egl.useOrthoProjection();
			egl.loadIdentity();
			// Translation is applied before scale, so with offset (10, 0) and scale 2 the overlay
			// point (5, 5) lands at (20, 10).
			egl.translate(offsetX, offsetY, 0.0F);
			egl.scale(scale, scale, 1.0F);
			egl.setColor(defaultColor);
			inOpaquePass = false;
			inOverlayPass = true;
			ObjVector overlaySpaces = layerSpaces[layer + 1];
			((RenderSpace) overlaySpaces.get(0)).render(egl, overlaySpaces);
		}

		egl.setColor(defaultColor);
		// Leaves the flags in the overlay state after the frame.
		inOpaquePass = false;
		inOverlayPass = true;
		currentDrawer = null;
		currentObj = null;
	}

	/**
	 * Uses only the m00 and m11 scale terms and the m03 and m13 translation of the view-model
	 * matrix: with m00 = 2, m03 = 10, x = 5 and width = 20 the clip starts at 20 and is 40 wide.
	 */
	public static void computeClipRect(AdaEGL20 egl, float x, float y, float width, float height) {
		if (width > 0.0F && height > 0.0F) {
			Matrix viewModelMatrix = egl.getViewModelMatrix();
			clipRect[0] = x * viewModelMatrix.m00 + viewModelMatrix.m03;
			clipRect[1] = y * viewModelMatrix.m11 + viewModelMatrix.m13;
			clipRect[2] = width * viewModelMatrix.m00;
			clipRect[3] = height * viewModelMatrix.m11;
		} else {
			clipRect[2] = 0.0F;
			clipRect[3] = 0.0F;
		}

	}

	static {
		int index;
		for (index = 0; index < commandBuffer.length; ++index) {
			commandBuffer[index] = new DrawCommand();
		}

		MemoryManager.reserve(commandBuffer.length * 64);
		commandPool = new RenderCommand[512];
		for (index = 0; index < commandPool.length; ++index) {
			commandPool[index] = new RenderCommand();
		}

		MemoryManager.reserve(commandPool.length * 256);
		vectorPool = new ObjVector[8];
		for (index = 0; index < vectorPool.length; ++index) {
			vectorPool[index] = new ObjVector();
		}

		MemoryManager.reserve(vectorPool.length * 512);
		listPool = new ObjVector[64];
		for (index = 0; index < listPool.length; ++index) {
			listPool[index] = new ObjVector();
		}

		MemoryManager.reserve(listPool.length * 256);
		spacePool = new RenderSpace[64];
		for (index = 0; index < spacePool.length; ++index) {
			spacePool[index] = new RenderSpace();
		}

		MemoryManager.reserve(listPool.length * 512);
		statePool = new Camera[64];
		for (index = 0; index < statePool.length; ++index) {
			statePool[index] = new Camera();
		}

		MemoryManager.reserve(listPool.length * 128);
		frustum = new Frustum();
		layerSpaces = new ObjVector[6];
		for (index = 0; index < layerSpaces.length; ++index) {
			layerSpaces[index] = new ObjVector();
		}

		layerMatrices = new HashMap[6];
		for (index = 0; index < layerMatrices.length; ++index) {
			layerMatrices[index] = new HashMap();
		}

		matrixPool = new Matrix[64];
		for (index = 0; index < matrixPool.length; ++index) {
			matrixPool[index] = new Matrix();
		}

		MemoryManager.reserve(matrixPool.length * 80);
		matrixStack = new int[64];
		// Returns true when left has the smaller notTopRender, then when left has the larger
		// matrixId, and otherwise compares m23 of the captured matrices, larger first.
		commandOrder = new ObjectEquality() {
			@Override
			public boolean compare(Object first, Object second) {
				RenderCommand left = (RenderCommand) first;
				RenderCommand right = (RenderCommand) second;
				if (left.notTopRender < right.notTopRender) {
					return true;
				} else if (left.notTopRender > right.notTopRender) {
					return false;
				} else if (left.matrixId > right.matrixId) {
					return true;
				} else if (left.matrixId < right.matrixId) {
					return false;
				} else {
					return left.matrix.m23 > right.matrix.m23;
				}
			}
		};
		scriptHolder = new ScriptObj[]{new ScriptObj()};
		// Names for runScript's temporary spaces, indexed by nesting depth; index 0 is never used
		// because the depth is pre-incremented.
		invokeNames = new String[7];

		for (index = 0; index < invokeNames.length; ++index) {
			invokeNames[index] = "invoke" + index;
		}

		viewMatrix = new Matrix();
		viewMatrixSet = false;
		clearColor = new Color(0, 0, 0, 1);
		center = new Vector3();
		fillColor = new Color();
		clipRect = new float[4];
	}

	public static class RenderCommand {
		public Object target;
		public Object payload;
		public Matrix matrix;
		public float[] color;
		public int matrixId;
		public boolean addBlend;
		public Object extra;
		public ScriptVm obj;
		public int intArg;
		public float[] arg1;
		public int intArg2;
		/**
		 * 1 when captured outside top render, 0 inside it; replay turns top render on only around
		 * draws recorded with 0.
		 */
		public int notTopRender;
		public String shaderName;
		public Vector3 offset;
		public int kind;
		/**
		 * Caches shared by all snapshots so replay skips setCenter and setAddBlend when nothing
		 * changed; renderLayer resets them before each replay run.
		 */
		public static Vector3 lastCenter = new Vector3();
		public static boolean lastBlend;

		public RenderCommand() {
			this.offset = new Vector3();
			this.matrix = new Matrix();
			this.color = new float[4];
			this.arg1 = new float[2];
		}

		public static void resetLastCenter() {
			lastCenter.set(0.0F, 0.0F, 0.0F);
			lastBlend = false;
		}

		/**
		 * Copies the colour and the arg1 vector by value. The shader name, centre offset, matrix id
		 * and current object are read from the controller at queue time.
		 */
		public void captureState(AdaEGL20 egl) {
			// The shader name, centre offset, matrix id and current object are read from the
			// controller at queue time, while the colour and the arg1 vector are copied by value.
			this.shaderName = RenderController.getCurrentShaderName();
			this.offset.set(RenderController.getCenter());
			this.matrix.fromMatrix(egl.getViewModelMatrix());
			float[] currentColor = egl.getColor();
			this.color[0] = currentColor[0];
			this.color[1] = currentColor[1];
			this.color[2] = currentColor[2];
			this.color[3] = currentColor[3];
			this.notTopRender = !egl.isTopRender() ? 1 : 0;
			this.matrixId = RenderController.currentMatrixId();
			this.addBlend = egl.isAddBlend();
			float[] args = RenderState.getArg1(egl);
			this.arg1[0] = args[0];
			this.arg1[1] = args[1];
			this.obj = RenderController.getCurrentObj();
		}

		/**
		 * Restores the captured shader, centre, matrix, colour, blend mode and current object,
		 * draws by kind, then undoes the per-draw changes so the next snapshot starts from the
		 * shared state.
		 */
		public void replay(AdaEGL20 egl) {
			ShaderRegistry.use(this.shaderName);
			if (this.offset.x != lastCenter.x || this.offset.y != lastCenter.y) {
				lastCenter.x = this.offset.x;
				lastCenter.y = this.offset.y;
				egl.setCenter(this.offset.x, this.offset.y);
			}

			egl.setViewModelMatrix(this.matrix);
			egl.setColor(this.color);
			// arg1 is applied only when non-zero and set back to zero after the draw.
			boolean hasArgs = this.arg1[0] != 0.0F || this.arg1[1] != 0.0F;
			if (hasArgs) {
				RenderState.setArg1Vec2(egl, this.arg1[0], this.arg1[1]);
			}

			if (this.addBlend != lastBlend) {
				egl.setAddBlend(this.addBlend);
				lastBlend = this.addBlend;
			}

			if (this.notTopRender == 0) {
				egl.setTopRender(true);
			}

			RenderController.setCurrentObj(this.obj);
			switch (this.kind) {
				case 0 :
					((Composite) this.target).drawTrack(egl, this.intArg, this.intArg2, (ObjVector) this.payload);
					break;
				case 1 :
					((ParticleSystem) this.target).renderBatches(egl, this.intArg);
					break;
				case 2 : {
					// Meshes without normals write depth during this draw even though blended
					// replay has depth writes off.
					boolean hasNormals = ((Mesh) this.target).hasNormals();
					if (!hasNormals) {
						egl.glDepthMask(true);
					}

					((Mesh) this.target).drawMesh(egl, (FloatBlockPool) this.payload, (String[]) this.extra, false);
					if (!hasNormals) {
						egl.glDepthMask(false);
					}
					break;
				}
				case 3 :
					// Marks the overlay pass during drawParts, so isVisible returns true and
					// getCurrentMatrix reads the view-model matrix; it is then cleared.
					RenderController.setOverlayPass(true);
					((Animation) this.target).drawParts(egl, this.intArg, this.intArg2, (ObjVector) this.payload);
					RenderController.setOverlayPass(false);
					break;
				case 4 :
					((TextureFont) this.target).drawQuads(egl, this.intArg);
					break;
				case 5 : {
					FontRenderer renderer = (FontRenderer) this.target;
					renderer.applyStyle((byte[]) this.payload);
					renderer.renderString(egl, (String) this.extra);
					break;
				}
				case 6 : {
					FontRenderer renderer = (FontRenderer) this.target;
					renderer.applyStyle((byte[]) this.payload);
					renderer.renderNumber(egl, this.intArg);
					break;
				}
				default :
					break;
			}

			// Clears the object reference so the pooled snapshot holds none after replay.
			this.obj = null;
			if (this.notTopRender == 0) {
				egl.setTopRender(false);
			}

			if (hasArgs) {
				RenderState.setArg1Vec2(egl, 0.0F, 0.0F);
			}

		}

		/**
		 * Negates m01, m11 and m21, the Y column of the captured matrix, which mirrors the drawn
		 * item along its local Y axis.
		 */
		public void negateMatrixAxes() {
			this.matrix.m01 = -this.matrix.m01;
			this.matrix.m11 = -this.matrix.m11;
			this.matrix.m21 = -this.matrix.m21;
		}
	}

	/**
	 * A node in the space tree. batches holds command batches of at most 64 commands each;
	 * addCommand starts a new batch when the current one is full.
	 */
	public static class RenderSpace {
		public String name;
		public int layer;
		public ObjVector batches;
		public Camera state;
		public RenderSpace parentSpace;
		public ObjVector batchVector;
		public ObjVector ownerVector;
		public ObjVector pendingVector;

		public RenderSpace() {
			this.batches = new ObjVector();
		}

		/**
		 * Each init starts a first batch taken from the 64-list pool, so every space created in a
		 * frame uses at least one list.
		 */
		public void init(int layer, RenderSpace parent, String name) {
			this.parentSpace = parent;
			this.layer = layer;
			this.name = name;
			this.batches.clear();
			this.state = null;
			this.startBatch();
		}

		public final void startBatch() {
			this.pendingVector = RenderController.getListPool()[RenderController.nextListIndex()];
			this.pendingVector.clear();
			this.batches.append(this.pendingVector);
		}

		/**
		 * Returns the state of the nearest ancestor that has one, or null if none does.
		 */
		public final Camera findInheritedState() {
			for (RenderSpace parent = this.parentSpace; parent != null; parent = parent.parentSpace) {
				if (parent.state != null) {
					return parent.state;
				}
			}

			return null;
		}

		/**
		 * Only a space with state and no stateful ancestor opens a new queue; nested stateful
		 * spaces keep queueing into their ancestor's vector.
		 */
		public final void prepareBatch(AdaEGL20 egl) {
			if (this.state != null) {
				Camera inherited = this.findInheritedState();
				if (inherited == null) {
					this.batchVector = RenderController.getVectorPool()[RenderController.acquireVector()];
					this.batchVector.empty();
					this.ownerVector = RenderController.getCurrentVector();
					RenderController.setCurrentVector(this.batchVector);
					this.state.applyToGl(egl);
				}
			}
		}

		/**
		 * Batches hold 64 commands: the 65th command starts a second batch from listPool.
		 */
		public void addCommand(DrawCommand command) {
			if (this.pendingVector.size() >= 64) {
				this.startBatch();
			}

			this.pendingVector.append(command);
		}

		/**
		 * Odd layers always return null here, since state is created only when layer % 2 == 0.
		 */
		public Camera getOrCreateState() {
			if (this.state == null && this.layer % 2 == 0) {
				this.state = RenderController.getStatePool()[RenderController.nextStateIndex()];
				this.state.resetCamera();
			}

			return this.state;
		}

		/**
		 * Loads the stored matrix for this space if opcode 95 recorded one, replays own batches,
		 * then renders child spaces, and only then flushes queued blended draws.
		 */
		public void render(AdaEGL20 egl, ObjVector spaces) {
			if (!RenderController.isScriptActive()) {
				egl.pushMatrix();
			}

			Matrix stored = (Matrix) RenderController.getLayerMatrices()[this.layer].get(this.name);
			if (stored != null) {
				egl.setViewModelMatrix(stored);
			}

			this.prepareBatch(egl);
			// The frustum is rebuilt after prepareBatch, so it reflects the projection current
			// after the space's state is applied.
			RenderController.getFrustum().fromMatrix(egl.getProjectionMatrix());

			for (int index = 0; index < this.batches.size(); ++index) {
				RenderController.dispatchCommands(egl, (ObjVector) this.batches.get(index));
			}

			// Children are found by their parent link and render before flushBatch, so their
			// queued draws join this space's queue.
			if (spaces != null) {
				for (int index = 0; index < spaces.size(); ++index) {
					RenderSpace child = (RenderSpace) spaces.get(index);
					if (child.parentSpace == this) {
						child.render(egl, spaces);
					}
				}
			}

			this.flushBatch(egl);
			if (!RenderController.isScriptActive()) {
				egl.popMatrix();
			}

		}

		/**
		 * Mirrors prepareBatch: only the space that opened a queue sorts and replays it, then
		 * releases the vector and restores the previous queue.
		 */
		public final void flushBatch(AdaEGL20 egl) {
			if (this.state != null) {
				Camera inherited = this.findInheritedState();
				if (inherited == null) {
					if (this.batchVector.size() > 0) {
						RenderController.drawLayer(egl, this.batchVector);
					}

					RenderController.releaseVector();
					RenderController.setCurrentVector(this.ownerVector);
				}
			}
		}
	}
}
