// Stand-in for the Carson_Ho SearchView library (not served by any registry here): the search callback.
package scut.carson_ho.searchview;

public interface ICallBack {
    /** Gets the typed text when the search action fires. */
    void SearchAciton(String string);
}
