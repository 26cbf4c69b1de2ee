/*
 * Receives HymnReader's start notice and the HTML text it loaded.
 */
package rw.mobit.gushimisha_agakiza.callback;

public interface HymnReaderCallback {
    void onHymnRead(String results);

    void onHandlingHymnStarted();
}
