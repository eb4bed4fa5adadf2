/*
 * Callbacks a screen receives: a start, a draw each frame with a Brush, and key presses and
 * releases.
 */
package unnamed;

public interface Screen {
	void start();

	void draw(Brush g);

	void onKeyPressed(int key);

	void onKeyReleased(int key);
}
