/**
 * Town building 1, the bank. Its first visit is the town's tutorial step that unlocks debt
 * repayment; inside, it is a plain building screen (GameState).
 */
public final class ChoiceScreen extends GameState {
}
