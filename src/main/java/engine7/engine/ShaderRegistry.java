/*
 * Keeps a static name-to-RenderState map and tracks which shader is active. use switches the
 * active shader by name, while currentId is set separately. disposeAll deletes every program and
 * resets all tracking.
 */
package engine7.engine;

import engine7.adapter.AdaEGL20;
import engine7.common.HashMap;
import engine7.engine.detail.RenderState;

public class ShaderRegistry {
	public static HashMap SHADERS = new HashMap();
	public static int currentId = -1;
	public static RenderState currentShader;
	public static String currentName;

	public static void register(String ID, RenderState shader) {
		// Duplicate names are rejected instead of replaced.
		if (SHADERS.containsKey(ID)) throw new RuntimeException("Already register shader " + ID);
		SHADERS.put(ID, shader);
	}
	
	public static void setCurrentId(int id) {
		currentId = id;
	}

	public static int getCurrentId() {
		return currentId;
	}

	public static RenderState getCurrent() {
		return currentShader;
	}
	
	public static void disposeAll(AdaEGL20 egl20) {
		for (HashMap.HashIterator it = SHADERS.values(); it.hasNext();)
			((RenderState)it.next()).deletePrograms(egl20);
		SHADERS.clear();
		currentId = -1;
		currentName = null;
		currentShader = null;
	}

	public static void use(String shaderName) {
		// Asking for the active name again returns early without clearing anything.
		if (currentName != null && currentName.equals(shaderName))
			return;
		RenderState shader = (RenderState)SHADERS.get(shaderName);
		if (shader == null) throw new RuntimeException("Invalid shader " + shaderName);
		// The previous shader's program name is cleared before switching.
		if (currentShader != null) currentShader.clearProgramName();
		currentShader = shader;
		currentName = shaderName;
	}
}
