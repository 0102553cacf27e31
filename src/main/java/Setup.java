import javax.microedition.lcdui.Image;

/**
 * Start-up work that needs the resource index: sizes the image cache to its entries.
 */
final class Setup {

    static void init() {
        Images.cache = new Image[Resources.entryCount];
    }
}
