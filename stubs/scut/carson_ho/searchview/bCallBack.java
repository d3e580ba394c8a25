// Stand-in for the Carson_Ho SearchView library (not served by any registry here): the back callback.
package scut.carson_ho.searchview;

public interface bCallBack {
    void BackAciton();
}
