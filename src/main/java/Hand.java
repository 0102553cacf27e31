/**
 * One hand at a card table. A card is suit * 13 + rank - 2 (ranks 2 to 14, the ace high).
 * cards holds as many as a blackjack hand can take without passing 21; a poker score leaves
 * the five cards arranged in dealt, groups first, then by rank.
 */
final class Hand {

    static final int SIZE = 11;

    int[] cards = new int[SIZE];
    int[] sortedCards = new int[7];
    int[] dealt = new int[5];
}
