/*
 * Stand-in for the Egret native runtime's INativePlayer (an engine that is not served): only the
 * nested interface that MainActivity registers for the game page's calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
