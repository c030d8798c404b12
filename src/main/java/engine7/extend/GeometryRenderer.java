package engine7.extend;

import android.opengl.GLES20;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaFont;
import engine7.common.ObjVector;
import engine7.engine.MemoryManager;
import engine7.engine.ShaderRegistry;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScriptObj;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GeometryRenderer {
	public static ByteBuffer circleTable;
	public static ByteBuffer scratchBuffer;
	
	static {
		circleTable = AdaFont.allocateNative(724 * 4); // center plus 361 unit-circle points, 2 floats each
		scratchBuffer = AdaFont.allocateNative(256 * 4);
    }
	
	
	/**
	 * Center point, then cos and sin for 0 to 360 degrees: 362 points of 8 bytes fill all 2896
	 * bytes.
	 */
	public static void initTables() {
		MemoryManager.reserve(circleTable.capacity());
		MemoryManager.reserve(scratchBuffer.capacity());
		circleTable.putFloat(0);
		circleTable.putFloat(0);
		// Inclusive bound repeats the 0 degree point at 360 so a full sweep closes.
		for (int i = 0; i <= 360; ++i) {
			double fi = Math.toRadians(i);
			circleTable.putFloat((float)Math.cos(fi));
			circleTable.putFloat((float)Math.sin(fi));
		}
		((Buffer) circleTable).flip();
	}
	
	/// Draws a rectangle.
	/// Clears the scratch buffer, then pushes (x + w, y + h), (x, y + h), (x, y), (x + w, y).
	/// Returns at once if RenderState.isDrawingDisabled().
	public static void drawRect(AdaEGL20 egl, float x, float y, float w, float h, int mode) {
		RenderState current = ShaderRegistry.getCurrent();
		// Every draw here does nothing while RenderState.isDrawingDisabled() is true.
		if (RenderState.isDrawingDisabled()) {
			return;
		}
		((Buffer) scratchBuffer).clear();
		scratchBuffer.putFloat(x + w);
		scratchBuffer.putFloat(y + h);
		scratchBuffer.putFloat(x);
		scratchBuffer.putFloat(y + h);
		scratchBuffer.putFloat(x);
		scratchBuffer.putFloat(y);
		scratchBuffer.putFloat(x + w);
		scratchBuffer.putFloat(y);
		((Buffer) scratchBuffer).flip();

		current.drawFromBuffer(egl, scratchBuffer, mode, 0, 4);
	}
	
	public static void drawArc(AdaEGL20 egl, int x, int y, int r, int angle, int sweep, int mode) {
		RenderState current = ShaderRegistry.getCurrent();
		if (RenderState.isDrawingDisabled()) {
			return;
		}
		egl.pushMatrix();
		egl.translate(x, y, 0.0f);
		// Angle is in degrees about z; scaling by r gives the unit circle radius r.
		egl.rotate(angle, 0.0f, 0.0f, 1.0f);
		egl.scale(r, r, 1.0f);
		// Sweep sign is ignored and capped at 360; e.g. sweep 90 draws 92 vertices from the
		// center, while GL_LINE_STRIP starts at index 2 and draws 90.
		int count = Math.min(360, Math.abs(sweep));
		if (mode != GLES20.GL_LINE_STRIP) {
			current.drawFromBuffer(egl, circleTable, mode, 0, count + 2);
		} else {
			current.drawFromBuffer(egl, circleTable, mode, 2, count);
		}
		egl.popMatrix();
	}
	
	public static void drawPolyline(AdaEGL20 egl, ObjVector points, int mode) {
		RenderState current = ShaderRegistry.getCurrent();
		if (RenderState.isDrawingDisabled()) {
			return;
		}
		((Buffer) scratchBuffer).clear();
		// Points are flat x, y pairs; the 1024-byte scratch buffer holds 128 points, and more make
		// putFloat throw BufferOverflowException.
		for (int i = 0; i < points.size(); ++i) {
			scratchBuffer.putFloat(((ScriptObj)points.get(i)).getNum());
		}
		((Buffer) scratchBuffer).flip();
		// An odd trailing coordinate is left out of the vertex count.
		current.drawFromBuffer(egl, scratchBuffer, mode, 0, points.size() / 2);
	}
	
	public static void drawLine(AdaEGL20 egl, float x1, float y1, float x2, float y2) {
		RenderState current = ShaderRegistry.getCurrent();
		if (RenderState.isDrawingDisabled()) {
			return;
		}
		((Buffer) scratchBuffer).clear();
		scratchBuffer.putFloat(x1);
		scratchBuffer.putFloat(y1);
		scratchBuffer.putFloat(x2);
		scratchBuffer.putFloat(y2);
		((Buffer) scratchBuffer).flip();
		// Always GL_LINES with two vertices, whatever mode other draws use.
		current.drawFromBuffer(egl, scratchBuffer, GLES20.GL_LINES, 0, 2);
	}
}
