/*
 * Stand-in for the game's channel SDK (com.netease.ntunisdk.base), which no package registry
 * serves and which is not rebuilt: the share listener that Social implements.
 */
package com.netease.ntunisdk.base;

public interface OnShareListener {
    void onShareFinished(boolean success);
}
