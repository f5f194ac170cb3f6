/*
 * Receives the boolean outcome when a Move job finishes.
 */
package zalridex.bookmanager;

interface InstallCallback {
    void complete(boolean success);
}
