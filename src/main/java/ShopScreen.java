/**
 * Town building 4, the shop, entered after its text page; inside, it is a plain building
 * screen (GameState).
 */
public final class ShopScreen extends GameState {
}
