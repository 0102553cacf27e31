import javax.microedition.lcdui.Graphics;

/**
 * Town building 0, the hall of fame: the building screen with the eleven fortunes of
 * CasinoGame.balances (the player's in slot 0, ten rivals') listed richest first, the
 * player's line marked.
 */
public final class RankScreen extends GameState {

    private final int[] order = new int[11];

    public final void paint() {
        super.paint();
        if (phase != 0) {
            return;
        }
        for (int slot = 0; slot < 11; slot++) {
            int place = slot;
            while (place > 0 && CasinoGame.balances[order[place - 1]] < CasinoGame.balances[slot]) {
                order[place] = order[place - 1];
                place--;
            }
            order[place] = slot;
        }
        int lineHeight = Config.lightFont.getHeight();
        for (int place = 0; place < 11; place++) {
            int y = 30 + place * lineHeight;
            if (order[place] == 0) {
                Config.fillRect(4, y, Config.width - 8, lineHeight, 348294);
            }
            Config.lightFont.drawString(new StringBuffer().append(place + 1).append(". ").append(Resources.getString(159 + order[place])).toString(), 6, y, Graphics.TOP | Graphics.LEFT);
            Config.lightFont.drawString(money(CasinoGame.balances[order[place]]), Config.width - 6, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
