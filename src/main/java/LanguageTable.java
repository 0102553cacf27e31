/**
 * The languages the string table offers: the text id of each name (menu 10) and the short
 * label the options show. The pack holds one string table, in English.
 */
final class LanguageTable {

    static final int[] textIds = {12};
    static final String[] labels = {"EN"};
}
