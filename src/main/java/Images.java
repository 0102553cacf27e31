import javax.microedition.lcdui.Image;

/**
 * Image cache, one slot per resource entry (sized by Setup.init from the index). An image
 * entry starts with its width and height, so those are read without decoding the image.
 */
final class Images {

    static Image[] cache;

    static Image get(int id) {
        if (cache[id] == null) {
            cache[id] = Resources.loadRecoloredImage(id, null);
        }
        return cache[id];
    }

    static int width(int id) {
        int[] size = new int[2];
        Resources.readEntryShorts(id, size);
        return size[0];
    }

    static int height(int id) {
        int[] size = new int[2];
        Resources.readEntryShorts(id, size);
        return size[1];
    }
}
