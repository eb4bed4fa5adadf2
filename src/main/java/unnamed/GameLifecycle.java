/*
 * Callbacks the game loop drives: per-tick update, pause, resume, stop.
 */
package unnamed;

public interface GameLifecycle {
	void update(long now);

	void pause();

	void resume();

	void stop();
}
