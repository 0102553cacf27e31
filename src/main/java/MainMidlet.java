/*
 * Drives the application lifecycle, keeping the shared static state code that the other methods
 * check. The constructor loads resources and reads descriptor properties, and startApp creates and
 * runs the game screen on first start. Later startApp calls resume it, pauseApp flags the game as
 * paused, and destroyApp releases resources and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

   private Display display;
   private GameScreen gameScreen;
   // 0 = not started, 1 = running, 2 = paused, 3 = destroyed
   static int state = 0;
   static String version;
   static MainMidlet instance;

   public MainMidlet() {
      instance = this;
      Resources.loadIndex("/res.dat");
      Setup.init();
      Resources.initStrings(153);
      version = this.getAppProperty("MIDlet-Version");
      if(version == null) {
         version = "1.0.0";
      }

      // Debug mode turns on whenever the "cheat" property exists, whatever its value.
      Config.debug = this.getAppProperty("cheat") != null;
      Config.moreGamesUrl = this.getAppProperty("gmg_url");
   }

   public void startApp() {
      // The display is cached because startApp runs again after every resume.
      if(this.display == null) {
         this.display = Display.getDisplay(this);
      }

      if(state == 0) {
         Resources.accessCount++;
         this.gameScreen = new GameScreen();
         GameScreen.display = this.display;
         state = 1;
         this.display.setCurrent(this.gameScreen);
         this.gameScreen.run();
      } else {
         if(state == 2) {
            state = 1;
         }

         // On resume, the screen is shown and run again only when another displayable has replaced
         // it.
         if(this.display.getCurrent() != this.gameScreen) {
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.run();
         }
      }

   }

   public void pauseApp() {
      // Only a running game can pause, so a pause before start or after destroy leaves state
      // unchanged.
      if(state == 1) {
         state = 2;
         CasinoGame.setPaused(true);
      }

   }

   public void destroyApp(boolean unconditional) {
      Cleanup.release();
      state = 3;
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }
}
