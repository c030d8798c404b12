/*
 * Callbacks for lifecycle notifications, per-frame update and paint, key, pointer and gravity
 * input, EGL teardown and a frame-rate query.
 */
package engine7.adapter;

public interface AdaManager {

	void showNotify();

	void updateFrame();

	void paintFrame(AdaEGL20 egl, boolean keepBuffer);

	void destroy();

	void destroyEGL(AdaEGL20 gl);

	int getFramePerSecond();

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void pointerPressed(int x, int y);

	void pointerReleased(int x, int y);

	void pointerDragged(int x, int y);

	void hideNotify();

	void gravityChanged(float x, float y, float z);
}
