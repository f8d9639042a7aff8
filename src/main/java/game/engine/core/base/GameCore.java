package game.engine.core.base;

/**
 * Base of GameHelper. Nothing is called on it.
 */
public class GameCore {
}
